package com.dg.sdk.util.log.writer;

import android.util.Log;

/**
 * Writes one line at error level, led by the code that called Logger.
 */
public class ErrorLogWriter extends InfoLogWriter {

    public ErrorLogWriter(String tag) {
        super(tag);
    }

    @Override
    protected int priority() {
        return Log.ERROR;
    }
}
