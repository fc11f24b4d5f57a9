/*
 * LogPrinter that builds a fresh level-specific writer for every message and runs its start,
 * write, finish sequence; no writer is reused between calls.
 */
package com.dg.sdk.util.log;

import com.dg.sdk.util.log.writer.DebugLogWriter;
import com.dg.sdk.util.log.writer.ErrorLogWriter;
import com.dg.sdk.util.log.writer.InfoLogWriter;

public class DefaultLogger implements LogPrinter {
    @Override
    public void info(String tag, String msg) {
        new InfoLogWriter(tag).log(msg);
    }

    @Override
    public void debug(String tag, String msg) {
        new DebugLogWriter(tag).log(msg);
    }

    @Override
    public void error(String tag, String msg) {
        new ErrorLogWriter(tag).log(msg);
    }
}
