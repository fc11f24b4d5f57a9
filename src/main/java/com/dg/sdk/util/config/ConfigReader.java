/*
 * Lazily created singleton holding a JSON object parsed from an asset file, with one getter per
 * key. load must run before the values mean anything: every getter goes through getValue, which
 * returns the key string itself whenever the object is missing or lacks that key. Some keys are
 * plain names and some are path-like strings, and both are looked up the same way.
 */
package com.dg.sdk.util.config;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigReader {
    private static volatile ConfigReader instance;
    /**
     * Null until a load parses successfully; a later successful load replaces it wholesale.
     */
    private JSONObject config;

    /**
     * Double-checked creation: the unsynchronized test skips locking once the instance exists, and
     * the inner test keeps two racing threads from each building one.
     */
    public static ConfigReader getInstance(){
        if(instance == null){
            synchronized (ConfigReader.class){
                if(instance == null){
                    instance = new ConfigReader();
                }
            }
        }
        return instance;
    }

    public String getMenu() {
        return getValue("menu");
    }

    public String getMenuView() {
        return getValue("menuView");
    }

    public String getMessage() {
        return getValue("message");
    }

    public String getPackageName() {
        return getValue("packageName");
    }

    public String getPayCloseType() {
        return getValue("payCloseType");
    }

    public String getPreviewImageUrl() {
        return getValue("previewImageUrl");
    }

    public String getPrivacyUrl() {
        return getValue("privacyUrl");
    }

    public String getProductId() {
        return getValue("productId");
    }

    public String getProductIdSet() {
        return getValue("productIdSet");
    }

    public String getPublisher() {
        return getValue("publisher");
    }

    public String getQuantity() {
        return getValue("quantity");
    }

    public String getSdkVr() {
        return getValue("sdkVr");
    }

    /**
     * These path-like keys resolve to whatever the loaded config maps them to; otherwise the path
     * itself comes back, so getPayUrl() yields "/sdk/pay.html" before load.
     */
    public String getPayUrl() {
        return getValue("/sdk/pay.html");
    }

    public String getServiceConfigUrl() {
        return getValue("/sdk/service-config.api");
    }

    public String getServiceCustomerLastTimeUrl() {
        return getValue("/sdk/service-customerLastTime.api");
    }

    public String getServiceInitUrl() {
        return getValue("/sdk/service-init.api");
    }

    public String getServiceUpdatesUrl() {
        return getValue("/sdk/service-updates.api");
    }

    public String getFacebookLoginUrl() {
        return getValue("/sdk/sign-FBLoginApi.api");
    }

    public String getForgetSendEmailUrl() {
        return getValue("/sdk/sign-forgetSendEmailApi.api");
    }

    public String getSignInUrl() {
        return getValue("/sdk/sign-inApi.api");
    }

    public String getStatsUrl() {
        return getValue("/sdk/stats.api");
    }

    public String getServerId() {
        return getValue("serverId");
    }

    public String getShare() {
        return getValue("share");
    }

    public String getShow() {
        return getValue("show");
    }

    public String getStatus() {
        return getValue("status");
    }

    public String getTime() {
        return getValue("time");
    }

    public String getAppId() {
        return getValue("appId");
    }

    /**
     * optString also turns non-string JSON values into text, so a stored number 40 comes back as
     * "40"; callers cannot tell a missing key from one whose stored value equals the key name.
     */
    public String getValue(String key) {
        if (config != null) {
            return config.optString(key, key);
        } else {
            return key;
        }
    }

    /**
     * Lines are joined without newline separators, which is enough for JSON, where line breaks
     * only separate tokens.
     */
    public void load(Context context, String name) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        // Reads the named file from the APK assets as UTF-8 and closes it; if opening or reading
        // fails, the error is printed and whatever text was read so far still goes to the parser.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(name), "utf-8"))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A parse failure, including on an empty string when the asset could not be opened, prints
        // the error and leaves config unchanged, so the getters keep returning their keys.
        try {
            config = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The getters below follow the same fallback; for example getToken() returns "token" until a
     * loaded config defines that key.
     */
    public String getToken() {
        return getValue("token");
    }

    public String getAppLinkUrl() {
        return getValue("appLinkUrl");
    }

    public String getTopupId() {
        return getValue("topupId");
    }

    public String getBulletinUrl() {
        return getValue("bulletinUrl");
    }

    public String getTyrantdb() {
        return getValue("tyrantdb");
    }

    public String getCallback() {
        return getValue("callback");
    }

    public String getUid() {
        return getValue("uid");
    }

    public String getChannel() {
        return getValue("channel");
    }

    public String getUpdateCustomerTime() {
        return getValue("updateCustomerTime");
    }

    public String getCode() {
        return getValue("code");
    }

    public String getUserId() {
        return getValue("userId");
    }

    public String getCookie() {
        return getValue("cookie");
    }

    public String getUsername() {
        return getValue("username");
    }

    public String getCopyrightIssue() {
        return getValue("copyrightIssue");
    }

    public String getView() {
        return getValue("view");
    }

    public String getData() {
        return getValue("data");
    }

    public String getDebug() {
        return getValue("debug");
    }

    public String getDeviceId() {
        return getValue("deviceId");
    }

    public String getFacebook() {
        return getValue("facebook");
    }

    public String getFacebookId() {
        return getValue("facebookId");
    }

    public String getFansPage() {
        return getValue("fansPage");
    }

    public String getGameId() {
        return getValue("gameId");
    }

    public String getGameVr() {
        return getValue("gameVr");
    }

    public String getGoogleServerClientId() {
        return getValue("googleServerClientId");
    }

    public String getInviteButtonUrl() {
        return getValue("inviteButtonUrl");
    }

    /**
     * The JSON key read here is "isHideFloatBtn", not "hideFloatBtn".
     */
    public String getHideFloatBtn() {
        return getValue("isHideFloatBtn");
    }

    public String getLang() {
        return getValue("lang");
    }

    public String getLastTms() {
        return getValue("lastTms");
    }

    public String getLineChannelId() {
        return getValue("lineChannelId");
    }

    public String getLink() {
        return getValue("link");
    }

    public String getLoginList() {
        return getValue("loginList");
    }

    public String getMargin() {
        return getValue("margin");
    }

    /**
     * Like every getter in this class, returns "market" itself when the key is absent.
     */
    public String getMarket() {
        return getValue("market");
    }
}
