/*
 * Posts the given parameters to the facebookLoginPath URL on a background thread and reports the
 * result through the listener's three-argument login callback. The reply's code, message and data
 * keys are looked up through ConfigReader. A non-empty message becomes the status. A code of "1"
 * parses the data object into a user tagged "sdk_facebook" and then marks success. Exceptions from
 * the post or the parsing are caught and force isSuccess to false, while any status already read
 * is kept.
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

public class FacebookAuthRequest {
    public void send(final Context context, final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = ApiClient.buildQuery(params);
                LoginResponse loginResponse = new LoginResponse();
                try {
                    String host = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.facebookLoginPath);
                    String jsonString = ApiClient.doPost(host,query , true, context);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String code = jsonObject.optString(ConfigReader.getInstance().getCode());
                    String msg = jsonObject.optString(ConfigReader.getInstance().getMessage());
                    if (msg != null && msg.length() > 0) {
                        // The message is stored before the code is checked, so the listener gets
                        // the server's text even when the code is not "1".
                        loginResponse.status = msg;
                    }
                    if (code != null && code.equalsIgnoreCase("1")) {
                        JSONObject dataJson = jsonObject.optJSONObject(ConfigReader.getInstance().getData());
                        // A missing or non-object data field gives null from optJSONObject, which
                        // is passed to parseUser as is.
                        loginResponse.parseUser(dataJson, "sdk_facebook");
                        // Success is marked only after parseUser returns, so an exception there
                        // leaves the result as a failure.
                        loginResponse.isSuccess = true;
                    }
                    Logger.error("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    loginResponse.isSuccess = false;
                }
                if (listener != null) {
                    // This is called on the worker thread whether the request succeeded or not.
                    listener.login(loginResponse.isSuccess, loginResponse.status, loginResponse.userModel);
                }
            }
        });
        thread.start();
    }
}
