/*
 * Static handlers for the web page script that WebViewManager registers under the name "GBSDK".
 * afterLogout closes the page and login views on the UI thread, then logs out; psdchange stores
 * credentials. uploadImage asks for a permission, after which localImageUpload builds signed
 * upload params and opens a single-image cropping picker. The pick result arrives in
 * WebViewManager.onActivityResult, which reads uploadParamMap for the upload and clears
 * uploadCallback. A non-null uploadCallback makes any further upload request return early.
 */
package com.dg.sdk.ui.webview.jsjava;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.imageselector.api.ImageSelector;
import com.dg.sdk.util.log.Logger;
import com.dg.sdk.util.permission.PermissionHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GBFloat {

    public static final String UPLOAD_IMAGE_INFO = "info";

    /**
     * 用户切换用户会调Js的afterLogout回调给webview
     * @param webView webview
     */
    public static void afterLogout(final WebView webView) {
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closing first notifies the page's stored listeners before the login views are
                // dismissed and logout starts.
                WebViewManager.getInstance().close();
                LoginManager2.getInstance().dismissUserInfo();
                LoginManager2.getInstance().dismissLoginView();
                // Logout runs only when logoutListener is registered, with the same callback steps
                // as GBCharge.afterLogout.
                if (LoginManager2.getInstance().logoutListener!=null){
                    LoginManager2.getInstance().logout(webView.getContext(), new DGSDKListener() {
                        @Override
                        public void logout(boolean success) {
                            super.logout(success);
                            LoginManager2.getInstance().logoutListener.logout(true);
                            SdkState.getInstance().isLoggedIn=false;
                        }
                    });
                }
                return;
            }
        });
    }

    /**
     * 用户修改密码 重新定义小浮窗用户的用户名密码信息，webview的js里去设置的
     * @param webview webview
     * @param json  js传入的参数 info
     */
    public static void psdchange(WebView webview, String json) {
        // The value is masked in the log; only whether it is null shows.
        Logger.info("pssward", json == null ? "null" : "***");
        if (json!=null&&json.length()>0){
            // Stored under the current user's userName; null or empty strings are ignored.
            saveUserNamePsd(webview.getContext(),SdkState.getInstance().currentUser.userName,json);
        }
    }

    private static void saveUserNamePsd(Context context,String name,String psd){
        HashMap<String,String>map=new HashMap<String,String>();
        map.put("_name", name);
        map.put("_psd",psd);
        PrefsStore.saveCredentials(context,map,"_name","_psd");
    }

    /**
     * show游戏 游戏中的游客的登录页面
     * @param webview webview
     */
    public static void simulatedLogin(WebView webview){
        LoginManager2.getInstance().showLogoutPage(webview.getContext());
    }

    /**
     * 隐藏充值页面
     * @param webView webview
     */
    public static void setHidePayPage(WebView webView,boolean hide){
        // Same rule as GBCharge.setHidePayPage: only false is ever saved.
        if (!hide){
            PrefsStore.saveEnabledFlag(webView.getContext(), hide);
        }
    }

    /**
     * Arguments of the last uploadImage call, kept in static fields because the permission
     * callback receives only a request code.
     */
    private static WebView mWebView;
    private static String mInfo;
    private static JsCallback mJSCallback;
    /**
     * Set while an upload is pending; WebViewManager clears it.
     */
    public static JsCallback uploadCallback;
    /**
     * Signed params from the last localImageUpload, read by WebViewManager.uploadFile when it
     * builds the UploadTask.
     */
    public static Map<String, String> uploadParamMap;

    /**
     * web js 调的上传图片的接口
     * @param webView webview
     * @param info  上传参数
     * @param jsCallback  js回调
     */
    public static void uploadImage(WebView webView, String info, JsCallback jsCallback) {
        mWebView = webView;
        mInfo = info;
        mJSCallback=jsCallback;
        // Request code 2 ties this request to the check in mPermissionGrant.
        PermissionHelper.requestPermission((Activity) webView.getContext(),2,mPermissionGrant);
    }

    private static PermissionHelper.PermissionCallback mPermissionGrant=new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted(int requestCode) {
            // Other request codes are ignored, and the stored arguments remain until the next
            // uploadImage call.
            if (requestCode==2){
                Log.i("FortumoActivity","CODE_WRITE_EXTERNAL_STORAGE grant");
                localImageUpload(mWebView,mInfo,mJSCallback);
            }
        }
    };

    /**
     * 权限回调成功   选择图片开始上传
     * @param webView webview
     * @param info 上传参数
     * @param jsCallback js回调
     */
    private static void localImageUpload(WebView webView, String info,JsCallback jsCallback) {

        // A second request while uploadCallback is set returns without opening the picker.
        if (uploadCallback != null) return;
        uploadCallback = jsCallback;

        Map<String, String> params = new HashMap<>();
        params.put(UPLOAD_IMAGE_INFO, info);

        // Common params are added and the signature is computed over that map before "signature"
        // itself is put in, so the signature is not part of what is signed.
        uploadParamMap = ApiClient.withCommonParams(params);
        String sign = ApiClient.sign(uploadParamMap);
        uploadParamMap.put("signature", sign);

        // 指定路径 : /Pictures/TestApp
        File outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TestApp");
        if (!outDir.exists()) { // 目录不存在就新建
            outDir.mkdirs();
        }
        // 手机sd卡中的文件IMG_xxx.png 文件，特点uri是唯一的
        File outFile = new File(outDir + File.separator + "IMG_" + System.currentTimeMillis() + ".png");

        UploadConstants.imageUri = Uri.fromFile(outFile);
        // 开启选图界面
        ImageSelector.create()
                .setMultiSelect(false)
                .setCrop(true)
                .setShowCamera(false)
                .start((Activity)webView.getContext(), UploadConstants.IMAGE_REQUEST_CODE);
    }
}
