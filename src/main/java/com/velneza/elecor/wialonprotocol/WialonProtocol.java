/*
 * Builds the packets sent to the tracker server and reads its answers. Each packet goes through
 * packet, which frames it and encodes it as US-ASCII; position turns a Location into ten position
 * fields, using degrees for latitude and longitude. Answers are split by line and by '#', and act
 * on MainActivity's static flags and screen.
 */
package com.velneza.elecor.wialonprotocol;

import android.location.Location;

import com.velneza.elecor.activity.MainActivity;
import com.velneza.elecor.interfaces.TrackerProtocol;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Wialon IPS text protocol: packets "#TYPE#fields\r\n", answered "#ATYPE#code".
 */
public class WialonProtocol implements TrackerProtocol {
    private static final String NO_PASSWORD = "NA";
    private static final String NO_POSITION = "NA;NA;NA;NA;NA;NA;NA;NA;NA;NA";

    @Override
    public byte[] OnConnectMessage(String imei) {
        // The login packet is the IMEI followed by NA, so it reads "#L#" + imei + ";NA\r\n".
        return packet("L", imei + ";" + NO_PASSWORD);
    }

    @Override
    public byte[] PingMessage(String imei) {
        // The ping carries no fields, giving "#P#\r\n".
        return packet("P", "");
    }

    /**
     * A data packet whose SOS parameter is 1 for the alarm button.
     */
    @Override
    public byte[] AlarmMessage(Location location, String imei, boolean isAlarmButton) {
        return packet("D", position(location) + ";NA;NA;NA;NA;NA;SOS:1:" + (isAlarmButton ? 1 : 0));
    }

    @Override
    public byte[] CoordMessage(Location location, String imei) {
        return packet("SD", position(location));
    }

    @Override
    public byte[] EndTrackMessage(Location location, String imei) {
        // Six NA fields follow the position; with no location that is 16 NA fields in all.
        return packet("D", position(location) + ";NA;NA;NA;NA;NA;NA");
    }

    @Override
    public void ParseAckMessage(char[] bytes) {
        for (String answer : new String(bytes).split("\r?\n")) {
            // Splitting on '#' leaves an empty first part, so "#AL#0" gives type AL and code 0;
            // "#AP#" has only two parts and gets an empty code.
            String[] parts = answer.trim().split("#");
            if (parts.length < 2)
                continue;
            String type = parts[1];
            String code = parts.length > 2 ? parts[2] : "";
            if (type.equals("AL") || type.equals("AP") || type.equals("ASD")) {
                MainActivity.showText(type, code);
                // Only the exact code 0 opens the alert, and only once, since the flag is cleared
                // here; "#AL#01" just updates the text.
                if (type.equals("AL") && code.equals("0") && MainActivity.isNeedShowNotExistsAlarm) {
                    MainActivity.isNeedShowNotExistsAlarm = false;
                    MainActivity.DeviceNotExistsAlert();
                }
            } else if (type.equals("AD") && code.equals("1") && MainActivity.isTryToSendAlarm) {
                MainActivity.showAlarm();
            }
        }
    }

    private static byte[] packet(String type, String fields) {
        return ("#" + type + "#" + fields + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * date;time;lat;N/S;lon;E/W;speed;course;height;sats, each "NA" when unknown.
     */
    private static String position(Location location) {
        if (location == null)
            return NO_POSITION;
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(location.getTime())) + ";"
                + degrees(location.getLatitude(), 2, 'N', 'S') + ";"
                + degrees(location.getLongitude(), 3, 'E', 'W') + ";"
                + Math.round(location.getSpeed() * 3.6) + ";" + Math.round(location.getBearing()) + ";"
                + Math.round(location.getAltitude()) + ";NA";
    }

    /**
     * Degrees and minutes, "DDMM.MMMM;N".
     */
    private static String degrees(double value, int degreeDigits, char positive, char negative) {
        double abs = Math.abs(value);
        int whole = (int) abs;
        // Whole degrees are zero-padded to 2 or 3 digits and minutes take 7 characters with 4
        // decimals: -55.7434 with 2 digits gives 55, 0.7434×60 = 44.604, so "5544.6040;S".
        return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f;%c", whole, (abs - whole) * 60,
                value < 0 ? negative : positive);
    }
}
