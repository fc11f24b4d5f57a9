/*
 * Loads the SDK's remote configuration on a background thread and copies it into the shared
 * GameConfig held by SdkState. attach stores the Activity and then starts fetchConfig; the
 * Activity is needed for the stored user, for UI-thread posts and for retries, so attach must come
 * first. A response with code "1" and a data object fills the config fields, initialises TapDB and
 * GoogleIapManager on the UI thread, runs a pending LoginManager2 init and sets isConfigLoaded.
 * Any exception schedules another fetch five seconds later through retryConfig, with no limit on
 * attempts.
 */
package com.dg.sdk.net.request;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;

import com.dg.sdk.iap2.GoogleIapManager;
import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.model.AuxInfo;
import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.model.GameConfig;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.ParseUtil;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;
import com.tds.tapdb.sdk.TapDB;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigRequest {
    /**
     * Set by attach before the first fetch; every background run and every retry reads it, so
     * fetchConfig needs it set.
     */
    private Activity activity;
    private void retryConfig() {
        // Creates the Handler on the UI thread so it binds to the main Looper, then re-runs
        // fetchConfig after 5000 ms; each run that throws calls this again, so retries repeat
        // every five seconds until a fetch completes without an exception.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(() -> fetchConfig(), 5000L);
            }
        });
    }
    //从后台获取配置信息
    public void fetchConfig() {
        // Network and parsing run off the UI thread; anything that touches views or SDK setup is
        // posted back with runOnUiThread.
        new Thread() {
            public void run() {
                HashMap params = new HashMap();
                final String paramStr = ApiClient.buildQuery(params);
                String jsonString = null;
                try {
                    // The path is serviceConfigPath; the base URL also depends on SdkState.isDebug.
                    String url = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.serviceConfigPath);
                    jsonString = ApiClient.get(url, paramStr);
                    JSONObject json = new JSONObject(jsonString);
                    // optString yields an empty string for a missing key, so a response without a
                    // code falls to the else branch and is logged, not retried.
                    String code = json.optString(ConfigReader.getInstance().getCode());
                    if (code != null && code.equalsIgnoreCase("1")) {
                        GameConfig gameConfig = SdkState.getInstance().config;
                        JSONObject data = json.optJSONObject(ConfigReader.getInstance().getData());
                        // Success without a data object ends the run quietly: no fields change,
                        // nothing is logged and no retry is scheduled.
                        if(data == null){
                            return;
                        }
                        //外部调试模式，只允许开关为true，不允许开关为false。
                        if (!gameConfig.isDebug) {
                            gameConfig.isDebug = data.optBoolean(ConfigReader.getInstance().getDebug());
                            if (!gameConfig.isDebug) {
                                //如果有testUsers，则不是true，如果有testUsers、切当前用户id命中了，则true
                                DGSDKUserModel m = PrefsStore.loadUser(activity);
                                // isTestUser checks the uid against testUsers as they stood
                                // before this run, because the testUsers list is loaded further
                                // down in the same pass; a hit turns on logging and sets
                                // isLogEnabled, which also decides TapDB.enableLog below.
                                if (m != null && m.uid != null && gameConfig.isTestUser(m.uid)) {
                                    Logger.init(true, "ELSDK");
                                    SdkState.getInstance().isLogEnabled = true;
                                }
                            }
                        }
                        // Plain optString fields are overwritten on every successful fetch; an
                        // absent key stores an empty string rather than keeping the old value.
                        gameConfig.facebookId = data.optString(ConfigReader.getInstance().getFacebookId());
                        JSONObject facebook = data.optJSONObject(ConfigReader.getInstance().getFacebook());
                        if(facebook != null) {
                            gameConfig.fansPage = facebook.optString(ConfigReader.getInstance().getFansPage());
                            gameConfig.inviteButtonUrl = facebook.optString(ConfigReader.getInstance().getInviteButtonUrl());
                            gameConfig.appLinkUrl = facebook.optString(ConfigReader.getInstance().getAppLinkUrl());
                            gameConfig.previewImageUrl = facebook.optString(ConfigReader.getInstance().getPreviewImageUrl());
                        }

                        JSONObject view = data.optJSONObject(ConfigReader.getInstance().getView());
                        if(view != null) {
                            // The margin array is read by position as left, top, right, bottom,
                            // each through parseIntOrDefault with 0 as the fallback, also for a
                            // view without the array.
                            JSONArray margin = view.optJSONArray(ConfigReader.getInstance().getMargin());
                            if (margin == null) margin = new JSONArray();
                            int left = ParseUtil.parseIntOrDefault(margin.optString(0), 0);
                            int top = ParseUtil.parseIntOrDefault(margin.optString(1), 0);
                            int right = ParseUtil.parseIntOrDefault(margin.optString(2), 0);
                            int bottom = ParseUtil.parseIntOrDefault(margin.optString(3), 0);
                            gameConfig.viewMargin = new Rect(left, top, right, bottom);
                        }
                        gameConfig.hidePayPage = data.optBoolean("hidePayPage");
                        gameConfig.language = data.optString("language");
                        gameConfig.publisher = data.optString(ConfigReader.getInstance().getPublisher());
                        gameConfig.copyrightIssue = data.optInt(ConfigReader.getInstance().getCopyrightIssue());

                        JSONArray  testUsers = data.optJSONArray("testUsers");
                        // Each list is replaced only when its array is present; a missing key
                        // leaves the previous contents in place.
                        if(testUsers != null) {
                            gameConfig.testUsers.clear();
                            for (int i = 0; i < testUsers.length(); i++) {
                                gameConfig.testUsers.add(testUsers.optString(i));
                            }
                        }

                        JSONArray  loginList = data.optJSONArray(ConfigReader.getInstance().getLoginList());
                        if(loginList != null) {
                            gameConfig.loginList.clear();
                            for (int i = 0; i < loginList.length(); i++) {
                                gameConfig.loginList.add(loginList.getString(i));
                            }
                        }

                        JSONArray productIdSet = data.optJSONArray(ConfigReader.getInstance().getProductIdSet());
                        if(productIdSet != null) {
                            gameConfig.productIds.clear();
                            for (int i = 0; i < productIdSet.length(); i++) {
                                gameConfig.productIds.add(productIdSet.optString(i));
                            }
                        }

                        JSONObject tyrantdb = data.optJSONObject(ConfigReader.getInstance().getTyrantdb());
                        if(tyrantdb != null) {
                            gameConfig.tapDbAppId = tyrantdb.optString(ConfigReader.getInstance().getAppId());
                            gameConfig.tapDbChannel = tyrantdb.optString(ConfigReader.getInstance().getChannel());
                            gameConfig.tapDbDebug= tyrantdb.optBoolean("tapdbDebug");
                            if(gameConfig.tapDbAppId.length() > 0 && gameConfig.tapDbChannel.length() > 0) {
                                // TapDB is initialised on the UI thread with tapDbAppId and
                                // tapDbChannel from this block and the SDK versionName; its logging
                                // follows isLogEnabled, set above for a matching test user.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TapDB.init(activity, gameConfig.tapDbAppId, gameConfig.tapDbChannel, SdkState.getInstance().versionName);
                                        //调试时开
                                        TapDB.enableLog(SdkState.getInstance().isLogEnabled);
                                    }
                                });
                            }else{
                                Logger.error("ELSDK = ", "tapDBAppId为空，没有传，找平台看下");
                            }
                        }

                        // Google billing is initialised on every successful fetch, whether or not
                        // the optional blocks above were present.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GoogleIapManager.getInstance().init(activity);
                            }
                        });

                        gameConfig.googleServerClientId = data.optString(ConfigReader.getInstance().getGoogleServerClientId());
                        gameConfig.lineChannelId = data.optString(ConfigReader.getInstance().getLineChannelId());
                        gameConfig.payCloseType = data.optInt(ConfigReader.getInstance().getPayCloseType());

                        JSONObject share = data.optJSONObject(ConfigReader.getInstance().getShare());
                        if(share != null) {
                            gameConfig.shareLink = share.optString(ConfigReader.getInstance().getLink());
                        }


                        JSONObject fortumo = data.optJSONObject("fortumo");
                        if(fortumo != null) {
                            gameConfig.fortumoServerId = fortumo.optString(ConfigReader.getInstance().getServerId());
                            gameConfig.fortumoInAppSecret = fortumo.optString("inAppSecret");
                        }


                        JSONObject upay = data.optJSONObject("upay");
                        if(upay != null) {
                            gameConfig.upayAppKey = upay.optString("appKey");
                            gameConfig.upaySecret = upay.optString("secret");
                            gameConfig.upayChannelKey = upay.optString("channelKey");
                            gameConfig.upayBuildDate = upay.optString("buildDate");
                        }
                        gameConfig.bulletinUrl = data.optString(ConfigReader.getInstance().getBulletinUrl());
                        gameConfig.privacyPolicyUrl = data.optString(ConfigReader.getInstance().getPrivacyUrl());
                        //轮询间隔（分钟）
                        String strTime = data.optString(ConfigReader.getInstance().getUpdateCustomerTime());
                        if(strTime != null&& strTime.length() > 0){
                            // Stored in updateCustomerTime, which ConfigPoller multiplies by 60000
                            // to get its poll delay in ms; a non-numeric value keeps the earlier
                            // interval.
                            gameConfig.updateCustomerTime = ParseUtil.parseIntOrDefault(strTime, gameConfig.updateCustomerTime);
                        }
                        // True only for the exact integer 1; a missing key gives 0 and so false.
                        gameConfig.floatDisabled = (data.optInt(ConfigReader.getInstance().getHideFloatBtn()) == 1);


                        JSONObject menuView = data.optJSONObject(ConfigReader.getInstance().getMenuView());
                        if(menuView != null) {
                            gameConfig.menuX = menuView.optInt("x");
                            gameConfig.menuY = menuView.optInt("y");
                        }

                        JSONObject payAssistant = data.optJSONObject("payAssistant");
                        if(payAssistant != null) {
                            gameConfig.walletPluginSwitch = payAssistant.optString("status");
                            gameConfig.pluginDownloadUrl = payAssistant.optString("url");
                            gameConfig.pluginPackageName = payAssistant.optString("packageName");
                            gameConfig.pluginVersion = payAssistant.optString("ver");

                            // productList is read from data, not from payAssistant, but only when
                            // a payAssistant block exists; items are appended to productList without
                            // clearing, so each successful fetch adds them again.
                            JSONArray productList = data.optJSONArray("productList");
                            if( productList != null) {
                                for (int i = 0; i < productList.length(); i++) {
                                    JSONObject item = productList.optJSONObject(i);
                                    AuxInfo assistantItem = new AuxInfo();
                                    assistantItem.setProductId(item.optString("product_id"));
                                    assistantItem.setPrice(item.optString("price"));
                                    gameConfig.productList.add(assistantItem);
                                }
                            }
                        }

                        // Marks the config as loaded for login; if isLoginPending was set before
                        // the config arrived, LoginManager2 is initialised on the UI thread and the
                        // flag is cleared so that init runs once.
                        gameConfig.loaded = true;
                        if(SdkState.getInstance().isLoginPending){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginManager2.getInstance().init();
                                }
                            });
                            SdkState.getInstance().isLoginPending = false;
                        }
                        // Set on each successful load, not only the first.
                        SdkState.getInstance().isConfigLoaded = true;
                    }else{
                        Logger.error("SeaHttpConfigRequest","config请求到了错误信息了");
                    }
                    // Logs the raw response on both the success and the error-code paths.
                    Logger.error("jsonString = ", jsonString);
                }catch(Exception e) {
                    //异常,重试。
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    // Network and JSON failures end here; the retry runs five
                    // seconds later through the UI thread's Handler.
                    retryConfig();
                }
            }
        }.start();
    }

    /**
     * Must be called before any fetch: it stores the Activity used by the background thread and by
     * retries, then starts the first load.
     */
    public void attach(Activity activity) {
        this.activity = activity;
        fetchConfig();
    }
}
