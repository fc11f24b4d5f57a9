/*
 * Stand-in for the Facebook SDK's app event logger (ad tracking is not rebuilt): each event is
 * logged and nothing is sent.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i(TAG, "purchase " + amount + " " + currency + " " + parameters);
    }
}
