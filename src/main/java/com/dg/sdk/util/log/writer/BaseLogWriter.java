/*
 * Base for the level writers: log fixes the order start, write, finish, and findCaller lets
 * subclasses locate the code that called Logger.
 */
package com.dg.sdk.util.log.writer;

import com.dg.sdk.util.log.Logger;

public abstract class BaseLogWriter {
    protected String tag;

    public BaseLogWriter(String tag) {
        this.tag = tag;
    }

    /**
     * Scans the current stack for a run of Logger frames and returns the first frame after that
     * run, which is Logger's caller; returns null when no Logger frame exists.
     */
    protected StackTraceElement findCaller() {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        boolean found = false;
        for (StackTraceElement stack : stacks) {
            boolean isLogger = stack.getClassName().equals(Logger.class.getName());
            if (found && !isLogger) {
                return stack;
            }
            found = isLogger;
        }
        return null;
    }

    protected abstract void start();

    protected abstract void write(String msg);

    protected abstract void finish();

    public void log(String msg) {
        start();
        write(msg);
        finish();
    }
}
