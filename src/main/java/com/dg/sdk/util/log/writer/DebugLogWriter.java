package com.dg.sdk.util.log.writer;

import android.util.Log;

/**
 * Writes one line at debug level, led by the code that called Logger.
 */
public class DebugLogWriter extends BaseLogWriter {
    private StackTraceElement caller;

    public DebugLogWriter(String tag) {
        super(tag);
    }

    @Override
    protected void start() {
        caller = findCaller();
    }

    @Override
    protected void write(String msg) {
        Log.d(tag, (caller == null ? "" : caller + ": ") + msg);
    }

    @Override
    protected void finish() {
        caller = null;
    }
}
