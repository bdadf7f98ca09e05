package com.velneza.elecor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.velneza.elecor.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Does Android's part in starting the app under Robolectric: the user's permissions, the
 * service's binding and start command, the activity's life cycle and the main looper.
 */
public class AppRunner {
    public static final String IMEI = "356938035643809";

    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    public ServiceController<PanicButtonService> service;
    public ActivityController<MainActivity> activity;

    /**
     * Grants what the manifest asks for, as the user does at the prompt.
     */
    public void grantPermissions() throws PackageManager.NameNotFoundException {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /**
     * Points the tracker's and the pult's settings at the server, as the settings screen stores them.
     */
    public void setServer(String host, int port) {
        prefs.edit().putString("trackerIpgpsplanet", host).putString("trackerPortgpsplanet", String.valueOf(port))
                .putString("serverIp", host).putString("serverPort", String.valueOf(port)).commit();
    }

    public MainActivity start() {
        service = Robolectric.buildService(PanicButtonService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PanicButtonService.class),
                service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        if (shadowOf(app).getNextStartedService() != null)
            service.startCommand(0, 1);
        return activity.get();
    }

    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void stop() {
        service.destroy();
    }
}
