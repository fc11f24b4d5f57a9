/*
 * Posts the given parameters to the signTokenPath endpoint through ApiClient.post, which takes no
 * Context, on a background thread. A code of "1" marks success, but unlike the other login
 * requests no user data is parsed. The listener is called through the four-argument login form,
 * with a trailing true.
 */
package com.dg.sdk.login.request;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.LoginResponse;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class AutoLoginRequest {
    public void send(final HashMap<String, String> params, final DGSDKListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = ApiClient.buildQuery(params);
                LoginResponse loginResponse = new LoginResponse();
                try {
                    String host = ApiUrls.buildUrl(SdkState.getInstance().isDebug,ApiUrls.signTokenPath);
                    String jsonString = ApiClient.post(host, query);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String code = jsonObject.optString(ConfigReader.getInstance().getCode());
                    String msg = jsonObject.optString(ConfigReader.getInstance().getMessage());
                    if (msg != null && msg.length() > 0) {
                        // Stored regardless of the code, so the server's message accompanies both
                        // outcomes.
                        loginResponse.status = msg;
                    }
                    if (code != null && code.equalsIgnoreCase("1")) {
                        // Only the flag is set here, and userModel keeps the value LoginResponse
                        // gave it when constructed.
                        loginResponse.isSuccess = true;
                    }
                    Logger.error("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Covers both network errors and a reply that is not valid JSON.
                    loginResponse.isSuccess = false;
                }
                if (listener != null) {
                    // This runs on the worker thread, and the extra true argument sets this call
                    // apart from the three-argument login callbacks used elsewhere.
                    listener.login(loginResponse.isSuccess, loginResponse.status, loginResponse.userModel,true);
                }
            }
        });
        thread.start();
    }
}
