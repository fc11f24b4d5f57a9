package com.dg.sdk.util.log.writer;

import android.util.Log;

/**
 * Writes one line at debug level, led by the code that called Logger.
 */
public class DebugLogWriter extends InfoLogWriter {

    public DebugLogWriter(String tag) {
        super(tag);
    }

    @Override
    protected int priority() {
        return Log.DEBUG;
    }
}
