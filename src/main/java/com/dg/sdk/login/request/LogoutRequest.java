/*
 * Starts logout on a new thread by handing the parameters, context and listener to a LogoutTask;
 * send returns immediately.
 */
package com.dg.sdk.login.request;

import android.content.Context;

import com.dg.sdk.DGSDKListener;

import java.util.HashMap;

public class LogoutRequest {
    public void send(final Context context , final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new LogoutTask(this, params, context, listener));
        thread.start();
    }

}
