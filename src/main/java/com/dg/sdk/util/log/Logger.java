/*
 * Static logging facade that stays silent until init(true, ...) is called, since enabled starts
 * false. Each level drops the call when disabled and otherwise forwards to a DefaultLogger with
 * the tag resolved.
 */
package com.dg.sdk.util.log;

import android.text.TextUtils;

public class Logger {
    private static boolean enabled;

    private static final String DEFAULT_TAG = "GBLog";
    private static String tag = DEFAULT_TAG;
    private static LogPrinter printer = new DefaultLogger();

    /**
     * A null or empty tag falls back to the one set in init, which is "GBLog" before init runs.
     */
    private static String resolveTag(String tag) {
        return TextUtils.isEmpty(tag) ? Logger.tag : tag;
    }

    public static void init(boolean enabled, String tag) {
        Logger.enabled = enabled;
        Logger.tag = tag;
    }

    public static void info(String tag, String msg) {
        if (!enabled) {
            return;
        }
        printer.info(resolveTag(tag), msg);
    }

    public static void debug(String tag, String msg) {
        if (!enabled) {
            return;
        }
        printer.debug(resolveTag(tag), msg);
    }

    public static void error(String tag, String msg) {
        if (!enabled) {
            return;
        }
        printer.error(resolveTag(tag), msg);
    }
}
