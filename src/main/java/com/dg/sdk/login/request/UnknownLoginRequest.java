/*
 * Posts the given parameters to the adminLoginPath endpoint on a background thread and passes the
 * result to the listener's three-argument login callback. The JSON reply is read with key names
 * from ConfigReader. A non-empty message becomes the status. A code of "1" parses the data object
 * into a user tagged "Unknown" before success is marked. Exceptions from the post or the JSON
 * handling are caught and force isSuccess to false, keeping any status already stored.
 */
package com.dg.sdk.login.request;

import android.content.Context;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.LoginResponse;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class UnknownLoginRequest {
    public void send(final Context context, final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = ApiClient.buildQuery(params);
                LoginResponse loginResponse = new LoginResponse();
                try {
                    String host = ApiUrls.buildUrl(SdkState.getInstance().isDebug,ApiUrls.adminLoginPath);
                    String jsonString = ApiClient.doPost(host,query , true, context);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String code = jsonObject.optString(ConfigReader.getInstance().getCode());
                    String msg = jsonObject.optString(ConfigReader.getInstance().getMessage());
                    if (msg != null && msg.length() > 0) {
                        // Stored before the code check, so a rejected login still reports the
                        // server's message.
                        loginResponse.status = msg;
                    }
                    if (code != null && code.equalsIgnoreCase("1")) {
                        // optJSONObject gives null for a missing or non-object data field, and
                        // parseUser receives it unchanged.
                        JSONObject dataJson = jsonObject.optJSONObject(ConfigReader.getInstance().getData());
                        loginResponse.parseUser(dataJson, "Unknown");
                        // Set only after parseUser returns, so an exception during user parsing
                        // leaves the login reported as failed.
                        loginResponse.isSuccess = true;
                    }
                    Logger.error("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    loginResponse.isSuccess = false;
                }
                if (listener != null) {
                    // The callback is invoked on the worker thread, not the UI thread.
                    listener.login(loginResponse.isSuccess, loginResponse.status, loginResponse.userModel);
                }
            }
        });
        thread.start();
    }
}
