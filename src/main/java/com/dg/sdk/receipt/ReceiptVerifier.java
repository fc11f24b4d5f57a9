/*
 * Sends purchase receipt parameters to the receipt endpoint and reports the server's verdict to a
 * listener. verify() turns the sorted map into a query string, posts it through
 * ApiClient.retryPost, and parses the JSON reply in the callback. The reply's status boolean and
 * the optional data object's message and topup id go to the listener's four-argument purchase,
 * together with the request's own "status" parameter.
 */
package com.dg.sdk.receipt;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptVerifier {
    private static String TAG="SeaHttpReceiptRequest";
    public void verify(TreeMap<String, String> params, DGSDKListener listener){
        String paramStr= ApiClient.buildQuery(params);
        Logger.debug(TAG,"paramStr = " + paramStr);
        String url= ApiUrls.buildUrl(SdkState.getInstance().isDebug,ApiUrls.receiptPath);
        Logger.debug(TAG,"url = " + url);
        // Read before the request and made final so the callback can pass it back unchanged as the
        // fourth argument.
        final String status=params.get("status");

        ApiClient.retryPost(url, paramStr, 0L, 10000L, new ApiClient.ResponseCallback() {

            @Override
            public void onResult(final String receipt) {
                Logger.debug(TAG, "receipt = " + receipt);
                String message = "";
                String topupId="";

                try {
                    JSONObject jsonObject = new JSONObject(receipt);
                    // getBoolean throws JSONException when the status key is missing or not a
                    // boolean; the exception is caught below, so the listener is never called. A
                    // missing data object leaves message and topupId as empty strings.
                    boolean success = jsonObject.getBoolean(ConfigReader.getInstance().getStatus());
                    JSONObject data = jsonObject.optJSONObject(ConfigReader.getInstance().getData());
                    if (data != null) {
                        message = data.optString(ConfigReader.getInstance().getMessage());
                        topupId = data.optString(ConfigReader.getInstance().getTopupId());
                    }

                    // With no listener, the reply is only logged.
                    if (listener != null) {
                        listener.purchase(success, message,topupId,status);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
