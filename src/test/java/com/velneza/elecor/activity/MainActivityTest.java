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
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOGIN = "#L#" + AppRunner.IMEI + ";NA\r\n";
    private final AppRunner runner = new AppRunner();
    private final StringBuilder received = new StringBuilder();
    private ServerSocket server;
    private Socket client;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        MainActivity.isInAlarmMode = false;
        MainActivity.isTryToSendAlarm = false;
        MainActivity.isNeedShowNotExistsAlarm = true;
        MainActivity.panicButtonService = null;
        DefaultSettings.getInstance().isAlarmPhTrackerMode = null;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        runner.setServer("127.0.0.1", server.getLocalPort());
    }

    @After
    public void tearDown() throws IOException {
        if (runner.service != null)
            runner.stop();
        server.close();
        if (client != null)
            client.close();
    }

    private void startConnected() throws Exception {
        runner.grantPermissions();
        activity = runner.start();
        accept();
    }

    private void accept() throws IOException {
        client = server.accept();
        client.setSoTimeout(20);
        received.setLength(0);
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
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
        until(() -> read().contains(text));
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
        runner.idle(3000);
        assertSent("#P#\r\n");
        assertEquals(3, menu().size());
        assertFalse(menu().getItem(1).isVisible());
    }

    @Test
    public void withoutPermissionsItAsksForThemInsteadOfStarting() {
        activity = runner.start();
        assertEquals(199988, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() throws Exception {
        shadowOf((LocationManager) runner.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startConnected();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS is disabled", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(runner.app).getNextStartedActivity().getAction());
    }
}
