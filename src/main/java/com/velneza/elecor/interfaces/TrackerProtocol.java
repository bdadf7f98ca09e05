package com.velneza.elecor.interfaces;

import android.location.Location;

/**
 * The messages a tracker server takes, and how its answers are read.
 */
public interface TrackerProtocol {
    byte[] OnConnectMessage(String imei);

    byte[] PingMessage(String imei);

    byte[] AlarmMessage(Location location, String imei, boolean isAlarmButton);

    byte[] CoordMessage(Location location, String imei);

    byte[] EndTrackMessage(Location location, String imei);

    /**
     * Reads the server's answers and shows them on the main screen.
     */
    void ParseAckMessage(char[] bytes);
}
