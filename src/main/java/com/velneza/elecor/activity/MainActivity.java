/*
 * Runs the single screen of a panic-alarm client that starts and binds PanicButtonService, shows
 * connection and alarm state, and turns a three-second press of the on-screen button into an alarm
 * start command. Startup goes through onCreate, then a runtime-permission round on Android M and
 * later, then initApp, which wires up the service, the timers and the views. Incoming data from
 * the service arrives through static methods such as parseReadedBytes, showAlarm and showNormal,
 * which post to static Handlers so that the view changes run on the Handler's looper. A retry
 * timer resends the start command until the alarm-mode handler confirms it, while a ping timer and
 * a connection watchdog keep checking the server link. Most state is static so that these static
 * entry points can reach the views, the preferences and the service.
 */
package com.velneza.elecor.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneza.elecor.DefaultSettings;
import com.velneza.elecor.PanicButtonService;
import com.velneza.elecor.R;
import com.velneza.elecor.model.ElecorPultType;
import com.velneza.elecor.model.Tracker;
import com.velneza.elecor.model.TrackerType;
import com.velneza.elecor.utils.ElecorPultHelper;
import com.velneza.elecor.utils.ScreenLock;
import com.velneza.elecor.utils.TrackerHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views, timers, preferences and the bound service live in static fields that are reassigned
 * whenever onCreate and initApp run, so the static methods act on the objects from the most recent
 * run.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Page opened in a browser by Registration(), which is reached from the device-not-found
     * dialog.
     */
    private static final String regLink = "http://panic-reg.example/Registration/Index";
    /**
     * Period in milliseconds of the alarm-icon blink; showAlarm also waits this long before the
     * first blink step.
     */
    private static final long GET_DATA_INTERVAL = 1000;
    /**
     * Prefix that parseReadedBytes searches for, ignoring case, in text from the service; the
     * fifth comma-separated field of that text selects the alarm or the normal display.
     */
    private static final String TRACKERTestHeader = "AT+GTTRI=";
    private static ImageView panicUpView;
    private static MenuItem buyFullVersionMenu;
    private static TextView panicText;
    static ImageView connState;
    static ImageView alarmView;
    public static CountDownTimer tryingSendTimer;
    public static CountDownTimer sendPingTimer;
    static Context _context;
    static Handler hand = new Handler();
    static SharedPreferences defPref;
    private static MenuItem settingMenu;
    /**
     * Number of resends allowed before the retry timer forces a data and socket reconnect; because
     * the test is currCntTrying <= TRYING_CNT, four resends happen in each cycle.
     */
    private final int TRYING_CNT = 3;
    /**
     * Resend counter for the current alarm attempt; it is reset to 0 by both display handlers,
     * after a forced reconnect, and by the watchdog when the link comes back.
     */
    static int currCntTrying = 0;
    /**
     * True from the alarm confirmation until the default display handler runs; while it is set,
     * button touches are ignored and the retry timer stops resending.
     */
    static boolean isInAlarmMode = false;

    String imei = "";
    int sdkVersion = Build.VERSION.SDK_INT;
    boolean mBounded;
    /**
     * Last combined result of updateConnectedStatus: true only when the device is online and the
     * caller reported a server connection.
     */
    static boolean isConnectedToServer;
    CountDownTimer countDownTimer;
    boolean isInitApp = false;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until the
     * asynchronous bind completes, so any earlier call must check it.
     */
    static PanicButtonService panicButtonService;

    static Vibrator vibe;
    static ConnectivityManager cm;
    WifiManager wifiManager;
    TelephonyManager tm;

    /**
     * The two blink frames cycled by blinkAlarm; entry 1 also serves as the idle icon for
     * alarmView and as the not-connected icon for connState.
     */
    static int[] images = {R.drawable.disconnected, R.drawable.grey_state};
    /**
     * Vibrator pattern: wait 500 ms, vibrate 200 ms, pause 500 ms, vibrate 200 ms; it plays once
     * because showAlarm passes -1 as the repeat index.
     */
    static long[] vibrateAlarmPattern = new long[]{500, 200, 500, 200};

    /**
     * Shows the error dialog for DeviceNotExistsAlert. Static Handlers made with the no-argument
     * constructor deliver on the looper of the thread that first loads this class, so background
     * callers reach the UI through sendMessage.
     */
    static Handler deviceNotExistsHand = new Handler() {
        public void handleMessage(Message msg) {
            String st = (String) msg.obj;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
            alertDialogBuilder.setTitle(_context.getString(R.string.error));
            alertDialogBuilder.setMessage(st);

            alertDialogBuilder.setNegativeButton(_context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.setPositiveButton(_context.getString(R.string.registration),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Registration();
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.create().show();
        }
    };

    public static boolean isNeedShowNotExistsAlarm = true;

    /**
     * Ensures that onServiceConnected sends the first start command only once per activity
     * instance, even when onStart rebinds.
     */
    boolean isFirstStartCmdSended = false;

    ScreenLock screenLock;
    String fullVersionKey = "com.velneza.panicbutton.fullversion";

    private TextView elecorNameText;

    /**
     * Switches the screen into alarm mode once the alarm is confirmed: red banner, pressed button
     * image, and the settings menu disabled.
     */
    static Handler panicTextAlarmedHand = new Handler() {
        public void handleMessage(Message msg) {
            String str = (String) msg.obj;
            panicText.setText(str);
            panicText.setTextColor(Color.WHITE);
            panicText.setBackgroundColor(Color.RED);
            isInAlarmMode = true;
            isTryToSendAlarm = false;
            panicUpView.setImageResource(R.drawable.red_btn_down);
            panicButtonService.isCanSend = true;
            currCntTrying = 0;
            // Confirmation ends the resend loop that startAlarmMode armed.
            tryingSendTimer.cancel();
            // The menu is null until onCreateOptionsMenu has run.
            if (settingMenu != null) {
                settingMenu.setEnabled(false);
            }
        }
    };

    /**
     * Restores the idle display and clears both alarm flags; in phone-tracker mode it also clears
     * the tracker alarm flag, reconnects and sends a fresh start command.
     */
    static Handler panicTextDefaultHand = new Handler() {
        public void handleMessage(Message msg) {
            String str = (String) msg.obj;
            panicText.setText(str);
            panicText.setTextColor(Color.BLACK);
            panicText.setBackgroundColor(_context.getResources().getColor(android.R.color.holo_green_light));
            isInAlarmMode = false;
            isTryToSendAlarm = false;
            tryingSendTimer.cancel();
            alarmView.setImageResource(images[1]);
            panicUpView.setImageResource(R.drawable.red_btn_up);
            // Outside phone-tracker mode the service's send flag is withdrawn when idle; in
            // phone-tracker mode it stays on, as onServiceConnected set it.
            if (!defPref.getBoolean("isUsePhTracker", false))
                panicButtonService.isCanSend = false;
            currCntTrying = 0;
            if (settingMenu != null) settingMenu.setEnabled(true);

            if (defPref.getBoolean("isUsePhTracker", false)) {
                DefaultSettings.getInstance().isAlarmPhTrackerMode = false;

                if (panicButtonService != null) {
                    panicButtonService.reconnect();
                    panicButtonService.sendStart(defPref.getBoolean("isUseTracker", false));
                }
            }
        }
    };
    /**
     * Advances the alarm icon by one frame and reposts itself every GET_DATA_INTERVAL until
     * showNormal, showAlarm or Exit removes it with removeCallbacks.
     */
    static Runnable blinkAlarm = new Runnable() {
        @Override
        public void run() {
            // Example with two frames: at index 0 it shows frame 0 and index becomes 1; the next
            // run shows frame 1 and index becomes 2, which equals the length and wraps to 0.
            alarmView.setImageResource(images[index++]);
            if (index == images.length)
                index = 0;
            hand.postDelayed(blinkAlarm, GET_DATA_INTERVAL);
        }
    };
    /**
     * Blink position; it is never reset, so a new alarm resumes from the frame where the last
     * blink stopped.
     */
    static int index = 0;
    final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 199988;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Static context used by the static helpers and handlers; it must be set before any of
        // them runs.
        _context = this;
        defPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Loads the stored preferences into the shared settings object before anything reads it.
        DefaultSettings.getInstance().updateSettings(defPref);
        screenLock = new ScreenLock(getWindow());

        elecorNameText = findViewById(R.id.elecorNameText);
        elecorNameText.setVisibility(DefaultSettings.IsElenorApp ? View.VISIBLE : View.GONE);

        ImageView logo = findViewById(R.id.toolbar_logo);
        logo.setVisibility(DefaultSettings.IsElenorApp ? View.VISIBLE : View.GONE);

        // The pult helper is set up only when DefaultSettings.IsElenorApp is set, while the
        // tracker helper below is set up in every case.
        if (DefaultSettings.IsElenorApp) {
            ElecorPultHelper.getInstance(this);
            // Chooses the active type from the stored preference name, falling back to the
            // built-in default name.
            ElecorPultHelper.SetActualTracker(ElecorPultType.getType(defPref.getString("pultTypePref", "elecor")));
        }

        TrackerHelper.getInstance();
        TrackerHelper.SetActualTracker(TrackerType.getType(defPref.getString("trackerTypePref", "gpsplanet")));

        // On Android M and later, initApp waits until the permission request finishes; earlier
        // versions grant permissions at install time, so initApp starts at once.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkMarshMallow();
        else
            initApp();
    }

    private void initApp() {
        // Marks initialisation as done so that onStart may rebind the service from now on.
        isInitApp = true;
        DefaultSettings.getInstance().setMainActivity(this);
        DefaultSettings.getInstance().setIsFreeApp(true);

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // bindService is asynchronous, so panicButtonService stays null until
        // mConnection.onServiceConnected runs.
        if (!mBounded)
            initAppService();

        // Connection for the in-app billing bind below; its callbacks do nothing, but the object
        // is needed as the bind argument and for the unbind in onDestroy.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // Starts the service as a started service and arms the 15 s connection watchdog.
        StartConnection();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        // Only prompts the user; it does not change the location setting itself.
        turnGPSOn();

        // Views are assigned only here, after the permissions are settled.
        connState = findViewById(R.id.connectionState);
        alarmView = findViewById(R.id.alarmView);
        panicText = findViewById(R.id.panicText);
        panicText.setGravity(Gravity.CENTER);

        // Hold-to-alarm countdown that runs while the button is held and starts the alarm after 3
        // s; onTick uses integer division, so for example 2400 ms left shows 2.
        countDownTimer = new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
                panicText.setText(getString(R.string.keep) + ": " + millisUntilFinished / 1000 + " " + getString(R.string.sec) + ".");
            }

            public void onFinish() {
                startAlarmMode(true);
            }
        };

        // Resend loop for an unconfirmed alarm: every 3 s, while no confirmation has arrived, it
        // counts a retry and resends the start command.
        tryingSendTimer = new CountDownTimer(3000, 1000) {
            public void onFinish() {
                // Trace: with currCntTrying at 3, this branch raises it to 4 and resends. The
                // check below then sees 4 > 3 in the same call, turns mobile data on, reconnects,
                // resets the count to 0 and restarts the timer, so the loop continues until alarm
                // mode is entered.
                if (!isInAlarmMode && currCntTrying <= TRYING_CNT) {
                    currCntTrying++;
                    panicButtonService.sendStart(defPref.getBoolean("isUseTracker", false));
                    isTryToSendAlarm = true;
                    tryingSendTimer.start();
                } else if (defPref.getBoolean("isUsePhTracker", false)) {
                    if (DefaultSettings.getInstance().isAlarmPhTrackerMode != null) {
                        Message msg = new Message();
                        msg.obj = _context.getString(R.string.clickForAlarm);
                        panicTextDefaultHand.sendMessage(msg);
                    }
                }

                if (!isInAlarmMode && currCntTrying > TRYING_CNT) {
                    turnOnDataConnection(true, _context);
                    panicButtonService.reconnect();
                    currCntTrying = 0;
                    tryingSendTimer.cancel();
                    tryingSendTimer.start();
                }
            }

            public void onTick(long millisUntilFinished) {

            }
        };

        // Ping loop: every 3 s it refreshes the connection icon, sends the active tracker's ping
        // message and restarts itself after every run.
        sendPingTimer = new CountDownTimer(3000, 1000) {
            public void onFinish() {
                byte[] pingMsg = TrackerHelper.GetActualTracker().protocol().PingMessage(null);
                updateConnectedStatus(isConnectedToServer);
                if (panicButtonService != null)
                    panicButtonService.Send(pingMsg);
                // Calling cancel before start resets the timer, so the next ping is a full 3 s
                // away.
                sendPingTimer.cancel();
                sendPingTimer.start();
            }

            public void onTick(long millisUntilFinished) {

            }
        };
        sendPingTimer.start();

        panicUpView = findViewById(R.id.panicUpView);
        // Touches are ignored while in alarm mode or offline; the listener returns true in every
        // case so that it also receives the matching ACTION_UP.
        panicUpView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInAlarmMode && isOnline()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        panicText.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
                        panicUpView.setImageResource(R.drawable.red_btn_down);
                        // Holding for the full 3 s lets countDownTimer finish and call
                        // startAlarmMode; releasing earlier cancels it below.
                        countDownTimer.start();
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        panicUpView.setImageResource(R.drawable.red_btn_up);
                        panicText.setText(getString(R.string.clickForAlarm));
                        countDownTimer.cancel();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the watchdog countdown and its repeating Timer so that they do not run against a
        // destroyed activity.
        if (checkTimer != null)
            checkTimer.cancel();
        if (checkConnectionTimer != null)
            checkConnectionTimer.cancel();
        // Unbinds the billing connection; any exception from the unbind is swallowed.
        try {
            if (mServiceConn != null)
                unbindService(mServiceConn);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends the alarm start command and arms the resend loop, which repeats the command until
     * panicTextAlarmedHand cancels the timer.
     */
    private void startAlarmMode(Boolean isAlarmPhTrackerMode) {
        panicText.setText(getString(R.string.sendingAlarm));

        // In phone-tracker mode a stop is sent first when the tracker was not already in alarm
        // mode; then the flag is updated and the link reconnected before the start command goes
        // out.
        if (defPref.getBoolean("isUsePhTracker", false)) {
            if (!DefaultSettings.getInstance().isAlarmPhTrackerMode)
                panicButtonService.sendStop();
            DefaultSettings.getInstance().isAlarmPhTrackerMode = isAlarmPhTrackerMode;

            if (panicButtonService != null)
                panicButtonService.reconnect();
        }

        panicButtonService.sendStart(defPref.getBoolean("isUseTracker", false));
        isTryToSendAlarm = true;
        // Calling cancel and then start restarts the 3 s wait even when a retry cycle was in
        // progress.
        tryingSendTimer.cancel();
        tryingSendTimer.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Relies on the item order of the inflated menu resource: item 0 is settings and item 1 is
        // the full-version purchase entry.
        settingMenu = menu.getItem(0);
        buyFullVersionMenu = menu.getItem(1);
        // The purchase entry is enabled only while the app is marked free, and it is hidden when
        // DefaultSettings.IsElenorApp is set.
        buyFullVersionMenu.setEnabled(DefaultSettings.getInstance().getIsFreeApp());
        buyFullVersionMenu.setVisible(!DefaultSettings.IsElenorApp);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Opens the settings screen that matches DefaultSettings.IsElenorApp.
            startActivity(new Intent(this, DefaultSettings.IsElenorApp ? SettingsElecorActivity.class : SettingsActivity.class));
            return true;
        } else if (id == R.id.action_exit)
            Exit();

        // Every item is reported as handled, including unknown ones.
        return true;
    }

    private void StartConnection() {
        processStartService();
        // The watchdog waits 15000 ms before it first checks the server link.
        StartCheckConnectTimer(15000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is the purchase flow. The full version is unlocked only on RESULT_OK with
        // purchase JSON that parses and has a productId, because getString throws JSONException
        // otherwise.
        if (requestCode == 1001) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject purchaseJson = new JSONObject(purchaseData);
                    purchaseJson.getString("productId");
                    DefaultSettings.getInstance().setIsFreeApp(false);
                    if (panicButtonService != null)
                        panicButtonService.reconnect();

                    if (buyFullVersionMenu != null)
                        buyFullVersionMenu.setEnabled(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the blink, sends the stop command and cancels retries at once; after a 2 s on-screen
     * countdown it stops position updates and the service, finishes the activity and ends the
     * process.
     */
    private void Exit() {
        turnGPSOff();
        hand.removeCallbacks(blinkAlarm);
        if (panicButtonService != null)
            panicButtonService.sendStop();
        if (tryingSendTimer != null)
            tryingSendTimer.cancel();
        CountDownTimer exitTimer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (panicText != null)
                    panicText.setText(getString(R.string.action_exit) + "  " + millisUntilFinished / 1000 + " " + getString(R.string.sec) + ".");
            }

            public void onFinish() {
                if (panicButtonService != null)
                    panicButtonService.stopPositionUpdates();
                processStopService();
                finish();
                // System.exit ends the process, so the static state and any running timers are
                // discarded.
                System.exit(0);
            }
        };
        exitTimer.start();
    }

    private void turnGPSOn() {
        // Reads the comma-separated list of allowed location providers; a null result skips the
        // prompt.
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider != null) {
            if (!provider.contains("gps")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
                alertDialogBuilder.setTitle(_context.getString(R.string.gpsIsDisabled));
                // The dialog cannot be cancelled, so the user must choose: Yes opens the system
                // location settings and No closes the dialog.
                alertDialogBuilder
                        .setMessage(_context.getString(R.string.enableGpsLocator))
                        .setCancelable(false)
                        .setPositiveButton(_context.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton(_context.getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                alertDialogBuilder.create().show();
            }
        }
    }

    /**
     * Static so that the dialog handler can call it; it depends on _context having been set in
     * onCreate.
     */
    private static void Registration() {
        Intent registrationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(regLink));
        _context.startActivity(registrationIntent);
    }

    /**
     * Can be called off the UI thread because the dialog is built inside deviceNotExistsHand.
     */
    public static void DeviceNotExistsAlert() {
        Message msg = new Message();
        msg.obj = _context.getString(R.string.devnotexists);
        deviceNotExistsHand.sendMessage(msg);
    }

    private void turnGPSOff() {
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Acts only when gps is in the allowed-provider list.
        if (provider != null && provider.contains("gps")) {
            // Toggles GPS through the settings widget provider
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    /**
     * Binds through mConnection with BIND_AUTO_CREATE, which creates the service if it is not
     * running.
     */
    private void initAppService() {
        Intent intent = new Intent(this, PanicButtonService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tracks the bound service: it sets mBounded and the static panicButtonService and passes the
     * device id to the service.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            panicButtonService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            PanicButtonService.LocalBinder mLocalBinder = (PanicButtonService.LocalBinder) service;
            panicButtonService = mLocalBinder.getServerInstance();
            if (panicButtonService != null) {
                imei = DefaultSettings.getInstance().getDeviceId();
                panicButtonService.setImei(imei);

                // In phone-tracker mode sending is allowed at once, and one start command is sent
                // on the first connection.
                if (defPref.getBoolean("isUsePhTracker", false)) {
                    panicButtonService.isCanSend = true;

                    if (!isFirstStartCmdSended) {
                        panicButtonService.sendStart(defPref.getBoolean("isUseTracker", false));
                        isFirstStartCmdSended = true;
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // isInitApp keeps onStart from binding before the permissions are granted and initApp has
        // run.
        if (isInitApp)
            initAppService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService does not call onServiceDisconnected, so only mBounded is cleared here and
        // panicButtonService keeps its last reference.
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }

    ServiceConnection mServiceConn;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing, so the activity, its timers
        // and the service keep running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects whenever the screen returns to the foreground.
        if (panicButtonService != null)
            panicButtonService.reconnect();

        // The screen lock follows the lock_screen_mode preference, which is off by default.
        if (defPref.getBoolean("lock_screen_mode", false))
            screenLock.Start();
        else
            screenLock.Stop();
    }

    /**
     * startService keeps the service alive independently of the bind that onStop releases.
     */
    private void processStartService() {
        Intent intent = new Intent(getApplicationContext(), PanicButtonService.class);
        startService(intent);
    }

    private void processStopService() {
        Intent intent = new Intent(getApplicationContext(), PanicButtonService.class);
        stopService(intent);
    }

    /**
     * Leaves the alarm display from any thread: it stops the blink and posts the idle text to
     * panicTextDefaultHand.
     */
    public static void showNormal() {
        hand.removeCallbacks(blinkAlarm);

        Message msg = new Message();
        msg.obj = _context.getString(R.string.clickForAlarm);
        panicTextDefaultHand.sendMessage(msg);
    }

    /**
     * Routes incoming data. Input shorter than 2 chars is dropped; with isUseTracker set, the
     * active tracker protocol parses it; otherwise, in pult or phone-tracker mode, it is scanned
     * as text.
     */
    public static void parseReadedBytes(char[] bytes) {
        if (bytes.length < 2)
            return;

        if (defPref.getBoolean("isUseTracker", false)) {
            TrackerHelper.GetActualTracker().protocol().ParseAckMessage(bytes);
        } else if (defPref.getBoolean("isUsePult", false) || defPref.getBoolean("isUsePhTracker", false)) {
            String text = new String(bytes);

            // Example: the text "AT+GTTRI=a,b,c,d,30" splits into five fields, device[4] is "30",
            // so showAlarm runs and then the acknowledgement is sent.
            if (text.toLowerCase().contains(TRACKERTestHeader.toLowerCase())) {
                String[] device = text.split("\\,");
                if (device.length > 4) {
                    // Values other than 30 and 43200 change nothing on screen but are still
                    // acknowledged.
                    if (device[4].equalsIgnoreCase("30"))
                        showAlarm();
                    else if (device[4].equalsIgnoreCase("43200"))
                        showNormal();

                    panicButtonService.sendTrackerAckGTTRI();
                }
            } else if (text.toLowerCase().contains("AT+GTRTO".toLowerCase())) {
                if (panicButtonService != null)
                    panicButtonService.sendTrackerAckGTRTL();
            }
        }
    }

    /**
     * Enters the alarm display from any thread: it posts the confirmation text, restarts the blink
     * and vibrates once when isUseVibro is set, which is the default.
     */
    public static void showAlarm() {
        Message msg = new Message();
        msg.obj = _context.getString(R.string.sendedAlarm);
        panicTextAlarmedHand.sendMessage(msg);

        // Removing pending callbacks first keeps a single blink loop; a second post would double
        // the blink rate.
        hand.removeCallbacks(blinkAlarm);
        hand.postDelayed(blinkAlarm, GET_DATA_INTERVAL);
        if (defPref.getBoolean("isUseVibro", true)) {
            // Cancels any running vibration so that the pattern starts fresh.
            vibe.cancel();
            vibe.vibrate(vibrateAlarmPattern, -1);
        }
    }

    /**
     * Updates the connection icon and the banner from the reported server state and the device
     * network state; any exception is swallowed.
     */
    public static void updateConnectedStatus(boolean isConnected) {
        try {
            boolean isConnectedStatus = isOnline() && isConnected;
            if (connState != null)
                connState.setImageResource(isConnectedStatus ? R.drawable.connected : images[1]);

            isConnectedToServer = isConnectedStatus;

            // Online, a stale no-connection banner is replaced with the alarm or idle text that
            // matches isInAlarmMode; offline, the resend loop is stopped and the banner says there
            // is no connection.
            if (isOnline()) {
                if (panicText.getText().equals(_context.getString(R.string.no_connection))) {
                    if (isInAlarmMode)
                        panicText.setText(_context.getString(R.string.sendedAlarm));
                    else
                        panicText.setText(_context.getString(R.string.clickForAlarm));
                }
            } else {
                tryingSendTimer.cancel();
                panicText.setText(_context.getString(R.string.no_connection));
            }

            // Because && binds tighter than ||, this reads isConnected && (isUseTracker ||
            // (isUsePhTracker && tracker not in alarm mode)); the tracker's connect message is
            // then sent and the ping timer restarted, so the next ping comes 3 s later.
            if (isConnected && (defPref.getBoolean("isUseTracker", false) || defPref.getBoolean("isUsePhTracker", false) && !DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
                Tracker currTracker = TrackerHelper.GetActualTracker();
                if (currTracker != null && panicButtonService != null) {
                    panicButtonService.Send(currTracker.protocol().OnConnectMessage(panicButtonService.getImei()));
                    sendPingTimer.cancel();
                    sendPingTimer.start();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false before initApp assigns cm, and counts a network that is still connecting as
     * online.
     */
    public static boolean isOnline() {
        if (cm == null)
            return false;

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Set while an alarm start has been sent but not yet confirmed; both display handlers clear
     * it, and the watchdog uses it to restart the resend loop after reconnecting.
     */
    public static boolean isTryToSendAlarm = false;

    Timer checkConnectionTimer;
    CountDownTimer checkTimer;

    /**
     * Watchdog: after millisecondsForConnect ms it checks the server link; if the link is up and
     * no alarm is pending, the countdown restarts, otherwise a repeating 2 s Timer task takes
     * over.
     */
    private void StartCheckConnectTimer(int millisecondsForConnect) {
        checkConnectionTimer = new Timer();

        checkTimer = new CountDownTimer(millisecondsForConnect, 1000) {
            public void onFinish() {
                // Equivalent to !isConnectedToServer || isTryToSendAlarm.
                if (!isConnectedToServer || (isConnectedToServer && isTryToSendAlarm)) {
                    // The task runs on the Timer's own thread, not the UI thread; once the Timer
                    // is scheduled the countdown is not restarted, and cancelling the Timer ends
                    // the checks for this call.
                    checkConnectionTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (isOnline()) {
                                if (!isConnectedToServer) {
                                    if (panicButtonService != null)
                                        panicButtonService.reconnect();
                                }
                            }

                            if (isConnectedToServer) {
                                // A pending alarm gets a fresh resend cycle on the restored link,
                                // starting again from a zero count.
                                if (isTryToSendAlarm) {
                                    currCntTrying = 0;
                                    tryingSendTimer.cancel();
                                    tryingSendTimer.start();
                                }
                                checkConnectionTimer.cancel();
                            }
                        }
                    }, 0, 2000);
                } else {
                    start();
                }
            }

            public void onTick(long millisUntilFinished) {
            }
        };
        checkTimer.start();
    }

    // Switches mobile data via hidden telephony / connectivity service methods
    boolean turnOnDataConnection(boolean on, Context context) {
        // Returns true when the reflective call was made and false on any exception, for example
        // when the hidden method or field is absent; the caller in tryingSendTimer ignores the
        // result.
        try {
            // Only API level 8 takes the telephony path; every other level uses the connectivity
            // service's private mService field.
            if (sdkVersion == Build.VERSION_CODES.FROYO) {
                TelephonyManager telephonyService = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                Method getITelephonyMethod = Class.forName(telephonyService.getClass().getName())
                        .getDeclaredMethod("getITelephony");
                getITelephonyMethod.setAccessible(true);
                Object ITelephonyStub = getITelephonyMethod.invoke(telephonyService);
                Class<?> telephonyStubClass = Class.forName(ITelephonyStub.getClass().getName());
                Method setDataConnectivityMethod = on ? telephonyStubClass.getDeclaredMethod("enableDataConnectivity") :
                        telephonyStubClass.getDeclaredMethod("disableDataConnectivity");
                setDataConnectivityMethod.setAccessible(true);
                setDataConnectivityMethod.invoke(ITelephonyStub);
            } else {
                // This local cm shadows the static field of the same name.
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Field connectivityManagerField = Class.forName(cm.getClass().getName())
                        .getDeclaredField("mService");
                connectivityManagerField.setAccessible(true);
                Object connectivityManager = connectivityManagerField.get(cm);
                Method setMobileDataEnabledMethod = Class.forName(connectivityManager.getClass()
                        .getName())
                        .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(connectivityManager, on);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sets a banner message for device AL with code 0 or 01, comparing the code ignoring case and
     * the device exactly; AP, ASD and any other device leave the banner unchanged.
     */
    public static void showText(String device, String kod) {
        if (device.equals("AL")) {
            if (kod.equalsIgnoreCase("0"))
                panicText.setText(_context.getString(R.string.server_notavailable));
            if (kod.equalsIgnoreCase("01"))
                panicText.setText(_context.getString(R.string.error_check_pass));
        } else if (device.equals("AP")) {
            return;
        } else if (device.equals("ASD")) {

        }
    }

    /**
     * Collects the permissions not yet granted and requests them together; initApp runs here only
     * if nothing is missing, otherwise onRequestPermissionsResult calls it.
     */
    private void checkMarshMallow() {
        List<String> permissionsNeeded = new ArrayList<String>();
        List<String> permissionsList = new ArrayList<String>();

        if (!addPermission(permissionsList, "android.permission.INTERNET")) {
            permissionsNeeded.add("INTERNET");
        }

        if (!addPermission(permissionsList, "android.permission.ACCESS_COARSE_LOCATION")) {
            permissionsNeeded.add("ACCESS_COARSE_LOCATION");
        }

        if (!addPermission(permissionsList, "android.permission.ACCESS_NETWORK_STATE")) {
            permissionsNeeded.add("ACCESS_NETWORK_STATE");
        }

        if (!addPermission(permissionsList, "android.permission.WRITE_SETTINGS")) {
            permissionsNeeded.add("WRITE_SETTINGS");
        }


        if (!addPermission(permissionsList, "android.permission.RECEIVE_BOOT_COMPLETED")) {
            permissionsNeeded.add("RECEIVE_BOOT_COMPLETED");
        }

        if (!addPermission(permissionsList, "android.permission.READ_PHONE_STATE")) {
            permissionsNeeded.add("READ_PHONE_STATE");
        }

        if (!addPermission(permissionsList, "android.permission.VIBRATE")) {
            permissionsNeeded.add("VIBRATE");
        }

        if (!addPermission(permissionsList, "android.permission.ACCESS_WIFI_STATE")) {
            permissionsNeeded.add("ACCESS_WIFI_STATE");
        }

        if (!addPermission(permissionsList, "android.permission.CHANGE_WIFI_STATE")) {
            permissionsNeeded.add("CHANGE_WIFI_STATE");
        }

        if (!addPermission(permissionsList, "android.permission.CHANGE_NETWORK_STATE")) {
            permissionsNeeded.add("CHANGE_NETWORK_STATE");
        }

        if (!addPermission(permissionsList, "android.permission.ACCESS_FINE_LOCATION")) {
            permissionsNeeded.add("ACCESS_FINE_LOCATION");
        }

        if (!addPermission(permissionsList, "android.permission.MODIFY_PHONE_STATE")) {
            permissionsNeeded.add("MODIFY_PHONE_STATE");
        }

        // FOREGROUND_SERVICE is checked only on Android P and later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!addPermission(permissionsList, "android.permission.FOREGROUND_SERVICE")) {
                permissionsNeeded.add("FOREGROUND_SERVICE");
            }
        }

        if (permissionsList.size() > 0) {
            // Both branches issue the same request; permissionsNeeded only decides which return
            // path is taken.
            if (permissionsNeeded.size() > 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else
            initApp();
    }

    /**
     * Adds an ungranted permission to the list and returns false when no rationale should be
     * shown, true otherwise; a granted permission is not added and returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Fine location counts as granted unless the results say otherwise, so initApp
                // also runs when it was already granted and not requested again; other denials do
                // not block it, but a fine-location denial leaves the app uninitialised.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for FINE_LOCATION
                if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initApp();
                }
            }
            break;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
