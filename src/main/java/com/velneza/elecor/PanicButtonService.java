/*
 * Runs as a sticky foreground service that keeps one server connection and one location feed, and
 * turns position updates and button events into protocol messages. Each start command calls
 * onStart, which reads host and port from the default preferences and the DefaultSettings
 * singleton and then replaces the ClientController, PositionProvider and Gt300Protocol. Bound
 * callers reach the instance through LocalBinder and call the send methods. Each send method
 * chooses the selected tracker's protocol or the Gt300 one from the isUsePult and
 * isAlarmPhTrackerMode flags, then hands the bytes to ClientController.setNewLocation.
 */
package com.velneza.elecor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.velneza.elecor.activity.MainActivity;
import com.velneza.elecor.gt300protocol.Gt300Protocol;
import com.velneza.elecor.interfaces.PositionListener;
import com.velneza.elecor.model.ElecorPult;
import com.velneza.elecor.model.Tracker;
import com.velneza.elecor.utils.ClientController;
import com.velneza.elecor.utils.ElecorPultHelper;
import com.velneza.elecor.utils.TrackerHelper;

/**
 * Foreground service that obtains location updates through the PositionProvider
 * and sends tracker or pult messages to the server through the ClientController.
 */
public class PanicButtonService extends Service {
    IBinder mBinder = new LocalBinder();

    private PositionProvider positionProvider;

    /**
     * Gates only the position listener; sendStart, sendStop, the ack methods and Send are not
     * affected by it.
     */
    public Boolean isCanSend = false;

    private ClientController clientController;
    /**
     * Every built message carries this value, so it stays empty until setImei is called.
     */
    String imei = "";

    /**
     * Rebuilt in every onStart; the pult-mode branches of the send methods build their messages
     * with it.
     */
    private Gt300Protocol gt300protocol;

    /**
     * Host name of the server.
     */
    private String host = "";

    /**
     * Port of the server.
     */
    private int port = 0;

    /**
     * Default string value for TextPreferences without default value
     */
    private static final String nullValue = "null";

    /**
     * Assigned in GetConnectionSettings, and the send methods read it at call time, so a
     * preference change affects the next message without a restart.
     */
    SharedPreferences defPref;

    public class LocalBinder extends Binder {
        public PanicButtonService getServerInstance() {
            return PanicButtonService.this;
        }
    }

    /**
     * Parses a string an returns the corresponding integer or a default value if the input is not the representation of an integer value.
     */
    private int stringToInt(String string, int defaultValue) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            // A missing preference is read as the text "null", which fails to parse, so for
            // example gpsTimeout falls back to 1.
            return defaultValue;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Settings are read first so that the new controller is built with the current host and
        // port.
        GetConnectionSettings();
        // A start command to the running service replaces the previous client and position updates.
        if (clientController != null)
            clientController.stop();
        // Stops the previous provider so that its listener does not keep delivering alongside the
        // new one.
        stopPositionUpdates();
        clientController = new ClientController(this, host, port);
        clientController.start();
        long gpsTimeout = stringToInt(defPref.getString("gpsTimeout", nullValue), 1);
        long gpsMinDistance = stringToInt(defPref.getString("gpsMinDistance", nullValue), 2);
        // The timeout preference is in seconds, so the default of 1 becomes a 1000 ms fastest
        // interval; the distance is passed on as the smallest displacement.
        positionProvider = new PositionProvider(this, "mixed", gpsTimeout * 1000, gpsMinDistance, positionListener);
        positionProvider.startUpdates();
        gt300protocol = new Gt300Protocol();
    }

    /**
     * Gets the connection settings from defPref and combines the information with settings saved in this.
     */
    private void GetConnectionSettings() {
        defPref = PreferenceManager.getDefaultSharedPreferences(this);
        String newHost = "";
        int newPort = 0;

        // isAlarmPhTrackerMode is three-valued: null while the phone tracker is off, false by
        // default once it is on, and true to route messages as a pult. These two checks set it to
        // match the isUsePult-independent isUsePhTracker flag.
        if (defPref.getBoolean("isUsePhTracker", false) && DefaultSettings.getInstance().isAlarmPhTrackerMode == null) {
            DefaultSettings.getInstance().isAlarmPhTrackerMode = false;
        }

        if (!defPref.getBoolean("isUsePhTracker", false)) {
            DefaultSettings.getInstance().isAlarmPhTrackerMode = null;
        }

        // The tracker branch wins over the pult branch, so a pult preference is ignored whenever
        // the tracker is enabled, the app is free, or the mode is false.
        if ((defPref.getBoolean("isUseTracker", false) || DefaultSettings.getInstance().getIsFreeApp()) ||
                (DefaultSettings.getInstance().isAlarmPhTrackerMode != null && !DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
            final String trackerKey = defPref.getString("trackerTypePref", "gpsplanet");
            final Tracker tracker = TrackerHelper.GetActualTracker();
            if (tracker != null) {
                // Keys are suffixed with the tracker type, e.g. trackerPortgpsplanet; an
                // unparsable stored port falls back to the tracker's own port.
                newPort = stringToInt(defPref.getString("trackerPort" + trackerKey, String.valueOf(tracker.port())), tracker.port());
                newHost = defPref.getString("trackerIp" + trackerKey, tracker.ip());
            }
        } else if (defPref.getBoolean("isUsePult", false) ||
                (DefaultSettings.getInstance().isAlarmPhTrackerMode != null && DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
            // In the Elenor app, pult defaults come from ElecorPultHelper; otherwise they come
            // from the DefaultSettings fields.
            if (DefaultSettings.IsElenorApp) {
                ElecorPult elecorPult = ElecorPultHelper.GetActualTracker();
                newPort = stringToInt(defPref.getString("serverPort", nullValue), elecorPult.port());
                newHost = defPref.getString("serverIp", elecorPult.ip());
            }
            else {
                newPort = stringToInt(defPref.getString("serverPort", nullValue), DefaultSettings.getInstance().pultPort);
                newHost = defPref.getString("serverIp", DefaultSettings.getInstance().pultHost);
            }
        }

        // Zero ports and empty hosts are rejected, so when no branch matches, the previous values
        // are kept, starting from empty and 0.
        if (newPort != port && newPort != 0) {
            port = newPort;
        }
        if (!newHost.equalsIgnoreCase(host) && !newHost.isEmpty()) {
            host = newHost;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {


        // Each start command stops the previous client controller and position provider, and
        // rebuilds them and the protocol.
        onStart(intent, startId);
        // The service is starting, due to a call to startService()
        // Let it continue running until it is stopped.
        Intent notificationIntent;

        PendingIntent contentIntent;
        // From Android 12 on, a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            notificationIntent = new Intent(this, MainActivity.class);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);
        } else {
            notificationIntent = new Intent(this, MainActivity.class);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Make notification which allows us to display updates in the notifications bar
        Notification.Builder noteBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_icon2)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name))
                .setContentIntent(contentIntent);
        // From Android O on, a notification needs a channel; the same channel id is used for
        // creation and for setChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel =
                    new NotificationChannel("panicbtnold",
                            getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            noteBuilder.setChannelId("panicbtnold");
        }
        // Reusing id 1 makes each later start command replace the notification instead of adding a
        // second one.
        startForeground(1, noteBuilder.build());
        // Notification and us running as a foreground service
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns the LocalBinder, whose getServerInstance gives callers this running
        // instance.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Both resources built in onStart are released here; either may be null if the service was
        // never started.
        stopPositionUpdates();
        if (clientController != null)
            clientController.stop();
    }


    public void sendStart(boolean isAlarmButton) {
        byte[] message = null;
        final Location location;

        if(positionProvider != null) {
            location = positionProvider.GetLastLocation();

            // The tracker protocol is used unless the pult is on or the mode is true; the Gt300
            // alarm is always sent with false, whatever isAlarmButton is. The location is null
            // while the provider is not connected.
            if (!defPref.getBoolean("isUsePult", false) && (DefaultSettings.getInstance().isAlarmPhTrackerMode == null || !DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
                message = TrackerHelper.GetActualTracker().protocol().AlarmMessage(location, imei, isAlarmButton);
            } else {
                message = gt300protocol.AlarmMessage(location, imei, false);
            }

            if (clientController != null)
                clientController.setNewLocation(message);
        }
    }


    /**
     * Tracker mode, and any mode where sendStart sends the tracker's alarm, sends an end-of-track
     * message; pult mode uses sendTrackerAckGTRTL instead.
     */
    public void sendStop() {
        byte[] message = new byte[0];
        final Location location;
        if(positionProvider==null)
            return;
        // Sends the end-of-track message when the tracker is on, when the mode is false, or when
        // the pult is off and the mode is null. The first condition holds even if the pult is also
        // on.
        if (defPref.getBoolean("isUseTracker", false) || (DefaultSettings.getInstance().isAlarmPhTrackerMode != null && !DefaultSettings.getInstance().isAlarmPhTrackerMode)
                || (!defPref.getBoolean("isUsePult", false) && DefaultSettings.getInstance().isAlarmPhTrackerMode == null)){
            location = positionProvider.GetLastLocation();
            message = TrackerHelper.GetActualTracker().protocol().EndTrackMessage(location, imei);
            if (clientController != null)
                clientController.setNewLocation(message);
        }
    }

    public void sendTrackerAckGTTRI() {
        byte[] message = new byte[0];
        // Needs no location, so unlike the other senders it does not check positionProvider.
        if (defPref.getBoolean("isUsePult", false) ||
                (DefaultSettings.getInstance().isAlarmPhTrackerMode != null && DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
            message = gt300protocol.TrackerAckGTTRI(imei);
            if (clientController != null)
                clientController.setNewLocation(message);
        }
    }

    public void sendTrackerAckGTRTL() {
        byte[] message = new byte[0];
        final Location location;
        if(positionProvider==null)
            return;
        // Uses the same pult condition as sendTrackerAckGTTRI, but ends the track with the last
        // known location.
        if (defPref.getBoolean("isUsePult", false) ||
                (DefaultSettings.getInstance().isAlarmPhTrackerMode != null && DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
            location = positionProvider.GetLastLocation();
            message = gt300protocol.EndTrackMessage(location, imei);
            if (clientController != null)
                clientController.setNewLocation(message);
        }
    }

    /**
     * A new location update is sent to the client controller.
     */
    private PositionListener positionListener = new PositionListener() {
        @Override
        public void onPositionUpdate(Location location) {
            byte[] message = null;
            // A null location is dropped; GetLastLocation returns null whenever the fused client
            // is disconnected.
            if(location != null && isCanSend) {
                if (!defPref.getBoolean("isUsePult", false) && (DefaultSettings.getInstance().isAlarmPhTrackerMode == null || !DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
                    message = TrackerHelper.GetActualTracker().protocol().CoordMessage(location, imei);
                } else {
                    message = gt300protocol.CoordMessage(location, imei);
                }

                if (clientController != null)
                    clientController.setNewLocation(message);
            }
        }
    };

    /**
     * Sending command message.
     */
    public void Send(byte[] bytes) {
        // Both null and empty arrays are dropped, so the controller never receives an empty
        // message from here.
        if (bytes == null)
            return;
        if (clientController != null)
            if (bytes.length > 0)
                clientController.setNewLocation(bytes);
    }

    /**
     * Stops the position updates of the positionProvider.
     */
    public void stopPositionUpdates() {
        if (positionProvider != null) {
            positionProvider.stopUpdates();
        }
    }

    public void setImei(String imei) {
        this.imei = imei;
    }


    public String getImei() {
        return this.imei;
    }


    public void reconnect() {
        // Re-reads the settings and points the existing controller at them without rebuilding the
        // position feed. With no controller, the values are kept for the next onStart.
        GetConnectionSettings();
        if(clientController != null)
            clientController.setNewServer(host, port);
    }
}
