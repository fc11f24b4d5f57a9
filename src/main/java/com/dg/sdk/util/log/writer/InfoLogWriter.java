package com.dg.sdk.util.log.writer;

import android.util.Log;

/**
 * Writes one line at info level, led by the code that called Logger; the other levels' writers
 * change only the priority.
 */
public class InfoLogWriter extends BaseLogWriter {
    private StackTraceElement caller;

    public InfoLogWriter(String tag) {
        super(tag);
    }

    protected int priority() {
        return Log.INFO;
    }

    @Override
    protected void start() {
        caller = findCaller();
    }

    @Override
    protected void write(String msg) {
        Log.println(priority(), tag, (caller == null ? "" : caller + ": ") + msg);
    }

    @Override
    protected void finish() {
        caller = null;
    }
}
