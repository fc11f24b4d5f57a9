/*
 * Starts an in-app purchase by opening a payment web page, and reports the outcome to one listener
 * supplied by the caller. purchase() stores the activity, listener, progress flag and callback
 * info on the shared instance, then startPurchase() checks the current user and selected server,
 * builds a query from keys named by ConfigReader, and opens the pay URL in a web view. A result
 * arrives either through notifyResult, called directly or from onActivityResult when the plugin
 * activity returns, or through cancelPurchase when the web view's message callback fires. Both
 * report to the listener if it is set, then clear it and reset purchasing so that another purchase
 * can start.
 */
package com.dg.sdk.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dg.sdk.DGSDKConstant;
import com.dg.sdk.DGSDKListener;
import com.dg.sdk.iap.update.AppUpdater;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.tracking.TrackerManager;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.ui.webview.jsjava.GBCharge;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.message.MessageHelper;
import com.dg.sdk.util.loading.LoadingOverlay;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class IapManager {
    /**
     * Created lazily by getInstance; every field below is shared by all purchases.
     */
    private static IapManager instance;
    private static String TAG = "IAPManager";
   /**
    * Callback info of the latest purchase; AppUpdater reads it and passes it to the plugin as
    * "extraData".
    */
   public String extraData;
    /**
     * True from the end of startPurchase until notifyResult or cancelPurchase runs; while it is
     * true, startPurchase returns at once.
     */
    public boolean purchasing;
    /**
     * Receives one result and is then set to null, so a later callback cannot notify the same
     * caller a second time.
     */
    private DGSDKListener listener;
    private boolean showProgress = true;
    private Activity activity;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized IapManager getInstance() {
        if (instance == null) {
            instance = new IapManager();
        }
        return instance;
    }

    /**
     * Returns early, without calling the listener, when a purchase is running, no user is logged
     * in or no server id is set; in these cases purchasing stays false and the listener stays set.
     * additionalParams are copied first, so the fixed keys written below replace any caller value
     * under the same key.
     */
    private void startPurchase(String productId, String callbackInfo, Map<String, String> additionalParams) {
        if(purchasing){
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (additionalParams != null) {
            params.putAll(additionalParams);
        }
        if(SdkState.getInstance().currentUser==null){
            Logger.debug("SDK","用户信息为空了");
            return;
        }
        String uid = SdkState.getInstance().currentUser.uid;
        params.put(ConfigReader.getInstance().getUid(), uid);
        if(SdkState.getInstance().serverId==null){
            // The error is always logged, but the on-screen message appears only when logging or
            // debug mode is on.
            Log.e("SDK", "serverId is null,区服id为空，请先调用选服接口;\"具体请查看文档和demo");
            if(SdkState.getInstance().isLogEnabled||SdkState.getInstance().isDebug){
                MessageHelper.show(activity, "serverId is null,区服id为空，请先调用选服接口;\"具体请查看文档和demo");
            }
            return;
        }
        params.put(ConfigReader.getInstance().getServerId(),SdkState.getInstance().serverId);
        params.put(ConfigReader.getInstance().getProductId(), productId);
        params.put(ConfigReader.getInstance().getQuantity(), "1");
        params.put(ConfigReader.getInstance().getCallback(),callbackInfo);
        String paramStr = ApiClient.buildQuery(params);
        String url = ApiUrls.buildUrl(SdkState.getInstance().isDebug,ApiUrls.payPath);
        url = ApiClient.appendQuery(url, paramStr);

        // The overlay needs the global showLoading config, this call's showProgress flag, a user
        // who is not a QL user and PrefsStore.isEnabled, all true.
        if (SdkState.getInstance().config.showLoading && showProgress) {
            //当包含QLuser时,不需要显示进度条
            if(!SdkState.getInstance().currentUser.isQLUser()&&PrefsStore.isEnabled(activity.getBaseContext())){
                LoadingOverlay.show(activity);
            }
        }
        // Whatever result the web view passes to message(), the purchase is handled as cancelled,
        // so success can only be reported through notifyResult.
        WebViewManager.getInstance().showWithJsCallback(activity, url, "GBSDK", GBCharge.class, new DGSDKListener() {

            @Override
            public void message(boolean result) {
                super.message(result);
                cancelPurchase();
            }
        });
        TrackerManager.getInstance().logPurchaseClick(productId);
        // Set last, so each early return above leaves it false.
        purchasing = true;
    }

    /**
     * Reports the cancel through both purchase overloads, with status 0 on the second. It
     * dismisses the overlay only under the same two flags that allowed it to be shown.
     */
    private void cancelPurchase() {
        if(listener!=null){
            listener.purchase(false, "Cancel");
            listener.purchase(false, 0, "Cancel");
            listener=null;
        }
        if (SdkState.getInstance().config.showLoading && showProgress) {
            LoadingOverlay.dismiss();
        }

        purchasing = false;
    }


    /**
     * The host activity must forward its results here. The plugin's request code yields a result
     * read from the extras. If data is null, the first getter throws NullPointerException, which
     * is caught, and notifyResult then receives false, 0 and "fail".
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppUpdater.REQUEST_CODE_LAUNCH) {
            String message = "fail";
            int status=0;
            boolean isSuccess = false;
            try {
                message = data.getStringExtra("message");
                status= data.getIntExtra("status",0);
                isSuccess = data.getBooleanExtra("isSuccess", false);

            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyResult(isSuccess,status, message);
        } else if (requestCode == DGSDKConstant.UNKNOWN_APP_SOURCES_REQUEST_CODE) {
            //只有8.0以上才会进入，安装提示框点击了确认之后
            AppUpdater.getInstance().installer.install();
        }
    }

    /**
     * The shared listener and activity are replaced before startPurchase checks purchasing. If a
     * purchase is already running, no new one starts, but its result goes to this new listener.
     */
    public void purchase(Activity activity, String productId, String callbackInfo, Map<String, String> additionalParams, boolean showProgress, DGSDKListener listener) {
        this.showProgress = showProgress;
        this.extraData=callbackInfo;
        this.activity=activity;
        this.listener=listener;
        startPurchase(productId, callbackInfo, additionalParams);

    }

    /**
     * Logs at error level in every case and calls both purchase overloads. Unlike cancelPurchase,
     * it dismisses the overlay whenever showLoading is on, ignoring showProgress.
     */
    public void notifyResult(boolean isSuccess, int status, String message) {
       Logger.error(TAG,listener==null?"mGBsdkListener is null":listener.toString()+ "  mGBsdkListener is not null");
        Logger.error(TAG,message);
        Logger.error(TAG,status+"");

        if(listener!=null){
            listener.purchase(isSuccess,message);
            listener.purchase(isSuccess,status,message);
            listener=null;

        }
        if (SdkState.getInstance().config.showLoading) {
            LoadingOverlay.dismiss();
        }
        purchasing = false;
    }

}
