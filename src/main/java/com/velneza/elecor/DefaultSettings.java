package com.velneza.elecor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

/**
 * The application-wide settings: the build's flavour, the current mode and the main screen.
 */
public class DefaultSettings {
    /**
     * True in the Elecor build: its logo and name are shown and its pult and settings are used.
     */
    public static final boolean IsElenorApp = true;

    private static DefaultSettings instance;

    /**
     * Phone-tracker mode only: true while the alarm goes to the pult, false while tracking,
     * null outside that mode.
     */
    public Boolean isAlarmPhTrackerMode = null;

    /**
     * The pult server's defaults.
     */
    public String pultHost = "pult.example";
    public int pultPort = 5020;

    private Activity mainActivity;
    private boolean isFreeApp = true;

    public static synchronized DefaultSettings getInstance() {
        if (instance == null)
            instance = new DefaultSettings();
        return instance;
    }

    /**
     * Stores the default mode where the preferences hold none yet: the tracker mode.
     */
    public void updateSettings(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("isUseTracker"))
            editor.putBoolean("isUseTracker", true);
        if (!prefs.contains("isUsePult"))
            editor.putBoolean("isUsePult", false);
        if (!prefs.contains("isUsePhTracker"))
            editor.putBoolean("isUsePhTracker", false);
        editor.apply();
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public Context getMainContext() {
        return mainActivity;
    }

    public void setIsFreeApp(boolean isFreeApp) {
        this.isFreeApp = isFreeApp;
    }

    public boolean getIsFreeApp() {
        return isFreeApp;
    }

    /**
     * The phone's IMEI.
     */
    public String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
}
