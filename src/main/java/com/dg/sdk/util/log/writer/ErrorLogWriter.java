package com.dg.sdk.util.log.writer;

import android.util.Log;

/**
 * Writes one line at error level, led by the code that called Logger.
 */
public class ErrorLogWriter extends BaseLogWriter {
    private StackTraceElement caller;

    public ErrorLogWriter(String tag) {
        super(tag);
    }

    @Override
    protected void start() {
        caller = findCaller();
    }

    @Override
    protected void write(String msg) {
        Log.e(tag, (caller == null ? "" : caller + ": ") + msg);
    }

    @Override
    protected void finish() {
        caller = null;
    }
}
