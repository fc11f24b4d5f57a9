/*
 * Sends a one-off report as a GET to reportHost on a new thread, with the caller's params encoded
 * by ApiClient.buildQuery. The response is only logged and failures are printed, with no retry or
 * callback.
 */
package com.dg.sdk.net.request;

import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

public class ReportRequest {

    public void send(HashMap<String, String> params) {
        new Thread() {
            public void run() {
                String jsonString = null;
                final String paramStr = ApiClient.buildQuery(params);
                try {
                    String url = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.reportHost);

                    jsonString = ApiClient.get(url, paramStr);
                    Logger.error("jsonString = ", jsonString);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
