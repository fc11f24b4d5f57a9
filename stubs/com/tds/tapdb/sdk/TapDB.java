/*
 * Stand-in for the TapDB analytics service, which this legacy package is not served for: each
 * call is logged and nothing is sent.
 */
package com.tds.tapdb.sdk;

import android.app.Activity;
import android.util.Log;

public class TapDB {
    private static final String TAG = "TapDB";

    public static void init(Activity activity, String appId, String channel, String version) {
        Log.i(TAG, "init appId=" + appId + " channel=" + channel + " version=" + version);
    }

    public static void enableLog(boolean enable) {
        Log.i(TAG, "enableLog " + enable);
    }

    public static void setUser(String userId) {
        Log.i(TAG, "setUser " + userId);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer " + server);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level);
    }
}
