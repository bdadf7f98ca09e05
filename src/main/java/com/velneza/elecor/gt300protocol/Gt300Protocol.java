package com.velneza.elecor.gt300protocol;

import android.location.Location;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The GT300 text protocol that the pult speaks: comma-separated reports and acknowledgements,
 * each ending in '$'.
 */
public class Gt300Protocol {
    private static final String VERSION = "300400";
    private static final String DEVICE_NAME = "GL300";
    private int count = 0;

    /**
     * The report type is 1 for the alarm button.
     */
    public byte[] AlarmMessage(Location location, String imei, boolean isAlarmButton) {
        return report("+RESP:GTSOS", location, imei, isAlarmButton ? 1 : 0);
    }

    public byte[] CoordMessage(Location location, String imei) {
        return report("+RESP:GTFRI", location, imei, 0);
    }

    /**
     * The position on request (the answer to AT+GTRTO).
     */
    public byte[] EndTrackMessage(Location location, String imei) {
        return report("+RESP:GTRTL", location, imei, 0);
    }

    public byte[] TrackerAckGTTRI(String imei) {
        return message("+ACK:GTTRI," + VERSION + "," + imei + "," + DEVICE_NAME + ",0000");
    }

    /**
     * head,version,imei,name,reserved,report id,report type,number,accuracy,speed,azimuth,altitude,
     * longitude,latitude,fix time,mcc,mnc,lac,cell id,reserved,battery, then send time and count;
     * the position's fields are empty without a location.
     */
    private byte[] report(String head, Location location, String imei, int reportType) {
        String fix = ",,,,,,";
        if (location != null)
            fix = String.format(Locale.US, "%d,%.1f,%d,%.1f,%.6f,%.6f,%s", Math.round(location.getAccuracy()),
                    location.getSpeed() * 3.6, Math.round(location.getBearing()), location.getAltitude(),
                    location.getLongitude(), location.getLatitude(), time(location.getTime()));
        return message(head + "," + VERSION + "," + imei + "," + DEVICE_NAME + ",,0," + reportType + ",1,"
                + fix + ",,,,,,");
    }

    private byte[] message(String body) {
        String tail = "," + time(System.currentTimeMillis()) + "," + String.format("%04X", count++ & 0xFFFF) + "$";
        return (body + tail).getBytes(StandardCharsets.US_ASCII);
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
