/*
 * Posts the given parameters to the signRegisterPath endpoint on a background thread and hands the
 * outcome to the listener's three-argument login callback. The reply's code, message and data
 * fields are found through ConfigReader's key names. A non-empty message becomes the status. A
 * code of "1" parses the data object into a user tagged "sdk_platform" and then sets success.
 * Exceptions from the network call or the parsing are caught and force isSuccess to false.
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

public class PlatformSessionRequest {
    public void send(final Context context, final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = ApiClient.buildQuery(params);
                LoginResponse loginResponse = new LoginResponse();
                try {
                    String host = ApiUrls.buildUrl(SdkState.getInstance().isDebug,ApiUrls.signRegisterPath);
                    String jsonString = ApiClient.doPost(host,query , true, context);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String code = jsonObject.optString(ConfigReader.getInstance().getCode());
                    String msg = jsonObject.optString(ConfigReader.getInstance().getMessage());
                    if (msg != null && msg.length() > 0) {
                        // Kept whatever the code is, so failures also pass the server's message to
                        // the listener.
                        loginResponse.status = msg;
                    }
                    if (code != null && code.equalsIgnoreCase("1")) {
                        // A missing or non-object data field becomes null here and is passed to
                        // parseUser as is.
                        JSONObject dataJson = jsonObject.optJSONObject(ConfigReader.getInstance().getData());
                        loginResponse.parseUser(dataJson, "sdk_platform");
                        // Success is recorded only after parseUser returns, so an exception while
                        // parsing counts as failure.
                        loginResponse.isSuccess = true;
                    }
                    Logger.error("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    loginResponse.isSuccess = false;
                }
                if (listener != null) {
                    // This runs on the worker thread once the request has finished or failed.
                    listener.login(loginResponse.isSuccess, loginResponse.status, loginResponse.userModel);
                }
            }
        });
        thread.start();
    }
}
