/*
 * Posts the logout parameters to the enterPath endpoint through ApiClient.post, which takes no
 * Context. It logs success when the reply's code is "1" and then schedules a LogoutCallback on the
 * UI thread. The server's answer never changes what the listener receives; errors are only
 * printed. The context must be an Activity, because it is cast to reach runOnUiThread after the
 * try block.
 */
package com.dg.sdk.login.request;

import android.app.Activity;
import android.content.Context;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

class LogoutTask implements Runnable {
    final HashMap params;
    final Context context;
    /**
     * Package-visible so LogoutCallback can reach the listener through this task.
     */
    final DGSDKListener listener;

    LogoutTask(LogoutRequest logoutRequest, HashMap params, Context context, DGSDKListener listener) {
        this.params = params;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        String query = ApiClient.buildQuery(this.params);
        try {
            String jsonString = ApiClient.post(ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.enterPath), query);
            JSONObject jsonObject = new JSONObject(jsonString);
            // optString gives an empty string for a missing key, so only an explicit "1", compared
            // case-insensitively, logs success.
            String code = jsonObject.optString(ConfigReader.getInstance().getCode());
            if (code != null) {
                if (code.equalsIgnoreCase("1")) {
                    Logger.error("SeaHttpLogoutRequest", "Logout success");
                }
            }
            Logger.error("jsonString = ", jsonString);
        } catch (Exception e) {
            // A failed request is only printed and does not stop the callback from being
            // scheduled.
            e.printStackTrace();
        }
        // the listener is notified on the UI thread whether or not the request succeeded
        ((Activity) this.context).runOnUiThread(new LogoutCallback(this));
    }
}
