/*
 * Posts the given parameters to the fbLoginBindPath endpoint on a background thread and passes the
 * outcome to the listener's three-argument login callback. The JSON reply is read with key names
 * from ConfigReader. A non-empty message becomes the status text. A code of "1" has the data
 * object parsed into a user tagged "sdk_facebook" before success is marked. Network and parse
 * failures are caught and force isSuccess to false, while any status already set is kept.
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

public class FacebookLoginRequest {
    public void send(final Context context, final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = ApiClient.buildQuery(params);
                LoginResponse loginResponse = new LoginResponse();
                try {
                    String host = ApiUrls.buildUrl(SdkState.getInstance().isDebug,ApiUrls.fbLoginBindPath);
                    String jsonString = ApiClient.doPost(host,query , true, context);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String code = jsonObject.optString(ConfigReader.getInstance().getCode());
                    String msg = jsonObject.optString(ConfigReader.getInstance().getMessage());
                    if (msg != null && msg.length() > 0) {
                        // The message is stored before the code is checked, so a failed login
                        // still carries the server's text.
                        loginResponse.status = msg;
                    }
                    if (code != null && code.equalsIgnoreCase("1")) {
                        JSONObject dataJson = jsonObject.optJSONObject(ConfigReader.getInstance().getData());
                        // optJSONObject yields null if the data field is missing or not an object,
                        // and that value goes to parseUser unchanged.
                        loginResponse.parseUser(dataJson, "sdk_facebook");
                        // Success is set only after parseUser returns, so an exception while
                        // parsing the user reports the login as failed.
                        loginResponse.isSuccess = true;
                    }
                    Logger.error("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    loginResponse.isSuccess = false;
                }
                if (listener != null) {
                    // This runs on the worker thread. userModel holds whatever parseUser produced,
                    // if it ran.
                    listener.login(loginResponse.isSuccess, loginResponse.status, loginResponse.userModel);
                }
            }
        });
        thread.start();
    }
}
