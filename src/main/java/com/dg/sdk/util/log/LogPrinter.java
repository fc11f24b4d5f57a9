/*
 * Three-level contract that Logger forwards to, each call given an already resolved tag.
 */
package com.dg.sdk.util.log;

interface LogPrinter {
    void info(String tag, String msg);
    void debug(String tag, String msg);
    void error(String tag, String msg);
}
