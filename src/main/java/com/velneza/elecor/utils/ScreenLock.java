package com.velneza.elecor.utils;

import android.view.Window;
import android.view.WindowManager;

/**
 * Lets a window show over the lock screen and keep the screen on.
 */
public class ScreenLock {
    private static final int FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    private final Window window;

    public ScreenLock(Window window) {
        this.window = window;
    }

    public void Start() {
        window.addFlags(FLAGS);
    }

    public void Stop() {
        window.clearFlags(FLAGS);
    }
}
