package com.dg.sdk.ui.webview.jsjava;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay.
 */
public class DelayedRunner {

    public static void runDelayed(long delayMs, Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
    }
}
