/*
 * Acts as the single entry point a game calls into: a lazily created singleton that keeps the host
 * Activity and forwards each call to the login, purchase, tracking, web view, floating button,
 * permission and locale managers. initSDK must run first. It stores the Activity that backPressed,
 * checkUpdate, the Activity-less buy overload and the permission request rely on, and it fills the
 * shared SdkState with the game key, app key and debug flag. Lifecycle, activity-result
 * and permission-result events from the host Activity are relayed so the managers can react to
 * them, and results return through DGSDKListener callbacks.
 */
package com.dg.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.dg.sdk.floating.FloatController;
import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.privacy.PrivacyPolicyDialog;
import com.dg.sdk.iap.IapManager;
import com.dg.sdk.iap2.GoogleIapManager;
import com.dg.sdk.login.FacebookLoginManager;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.net.request.ConfigRequest;
import com.dg.sdk.net.request.UpdateChecker;
import com.dg.sdk.tracking.TrackerManager;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.ui.webview.jsjava.UploadConstants;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.dialog.DownloadUtil;
import com.dg.sdk.util.locale.LocaleHelper;
import com.dg.sdk.util.log.Logger;
import com.dg.sdk.util.permission.PermissionHelper;
import com.el.sdk.R;

import java.util.HashMap;
import java.util.Map;

public class DGSDK {
    /**
     * Built on the first getInstance call and kept afterwards, so every method below works on this
     * one object and its stored Activity.
     */
    private static DGSDK mInstance;


    public static DGSDK getInstance() {
        if (mInstance == null) {
            mInstance = new DGSDK();
        }
        return mInstance;
    }

    /**
     * Set by initSDK or by the deprecated setLanguage(Activity, String), and null until one of
     * them runs; checkUpdate and buy without an Activity use it without checking.
     */
    private Activity mContext;

    /**
     * Shared callback passed to every PermissionHelper call; it only logs when the granted request
     * code is 103 and ignores all other codes.
     */
    private static PermissionHelper.PermissionCallback mPermissionGrant = new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted(int requestCode) {
            // payment permission request
            if (requestCode == 103) {
                Log.i("FortumoActivity", "CODE_PAY_PERMISSION grant");
            }
        }
    };

    /**
     * Only constructs a PrivacyPolicyDialog from the activity, sdkInit flag and callback; filePath
     * is not used.
     */
    public static void privacyPolicy(final Activity activity, boolean sdkInit, String filePath, final DGSDKListener callback) {
        new PrivacyPolicyDialog(activity, sdkInit, callback);
    }

    /**
     * Initializes first so that setLanguage(String) finds mContext set; if initialization returns
     * early, mContext can still be null and setLanguage then only logs an error.
     */
    public void initSDK(Activity activity, String gameKey, String appKey, String language, boolean isDebug) {
        initSDK(activity, gameKey, appKey, isDebug);
        setLanguage(language);
    }

    public void initSDK(Activity activity, String gameKey, String appKey, boolean isDebug) {
        initSDK(activity, gameKey, appKey, isDebug, null);
    }

    public void initSDK(Activity activity, String gameKey, String appKey, boolean isDebug, DGSDKListener listener) {
        // Returns at once while SdkState reports isConfigLoaded, so nothing is stored and the
        // listener is never called in that case.
        if (SdkState.getInstance().isConfigLoaded) {
            return;
        }
        mContext = activity;
        // Reads the params.json configuration before any other initialization step.
        ConfigReader.getInstance().load(mContext, "params.json"); // 读取参数文件
        hideBottomMenu(activity);
        SdkState.getInstance().init(activity);
        SdkState.getInstance().gameKey = gameKey;
        SdkState.getInstance().appKey = appKey;
        SdkState.getInstance().isDebug = isDebug;

        // Logging is switched on only when isDebug is true; otherwise Logger.init is not
        // called here.
        if (isDebug) {
            Logger.init(isDebug, "DGSDK");
        }

        // The config request and tracker start only after SdkState already holds the game key,
        // app key and flag.
        new ConfigRequest().attach(activity);
        TrackerManager.getInstance().init(activity);
        sdkVersion();
        // The optional listener gets message(true) after every step has run.
        if (listener != null) {
            listener.message(true);
        }

    }


    // Hide bottom navi bar
    protected void hideBottomMenu(Activity activity) {
        // API 12 to 18 take this branch, while API 11 and below match neither branch and the
        // window is left unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = activity.getWindow().getDecorView();
            if (v == null) {
                return;
            }
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // for new api versions
            View decorView = activity.getWindow().getDecorView();
            if (decorView == null) {
                return;
            }
            // With the sticky immersive flag, a swipe shows the navigation bar only briefly before
            // it hides again.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Only checks that initialization happened and logs an error if not; newConfig is not applied.
     */
    public void configurationChanged(Configuration newConfig) {
        if (mContext == null) {
            Logger.error("Sample SDK语言", "Sample SDK语言设置需要在SDK初始化之后");
        }
    }

    public String sdkVersion() {
        String sdkVersion = DGSDKConstant.SDKVersion;
        Log.i("SDK Version=", sdkVersion);
        return sdkVersion;
    }

    public void setUpdateLister(DGSDKListener update) {
        // The listener goes into a static field of UpdateChecker, so it is shared by every checker
        // instance rather than tied to one request.
        UpdateChecker.globalListener = update;
    }

    public void checkUpdate() {

        updateRequest();

    }

    private void updateRequest() {
        // A new checker is created on each call and given mContext, which is null before initSDK.
        UpdateChecker updateChecker = new UpdateChecker();
        updateChecker.checkUpdate(mContext);
    }

    public void backPressed(final DGSDKListener callback) {
        // Does nothing until SdkState marks the context ready, because the dialog strings below
        // are read from mContext's resources.
        if (!SdkState.getInstance().isContextReady) {
            return;
        }
        String msg = mContext.getString(R.string.gb_exit_game);
        String cancel = mContext.getString(R.string.gb_exit_NO);
        String ok = mContext.getString(R.string.gb_exit_OK);

        // Passes an empty title, the exit-OK text as positive and the exit-NO text as negative.
        backPressed("", msg, ok, cancel, callback);
    }

    public void backPressed(String title, String content, String positive, String negative, final DGSDKListener callback) {
        if (!SdkState.getInstance().isContextReady) {
            return;
        }
        // An open web view takes priority: the back press only closes it and no exit dialog is
        // shown.
        if (WebViewManager.getInstance().isShowing) {
            WebViewManager.getInstance().close();
            return;
        }
        // showConfirmDialog takes negative before positive, the reverse of this method's parameter
        // order.
        DownloadUtil.showConfirmDialog(mContext, title, content, negative, positive, new DGSDKListener() {
            @Override
            public void message(int result) {
                super.message(result);
                Logger.error("backPressed", result + "");
                // Only a result equal to AlertDialog.BUTTON_NEGATIVE (-2) exits: the caller gets
                // message(true), then the Activity finishes and System.exit(0) ends the process.
                // Any other result leaves the game running and never calls the caller's callback.
                if (result == AlertDialog.BUTTON_NEGATIVE) {
                    if (callback != null) {
                        callback.message(true);
                    }
                    mContext.finish();
                    System.exit(0);
                }
            }
        });
    }

    public void showWebView(final Activity activity, String url) {
        WebViewManager.getInstance().show(activity, url);
    }

    public boolean isLogined() {
        // Returns SdkState.isLoggedIn directly; no other login state is consulted.
        return SdkState.getInstance().isLoggedIn;
    }

    public void login(Context activity, DGSDKListener callback) {
        // Defaults lockScreen to false.
        login(activity, false, callback);
    }

    public void login(Context activity, boolean lockScreen, DGSDKListener callback) {
        LoginManager2.getInstance().login(activity, lockScreen, callback);
    }

    public void bulletin(Context activity) {
        LoginManager2.getInstance().openBulletin(activity);
    }

    public void feedback(Context activity) {
        LoginManager2.getInstance().openFeedback(activity);
    }

    public void logout(Context activity, DGSDKListener callback) {
        // With a callback the logout is reported to it; without one, logoutByGame reports it to the
        // logout listener as a logout asked for by the game.
        LoginManager2.getInstance().logout(activity, callback);
    }

    public void logout(Context activity) {
        LoginManager2.getInstance().logoutByGame(activity);
    }

    public void setLogoutLister(DGSDKListener logout) {
        LoginManager2.getInstance().setLogoutListener(logout);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook login and IapManager see every result, while the web view and GoogleIapManager
        // only get results carrying their own request code, for example 18 for Google billing.
        FacebookLoginManager.getInstance().handleActivityResult(requestCode, resultCode, data);

        if (requestCode == UploadConstants.IMAGE_REQUEST_CODE) {
            WebViewManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == DGSDKConstant.GOOGLE_IAP_REQUEST_CODE) {
            GoogleIapManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        IapManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void personal(Context activity) { // 个人中心
        LoginManager2.getInstance().openUserCenter(activity);
    }

    public void userInfo(Context activity, View floatView) {
        LoginManager2.getInstance().show(activity, floatView);
    }

    public void userInfo(Context activity) {
        LoginManager2.getInstance().showLogoutPage(activity);
    }

    public void userInfo(Context activity, DGSDKListener userInfo) {
        LoginManager2.getInstance().showWithListener(activity, userInfo);
    }

    public void buy(Activity activity, String productId, String callbackInfo, DGSDKListener callback) {
        // Every buy overload ends in the six-argument form; the shorter ones pass null extra
        // values and showProgress true.
        buy(activity, productId, callbackInfo, null, true, callback);
    }

    public void buy(Activity activity, String productId, String callbackInfo, boolean showProgress, DGSDKListener callback) {
        buy(activity, productId, callbackInfo, null, showProgress, callback);
    }

    public void buy(Activity activity, String productId, String callbackInfo, Map<String, String> extraValues, boolean showProgress, DGSDKListener callback) {
        IapManager.getInstance().purchase(activity, productId, callbackInfo, extraValues, showProgress, callback);
    }

    public void buy(String productId, String callbackInfo, DGSDKListener callback) {
        // Uses the Activity saved by initSDK instead of a passed one.
        buy(mContext, productId, callbackInfo, null, true, callback);
    }

    public void level(String levelName) {
        TrackerManager.getInstance().logLevel(levelName);
    }

    public void track(String eventName) {
        TrackerManager.getInstance().logEventFlag(eventName, true);
    }

    public void track(String eventName, String value) {
        TrackerManager.getInstance().logEventByName(eventName, value, true);
    }

    public void track(String eventName, HashMap<String, String> params) {
        TrackerManager.getInstance().logEventWithMapSimple(eventName, params, true);
    }

    public void roleInfo(HashMap<String, String> params) {
        TrackerManager.getInstance().setRoleInfo(params);
        // Besides recording role info for tracking, each call also asks GoogleIapManager to query
        // pending purchases.
        GoogleIapManager.getInstance().queryPendingPurchases();
    }

    public void serverInfo(HashMap<String, String> params) {
        // Has the same effect as roleInfo, including the pending-purchase query.
        roleInfo(params);
    }

    public void setMarket(String platform) {
        SdkState.getInstance().setPlatform(platform);
    }

    @Deprecated
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // track
        TrackerManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Uses the stored mContext, whereas the overload below takes the Activity explicitly; both
        // notify the tracker before PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(mContext, requestCode, permissions, grantResults, mPermissionGrant);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        TrackerManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults, mPermissionGrant);
    }

    public void setSDKPermission(String[] permissions) {
        setSDKPermission(permissions, null);
    }

    public void setSDKPermission(String[] permissions, final DGSDKListener listener) {
        // Both fields are written even when mContext is null, but the permission request itself is
        // made only after initialization.
        SdkState.getInstance().isSandbox = true;
        SdkState.getInstance().permissions = permissions;
        if (mContext != null) {
            PermissionHelper.requestPermissionsWithListener(mContext, permissions, mPermissionGrant, listener);
        }
    }

    public void changeLanuage(String type) {
        // Only saves the language code; unlike setLanguage, it touches neither mContext nor
        // SdkState.
        LocaleHelper.saveLanguage(type);
    }

    public Context languageNewContent(Context context, String lang) {
        // Returns the context LocaleHelper builds for lang, and the caller has to use that
        // returned context.
        return LocaleHelper.setLocale(context, lang);
    }

    @Deprecated
    public void setLanguage(Activity activity, String type) {
        // Adopts the activity only when no context is stored yet, so it never replaces the one set
        // by initSDK.
        if (mContext == null) {
            mContext = activity;
        }
        LocaleHelper.saveLanguage(type);
        // The language code is also written to SdkState.language.
        SdkState.getInstance().language = type;
    }

    @Deprecated
    public void setLanguage(String type) {
        // Unlike the Activity overload, this one refuses to run before initialization and only
        // logs an error.
        if (mContext == null) {
            Logger.error("Sample SDK语言", "Sample SDK语言设置需要在SDK初始化之后");
            return;
        }
        LocaleHelper.saveLanguage(type);
        SdkState.getInstance().language = type;
    }

    public void floatingButton(int x, int y) {
        // Coordinates go straight to FloatController, with no bounds check here.
        FloatController.getInstance().setPosition(x, y);
    }

    public void hideFloatingButton() {
        FloatController.getInstance().hide();
    }

    public void startLoading() {
        TrackerManager.getInstance().logStartLoading();
    }

    public void endLoading() {
        TrackerManager.getInstance().logEndLoading();
    }

    public void startUpdate() {
        TrackerManager.getInstance().logStartUpdate();
    }

    public void endUpdate() {
        TrackerManager.getInstance().logEndUpdate();
    }

    public void startResDownload() {
        TrackerManager.getInstance().logStartResDownload();
    }

    public void endResDownload() {
        TrackerManager.getInstance().logEndResDownload();
    }

    public void startGuide() {
        TrackerManager.getInstance().logStartGuide();
    }

    public void endGuide() {
        TrackerManager.getInstance().logEndGuide();
    }

    public void scene(String world) {
        TrackerManager.getInstance().logScenes(world);
    }

    public void onStart(Activity activity) {
        TrackerManager.getInstance().logStart(activity);
    }

    public void onStop(Activity activity) {
        TrackerManager.getInstance().logStop(activity);
    }

    public void onResume(Activity activity) {
        // onResume is logged as a wakeup and onPause as a hangup.
        TrackerManager.getInstance().logWakeup(activity);
    }

    public void onPause(Activity activity) {
        TrackerManager.getInstance().logHangup(activity);
    }

    public void onDestroy(Activity activity) {
        TrackerManager.getInstance().logDestroy(activity);
        // Besides tracking, destruction also tears down the floating button.
        FloatController.getInstance().destroy();
    }


    public void log(){

        // Marks logging as enabled and starts it under the FunSDK tag, whatever flag initSDK
        // received.
        SdkState.getInstance().isLogEnabled = true;
        Logger.init(true, "FunSDK");

    }

    public void goGooglePlay(Context context) {
        String appPackageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store page for this app's own package with a generic VIEW intent;
        // startActivity throws if no app can handle it.
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
        context.startActivity(intent);
    }
}
