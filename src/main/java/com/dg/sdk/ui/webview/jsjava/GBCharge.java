/*
 * Static handlers for payment-page events, each taking the calling WebView as the first argument.
 * They report purchase outcomes to TrackerManager and IapManager, close or release the shared
 * WebViewManager page, and start account binding or logout through LoginManager2. GoogleWallet
 * goes either to a wallet plugin or to GoogleIapManager, depending on a config switch. The static
 * fields hold state such as the last topup result string.
 */
package com.dg.sdk.ui.webview.jsjava;

import android.app.Activity;
import android.webkit.WebView;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.iap.IapManager;
import com.dg.sdk.iap2.GoogleIapManager;
import com.dg.sdk.iap.update.AppUpdater;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.tracking.TrackerManager;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.log.Logger;

/**
 * 支付相关事务
 *
 */
public class GBCharge {


    private static String TAG="GBCharge";

    /**
     * 充值结果接口
     * @param webview webview
     * @param params js入口参数
     * @param code 结果码
     */
    public static void onPaySuccessIssueFail(WebView webview, String params, int code) {
        Logger.error(TAG,"onPaySuccessIssueFail = " + params);
        Logger.error(TAG,"onPaySuccessIssueFail = " + code);
        // Code 1 counts as success and is tracked as an IAP success. Codes 0 and 2 are tracked as
        // failures with an empty reason, and any other code fails without tracking. IapManager is
        // told in every case; for example, code 2 gives notifyResult(false, 2, params).
        boolean success = true;
        switch (code) {
            case 0:
                TrackerManager.getInstance().trackIAPFailed(params,"");
                success = false;
                break;
            case 1:
                TrackerManager.getInstance().trackIAPSuccess(params);
                break;
            case 2:
                TrackerManager.getInstance().trackIAPFailed(params,"");
                success = false;
                break;
            default:
                success = false;
                break;
        }
        IapManager.getInstance().notifyResult(success, code, params);
    }

    /**
     * js充值失败callback
     * @param webView webview
     */
    public static void onChargeFailed(WebView webView, String jsonString, String callback) {

    }

    /**
     * js充值成功callback
     * @param webView webview
     */
    public static void onChargeSuccess(WebView webView, String jsonString) {

    }

    /**
     * 关闭支付页面
     * @param webView webview
     */

    public static void closeWindow(final WebView webView){
        Logger.error(TAG,"关闭WebView窗口");

        // Tears down the shared page, which also notifies any listener stored by the show
        // variants.
        WebViewManager.getInstance().close();
    }

    public static void webBinding(WebView webView) {
        // The WebView's context is cast to Activity, so the page must be hosted directly in an
        // activity.
        LoginManager2.getInstance().bindActivity((Activity) webView.getContext(), null);
    }

    public static void afterLogout(WebView webView) {
        // Logout runs only when the game has registered logoutListener; when the logout callback
        // fires, that listener gets true and isLoggedIn is cleared.
        if (LoginManager2.getInstance().logoutListener != null) {
            LoginManager2.getInstance().logout((Activity) webView.getContext(), new DGSDKListener() {
                @Override
                public void logout(boolean success) {
                    super.logout(success);
                    LoginManager2.getInstance().logoutListener.logout(true);
                    SdkState.getInstance().isLoggedIn = false;
                }
            });
        }
    }

    public static void tokenExpire(WebView webView) {

    }

    public static boolean isHidePayPage(WebView webView){
        return SdkState.getInstance().config.hidePayPage;
    }

    public static void setHidePayPage(WebView webView,boolean hide){
        // Only hide == false is saved, as false; a true value is never stored here.
        if (!hide){
            PrefsStore.saveEnabledFlag(webView.getContext(), hide);
        }
    }

    public static void wxPay(final WebView webView, final String jsonString, final String callback) {
        Logger.error(TAG,"jsonString = " + jsonString);
        Logger.error(TAG,"callback = " + callback);

    }

    public static void kbzPay(final WebView webView, final String jsonString, final String callback) {

    }

    public static void GoogleWallet(final WebView webView, final String productId, final String orderId, final String script) {
        // The plugin path is taken only when walletPluginSwitch equals "on", ignoring case; null
        // or any other value goes to GoogleIapManager.purchase with the page's script.
        if (SdkState.getInstance().config.walletPluginSwitch!=null
                && SdkState.getInstance().config.walletPluginSwitch.equalsIgnoreCase("on")) {
            AppUpdater.getInstance().openPlugin((Activity) webView.getContext(),productId);
            // The purchasing flag is reset when the plugin is absent; either way the page is
            // released without notifying listeners.
            if (!AppUpdater.getInstance().isPluginInstalled()) {
                IapManager.getInstance().purchasing = false;
            }
            WebViewManager.getInstance().release();
        } else {
            GoogleIapManager.getInstance().purchase(webView, productId, orderId, script);
        }
    }

    private static WebView mWebView;
    private static String topupResult;
    private static boolean isRequestBluePay;
    private static JsCallback mJsCallback;
    private static String mJson;


    public static void pruchaseResult(WebView webView, String result) {
        // pruchaseResult and setTopupResult behave the same: both store the string in topupResult
        // and log it.
        topupResult = result;
        Logger.error(TAG, "setTopupResult = " + topupResult);
    }

    public static void setTopupResult(WebView webView, String result) {
        topupResult = result;
        Logger.error(TAG, "setTopupResult = " + topupResult);
    }

    public static void onChargeRequest(WebView webView, String channel, String bundle, String uuid, String currency, String realPrice, String productId) {
        // Request details are forwarded unchanged to TrackerManager.
        TrackerManager.getInstance().trackPurchaseRequest(channel, bundle, uuid, currency, realPrice, productId);
    }
}
