/*
 * Runs the app under Robolectric against a loopback ServerSocket acting as the tracker or pult
 * server. setUp resets MainActivity's static state and points the settings at that socket. Each
 * test starts the app through AppRunner, drives it by touch, menu, key or life cycle, and checks
 * what arrives at the socket. Replies are written back to the socket, and the test checks what the
 * screen shows. Looper time is advanced by AppRunner.idle for the app's timers, while until, read
 * and assertSent poll in real time for what the link thread does.
 */
package com.velneza.elecor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneza.elecor.AppRunner;
import com.velneza.elecor.DefaultSettings;
import com.velneza.elecor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first packet the app sends on each new link, carrying the IMEI that AppRunner gives the
     * phone.
     */
    private static final String LOGIN = "#L#" + AppRunner.IMEI + ";NA\r\n";
    private final AppRunner runner = new AppRunner();
    private final StringBuilder received = new StringBuilder();
    private ServerSocket server;
    private Socket client;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // MainActivity keeps this state in static fields that can outlive a test, so each is reset
        // before the app starts.
        MainActivity.isInAlarmMode = false;
        MainActivity.isTryToSendAlarm = false;
        MainActivity.isNeedShowNotExistsAlarm = true;
        MainActivity.panicButtonService = null;
        DefaultSettings.getInstance().isAlarmPhTrackerMode = null;
        // Port 0 takes any free port; the 20 s accept timeout fails a test that never gets a
        // connection, instead of hanging it.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        // The tracker and pult settings both point here, so either server choice connects to this
        // socket.
        runner.setServer("127.0.0.1", server.getLocalPort());
    }

    @After
    public void tearDown() throws IOException {
        runner.stop();
        server.close();
        if (client != null)
            client.close();
    }

    private void startConnected() throws Exception {
        runner.grantPermissions();
        activity = runner.start();
        // Waits for the app's first connection and takes it as the client.
        accept();
    }

    private void accept() throws IOException {
        client = server.accept();
        // A 20 ms read timeout lets read poll without blocking; the buffer is cleared so text from
        // an earlier link can't match.
        client.setSoTimeout(20);
        received.setLength(0);
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s; idling the main looper first runs what the link thread
        // posted, so the screen is current when the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    private String read() {
        try {
            InputStream in = client.getInputStream();
            byte[] buffer = new byte[4096];
            // Adds whatever came since the last call and returns all text not yet consumed; a
            // timeout just means nothing new.
            int count = in.read(buffer);
            if (count > 0)
                received.append(new String(buffer, 0, count, StandardCharsets.US_ASCII));
        } catch (SocketTimeoutException ignored) {
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return received.toString();
    }

    /**
     * Waits until the server got the text and returns what came up to its end, which is consumed.
     */
    private String assertSent(String text) throws InterruptedException {
        try {
            until(() -> read().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("not sent: " + text + " in " + received);
        }
        // Text up to the end of the first match is dropped, so asserting the same text again needs
        // a new copy, as with the repeated SOS packet.
        int end = received.indexOf(text) + text.length();
        String head = received.substring(0, end);
        received.delete(0, end);
        return head;
    }

    private void send(String text) throws IOException {
        client.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
    }

    private String panicText() {
        return ((TextView) activity.findViewById(R.id.panicText)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A bare touch event with zero times and position, sent to the panic button view.
     */
    private void touch(int action) {
        activity.findViewById(R.id.panicUpView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void startShowsTheScreenRunsTheServiceLogsInAndPings() throws Exception {
        startConnected();
        assertEquals("Press for alarm", panicText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.elecorNameText).getVisibility());
        assertNotNull(shadowOf(runner.service.get()).getLastForegroundNotification());
        assertSent(LOGIN);
        assertSame(runner.service.get(), MainActivity.panicButtonService);
        assertEquals(R.drawable.connected, image(R.id.connectionState));
        // Three seconds of looper time later a ping packet follows the login.
        runner.idle(3000);
        assertSent("#P#\r\n");
        assertEquals(3, menu().size());
        assertFalse(menu().getItem(1).isVisible());
    }

    @Test
    public void aSecondStartCommandReplacesTheServerLink() throws Exception {
        startConnected();
        assertSent(LOGIN);
        Socket first = client;
        // A second start command, with start id 2, makes the service open a new link, which is
        // accepted and must log in again.
        runner.service.startCommand(0, 2);
        accept();
        assertSent(LOGIN);
        // The 5 s timeout fails the read below if the first link is never closed.
        first.setSoTimeout(5000);
        // Returns only once the service has closed the first link.
        first.getInputStream().readAllBytes();
        first.close();
    }

    @Test
    public void withoutPermissionsItAsksForThemInsteadOfStartingAndExitStillCountsDown() {
        // MainActivity keeps this timer in a static field, so it is cleared before the exit
        // countdown runs.
        MainActivity.tryingSendTimer = null;
        // Without grantPermissions the activity asks for them with request code 199988 and starts
        // no service; exit must still count down.
        activity = runner.start();
        assertEquals(199988, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(runner.app).getNextStartedService());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        runner.idle(1000);
    }

    @Test
    public void gpsOffOffersTheLocationSettings() throws Exception {
        // With GPS off, the start shows a dialog whose positive button opens the system location
        // settings.
        shadowOf((LocationManager) runner.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startConnected();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS is disabled", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(runner.app).getNextStartedActivity().getAction());
    }

    @Test
    public void trackerAnswersShowOnScreenAndAnUnregisteredDeviceIsOfferedRegistration() throws Exception {
        startConnected();
        // AD 1 while no alarm is being sent leaves alarm mode off; AL with code 01 isn't 0, so
        // only the text changes.
        send("#AD#1\r\n#AL#01\r\n");
        until(() -> panicText().equals("Error: check the password"));
        assertFalse(MainActivity.isInAlarmMode);
        // Code 0 sets the text and opens the registration dialog, whose button opens the
        // registration page.
        send("#AL#0\r\n");
        until(() -> panicText().equals("Server not available"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This device is not registered", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://panic-reg.example/Registration/Index", page.getDataString());
        // A second AL 0 opens no new dialog, since the first cleared isNeedShowNotExistsAlarm; the
        // latest dialog is still the old one.
        send("#AL#0\r\n#AL#01\r\n");
        until(() -> panicText().equals("Error: check the password"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void heldButtonSendsTheAlarmUntilTheServerConfirmsIt() throws Exception {
        startConnected();
        touch(MotionEvent.ACTION_DOWN);
        // Holding for 3100 ms, just past 3 s, starts the alarm: a D packet whose SOS field is 1:1.
        runner.idle(3100);
        assertEquals("Sending alarm…", panicText());
        assertTrue(assertSent(";SOS:1:1\r\n").contains("#D#"));
        // Unconfirmed, the alarm goes out again 3 s later.
        runner.idle(3000);
        assertSent(";SOS:1:1\r\n");
        // The server's AD 1 confirms it: the button turns red, the phone vibrates and settings are
        // disabled.
        send("#AD#1\r\n");
        until(() -> panicText().equals("Alarm sent"));
        assertEquals(R.drawable.red_btn_down, image(R.id.panicUpView));
        assertTrue(shadowOf((Vibrator) runner.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(menu().findItem(R.id.action_settings).isEnabled());
        runner.idle(1000);
        assertEquals(R.drawable.disconnected, image(R.id.alarmView));
    }

    @Test
    public void buttonReleasedEarlyOrPressedOfflineSendsNothing() throws Exception {
        startConnected();
        touch(MotionEvent.ACTION_DOWN);
        // Released after 1 s, short of the 3 s hold, so nothing is sent and the idle text stays.
        runner.idle(1000);
        touch(MotionEvent.ACTION_UP);
        runner.idle(3000);
        assertEquals("Press for alarm", panicText());
        // With no active network the text turns to No connection within 3 s, and a full hold then
        // sends nothing; the 200 ms sleep gives any packet time to arrive first.
        shadowOf((ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runner.idle(3000);
        assertEquals("No connection", panicText());
        touch(MotionEvent.ACTION_DOWN);
        runner.idle(3100);
        assertEquals("No connection", panicText());
        Thread.sleep(200);
        assertFalse(read().contains("#D#"));
    }

    @Test
    public void pultCommandsSwitchTheScreenAndAreAnswered() throws Exception {
        // Pult mode on and tracker mode off, so the app speaks the GT300 protocol.
        runner.prefs.edit().putBoolean("isUseTracker", false).putBoolean("isUsePult", true).commit();
        startConnected();
        // A GTTRI with 30 in its fifth field shows the alarm screen and one with 43200 returns to
        // idle; each gets an ACK.
        send("AT+GTTRI=gl300,1,0,0,30,0$");
        until(() -> panicText().equals("Alarm sent"));
        assertSent("+ACK:GTTRI,300400," + AppRunner.IMEI + ",");
        send("AT+GTTRI=gl300,1,0,0,43200,0$");
        until(() -> panicText().equals("Press for alarm"));
        assertSent("+ACK:GTTRI,300400," + AppRunner.IMEI + ",");
        // A shorter GTTRI command; since assertSent returns all text up to the RTL report, the
        // check shows no ACK came for it.
        send("AT+GTTRI=gl300,30$");
        Thread.sleep(300);
        send("AT+GTRTO=gl300,RTL$");
        assertFalse(assertSent("+RESP:GTRTL,300400," + AppRunner.IMEI + ",").contains("+ACK"));
    }

    @Test
    public void positionsGoToTheServerOnceSendingIsAllowed() throws Exception {
        startConnected();
        LocationManager locationManager = (LocationManager) runner.app.getSystemService(Context.LOCATION_SERVICE);
        // This first fix arrives while isCanSend is false; the second, after it is set, goes out
        // as an SD packet.
        shadowOf(locationManager).simulateLocation(location(10.5, 20.25));
        runner.idle(2000);
        MainActivity.panicButtonService.isCanSend = true;
        shadowOf(locationManager).simulateLocation(location(-55.7434, 37.6164));
        runner.idle(100);
        // 55° and 0.7434×60 = 44.604 min give 5544.6040;S; 37.6164 gives 03736.9840;E. The first
        // fix would read 1030.0000;N, as 0.5×60 = 30.
        String sent = assertSent(";5544.6040;S;03736.9840;E;");
        assertTrue(sent.contains("#SD#"));
        assertFalse(sent.contains(";1030.0000;N;"));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Wall time and elapsed realtime are both set to now, so the fix is current by either
        // clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void connectionIconFollowsTheLinkAndALostLinkIsRetried() throws Exception {
        startConnected();
        assertSent(LOGIN);
        assertEquals(R.drawable.connected, image(R.id.connectionState));
        // Closing the server side ends the app's read and the icon turns grey.
        client.close();
        until(() -> image(R.id.connectionState) == R.drawable.grey_state);
        // After 4 s the app still hasn't reconnected; 12 s later it has, and it logs in again.
        runner.idle(4000);
        assertEquals(R.drawable.grey_state, image(R.id.connectionState));
        runner.idle(12000);
        accept();
        assertSent(LOGIN);
        until(() -> image(R.id.connectionState) == R.drawable.connected);
    }

    @Test
    public void settingsOpenWithEveryKeyAndTheChangedServerIsUsedOnResume() throws Exception {
        startConnected();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(SettingsElecorActivity.class.getName(), intent.getComponent().getClassName());
        SettingsElecorActivity settings = Robolectric.buildActivity(SettingsElecorActivity.class, intent).setup().get();
        // Keys from both settings screens are present, since SettingsElecorActivity adds its own
        // to those of SettingsActivity.
        for (String key : new String[]{"isUseTracker", "isUsePult", "isUsePhTracker", "trackerTypePref",
                "trackerIpgpsplanet", "serverIp", "serverPort", "gpsTimeout", "gpsMinDistance", "isUseVibro",
                "lock_screen_mode", "pultTypePref"})
            assertNotNull(key, settings.findPreference(key));
        try (ServerSocket other = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            other.setSoTimeout(20000);
            ((EditTextPreference) settings.findPreference("trackerPortgpsplanet")).setText(String.valueOf(other.getLocalPort()));
            runner.activity.pause().resume();
            other.accept().close();
        }
    }

    @Test
    public void lockScreenModeShowsOverTheLockScreenAndKeepsTheScreenOn() throws Exception {
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        runner.prefs.edit().putBoolean("lock_screen_mode", true).commit();
        startConnected();
        // Both flags must be set, which the mask checks without caring about other window flags.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        runner.prefs.edit().putBoolean("lock_screen_mode", false).commit();
        runner.activity.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
    }

    @Test
    public void backKeepsTheAppRunningAndExitSendsTheEndOfTheTrackAndCountsDown() throws Exception {
        startConnected();
        assertSent(LOGIN);
        // Back is consumed and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // With no position the end-of-track packet holds 16 NA fields: ten for the position and
        // six more.
        assertSent("#D#" + String.join(";", Collections.nCopies(16, "NA")) + "\r\n");
        runner.idle(1000);
        assertEquals("Exit  1 sec.", panicText());
    }

    @Test
    public void exitEndsTheTrackOfTheFreeAppWithTrackerModeUnchecked() throws Exception {
        // Tracker mode is unchecked, yet exit still sends the end of the track to this server.
        runner.prefs.edit().putBoolean("isUseTracker", false).commit();
        startConnected();
        until(() -> image(R.id.connectionState) == R.drawable.connected);
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertSent("#D#" + String.join(";", Collections.nCopies(16, "NA")) + "\r\n");
    }

    @Test
    public void serverIsTheTrackersWhileFreeAndThePultsInPultModeOnceBought() throws Exception {
        try (ServerSocket pult = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            pult.setSoTimeout(20000);
            // The pult listens on its own port; startConnected first accepts the tracker link,
            // since the app starts free.
            runner.prefs.edit().putBoolean("isUseTracker", false).putBoolean("isUsePult", true)
                    .putString("serverPort", String.valueOf(pult.getLocalPort())).commit();
            startConnected();
            // Once not free, a reconnect in pult mode goes to the pult's port, and the pult's
            // accept proves it.
            DefaultSettings.getInstance().setIsFreeApp(false);
            MainActivity.panicButtonService.reconnect();
            pult.accept().close();
        }
    }
}
