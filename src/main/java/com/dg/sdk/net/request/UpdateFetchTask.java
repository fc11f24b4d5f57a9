/*
 * Runs the background part of the update check: it fetches update info from updateHost, saves the
 * download link on the checker and hands the prompt texts to UpdateDialogTask on the UI thread.
 */
package com.dg.sdk.net.request;

import android.app.Activity;

import com.dg.sdk.DGSDKConstant;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

class UpdateFetchTask implements Runnable {
    final UpdateChecker checker;
    final Activity activity;

    UpdateFetchTask(UpdateChecker checker, Activity activity) {
        this.checker = checker;
        this.activity = activity;
    }

    @Override
    public void run() {
        HashMap params = new HashMap();
        final String paramStr = ApiClient.buildQuery(params);
        String jsonString = null;
        try {
            String url = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.updateHost);

            jsonString = ApiClient.get(url, paramStr);
            JSONObject json = new JSONObject(jsonString);
            String code = json.optString(ConfigReader.getInstance().getCode());
            final JSONObject data = json.optJSONObject(ConfigReader.getInstance().getData());
            if (code != null && code.equalsIgnoreCase("1") && data != null) {
                data.optString("version");
                // Set before the dialog is posted so messageListener can open it when the prompt
                // reports its positive button.
                checker.downloadUrl = data.optString("download");
                final String force = data.optString("force");
                // A missing text object makes the next line throw; the catch then reports
                // NoUpdate.
                final JSONObject text = data.optJSONObject("text");
                final String hint = text.optString("hint");
                final String download = text.optString("download");
                final String ok = text.optString("ok");
                final String later = text.optString("later");

                activity.runOnUiThread(new UpdateDialogTask(this, force, hint, download, ok, later));
            }else{
                // A code other than "1", or missing data, reports NoUpdate, as network or parse
                // exceptions do.
                checker.notifyUpdate(DGSDKConstant.UpdateType.NoUpdate);
            }
            Logger.error("jsonString = ", jsonString);
        } catch(Exception e) {
            e.printStackTrace();
            checker.notifyUpdate(DGSDKConstant.UpdateType.NoUpdate);
        }
    }
}
