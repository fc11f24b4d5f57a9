/*
 * Stand-in for the Facebook SDK's set-up calls (Facebook sign-in and app events are not rebuilt).
 */
package com.facebook;

import android.app.Application;
import android.util.Log;

public class FacebookSdk {
    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void sdkInitialize(Application application) {
        Log.i("FacebookSdk", "initialized for " + application.getPackageName());
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
