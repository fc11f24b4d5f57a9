/*
 * Posts the given parameters to the forgetSendEmailPath URL on a background thread and passes only the
 * reply's message text to the listener's message callback. No code is checked, so any reply that
 * parses as JSON is forwarded. The message is read with ConfigReader's key and is empty when that
 * key is missing. If the post or the parsing throws, the literal "error" is sent instead.
 */
package com.dg.sdk.login.request;

import android.content.Context;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class StatusMessageRequest {
    public void send(final Context context, final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = ApiClient.buildQuery(params);
                // Assigned on both the success and the exception path, so it is always set before
                // the listener reads it.
                String message;
                try {
                    String host = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.forgetSendEmailPath);
                    String jsonString = ApiClient.doPost(host,query , true, context);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    message = jsonObject.optString(ConfigReader.getInstance().getMessage());
                    Logger.error("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    message = "error";
                }
                if (listener != null) {
                    listener.message(message);
                }
            }
        });
        thread.start();
    }
}
