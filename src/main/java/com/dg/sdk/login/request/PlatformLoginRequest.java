/*
 * Posts the given parameters to the signInPath URL on a background thread and reports the
 * outcome through the listener's three-argument login callback. The JSON reply is read with
 * ConfigReader's key names. A non-empty message becomes the status. A code of "1" parses the data
 * object into a user tagged "sdk_platform" before success is set. Exceptions from the network call
 * or the parsing are caught and force isSuccess to false.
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

public class PlatformLoginRequest {
    public void send(final Context context, final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = ApiClient.buildQuery(params);
                LoginResponse loginResponse = new LoginResponse();
                try {
                    String host = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.signInPath);
                    String jsonString = ApiClient.doPost(host,query , true, context);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String code = jsonObject.optString(ConfigReader.getInstance().getCode());
                    String msg = jsonObject.optString(ConfigReader.getInstance().getMessage());
                    if (msg != null && msg.length() > 0) {
                        // The status is filled in regardless of the code, so failures still carry
                        // the server's message.
                        loginResponse.status = msg;
                    }
                    if (code != null && code.equalsIgnoreCase("1")) {
                        // optJSONObject returns null when the data key is absent or holds a
                        // non-object, and parseUser receives that null.
                        JSONObject dataJson = jsonObject.optJSONObject(ConfigReader.getInstance().getData());
                        loginResponse.parseUser(dataJson, "sdk_platform");
                        // Set only after parseUser returns, so an exception while parsing the user
                        // counts as failure.
                        loginResponse.isSuccess = true;
                    }
                    Logger.error("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    loginResponse.isSuccess = false;
                }
                if (listener != null) {
                    // The listener runs on the worker thread and receives userModel as parseUser
                    // left it.
                    listener.login(loginResponse.isSuccess, loginResponse.status, loginResponse.userModel);
                }
            }
        });
        thread.start();
    }
}
