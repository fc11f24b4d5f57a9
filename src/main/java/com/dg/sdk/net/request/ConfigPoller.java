/*
 * Polls the feedback host on a repeating timer and flags new feedback for the floating panel.
 * start saves the Activity and query params, creates a Handler on the UI thread on first use and
 * schedules pollTask; later calls fetch once without adding another timer. Each poll stores the
 * returned value in SdkState.lastFeedbackTime and compares it with a locally saved value through
 * checkFeedbackTime.
 */
package com.dg.sdk.net.request;

import android.app.Activity;
import android.os.Handler;

import com.dg.sdk.floating.FloatController;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class ConfigPoller {
    private Handler handler;
    private Activity activity;
    private HashMap params;
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            fetchFeedbackTime();

            // The interval comes from the minutes value ConfigRequest stores in
            // config.updateCustomerTime, e.g. 5 gives 5 * 60 * 1000 = 300000 ms; below 59000 ms,
            // including 0 when no config has loaded, polling stops after this fetch.
            long pollDuration = SdkState.getInstance().config.updateCustomerTime * 60 * 1000;
            if (pollDuration < 59000)
                return;

            handler.sendEmptyMessage(1);
            // Reposts itself, so one chain of polls runs per Handler.
            handler.postDelayed(this, pollDuration);
        }
    };

    private void schedulePoll() {
        handler.postDelayed(pollTask, 10);
    }

    //服务器返回的值比本地保存的新时，刷新面板
    private void checkFeedbackTime(final Activity activity, String newTime) {
        if(activity == null){
            return;
        }
        String savedTime = PrefsStore.loadFeedbackTime(activity);
        // A new value counts only when it isn't "0" and sorts after the saved one in
        // case-insensitive string order, e.g. saved "1700", new "1705"; then the panel is
        // refreshed on the UI thread, otherwise the flag is cleared.
        if(newTime != null && newTime.compareToIgnoreCase("0") !=0 &&newTime.compareToIgnoreCase(savedTime) > 0) {
            SdkState.getInstance().hasNewFeedback = true;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatController.getInstance().refreshPanel();
                }
            });
        }else{
            SdkState.getInstance().hasNewFeedback = false;
        }
    }

    private void fetchFeedbackTime() {
        new Thread() {
            public void run() {
                final String paramStr = ApiClient.buildQuery(params);
                String jsonString = null;
                try {
                    String url = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.feedbackHost);
                    jsonString = ApiClient.get(url, paramStr);
                    JSONObject json = new JSONObject(jsonString);
                    String code = json.optString(ConfigReader.getInstance().getCode());
                    JSONObject data = json.optJSONObject(ConfigReader.getInstance().getData());
                    // Only a code "1" response with a data object updates lastFeedbackTime;
                    // failures are printed and wait for the next scheduled poll.
                    if (code != null && code.equalsIgnoreCase("1")&& data != null) {
                        String lastTms = data.optString(ConfigReader.getInstance().getLastTms());
                        SdkState.getInstance().lastFeedbackTime = lastTms;
                        checkFeedbackTime(activity, lastTms);
                    }
                    Logger.error("jsonString = ", jsonString);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void start(final Activity activity, HashMap<String, String> params) {
        this.params = params;
        this.activity = activity;
        // The Handler is made on the UI thread so postDelayed runs pollTask there; its first run
        // comes 10 ms later.
        if (handler == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler = new Handler();
                    schedulePoll();
                }
            });
        } else {
            fetchFeedbackTime();
        }
    }
}
