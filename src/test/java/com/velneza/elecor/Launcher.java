package com.velneza.elecor;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.velneza.elecor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its Android: Launcher HOST PORT SECONDS. The server's host
 * and port go into the settings; the main looper runs in step with real time, and the panic text
 * and the connection icon are printed whenever they change.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("launcher.args").split(" ");
        AppRunner runner = new AppRunner();
        runner.grantPermissions();
        runner.setServer(args[0], Integer.parseInt(args[1]));
        MainActivity activity = runner.start();

        TextView panicText = activity.findViewById(R.id.panicText);
        ImageView connectionState = activity.findViewById(R.id.connectionState);
        String shown = "";
        long end = System.currentTimeMillis() + Long.parseLong(args[2]) * 1000;
        while (System.currentTimeMillis() < end) {
            runner.idle(100);
            Thread.sleep(100);
            int icon = shadowOf(connectionState.getDrawable()).getCreatedFromResId();
            String now = panicText.getText() + " | connection: "
                    + (icon == 0 ? "none" : activity.getResources().getResourceEntryName(icon));
            if (!now.equals(shown))
                System.out.println(shown = now);
        }
    }
}
