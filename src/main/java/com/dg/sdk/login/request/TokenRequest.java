/*
 * Posts the given parameters to the socketNamePath endpoint on a new background thread and reports
 * the outcome through the listener's message callback. Key names for the reply's code, message and
 * data fields come from ConfigReader, not from this class. A code of "1" marks success and stores
 * the data field as a string. Any exception during the request or JSON parsing is caught and
 * recorded as failure.
 */
package com.dg.sdk.login.request;

import android.content.Context;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.CallbackResult;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class TokenRequest {
    public void send(final Context context, final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = ApiClient.buildQuery(params);
                CallbackResult callbackResult = new CallbackResult();
                try {
                    // The debug flag is read when the worker thread runs, not when send
                    // is called.
                    String host = ApiUrls.buildUrl(SdkState.getInstance().isDebug,ApiUrls.socketNamePath);
                    String jsonString = ApiClient.doPost(host,query , true, context);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String code = jsonObject.optString(ConfigReader.getInstance().getCode());
                    String msg = jsonObject.optString(ConfigReader.getInstance().getMessage());
                    // the message is read but not used for this request
                    if (msg != null && msg.length() > 0) {
                    }
                    // optString returns an empty string for a missing key, so an absent code fails
                    // this check, and data is then never set.
                    if (code != null && code.equalsIgnoreCase("1")) {
                        callbackResult.data = jsonObject.optString(ConfigReader.getInstance().getData());
                        callbackResult.success = true;
                    }
                    Logger.error("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackResult.success = false;
                }
                if (listener != null) {
                    // The callback runs on the worker thread, not the UI thread.
                    listener.message(callbackResult);
                }
            }
        });
        thread.start();
    }
}
