/*
 * Holds the shared constants: market names, map keys for role and server data, request codes,
 * language codes, the update outcome enum and the version string that sdkVersion logs and returns.
 */
package com.dg.sdk;

public class DGSDKConstant {
    public static final String MARKET_DEFAULT = "GooglePlay";
    public static final String MARKET_GAMEBEGIN = "Game";
    public static final String MARKET_TAPTAP = "TapTap";

    /**
     * Key names for the role and server data maps.
     */
    public static final String SERVER_ID = "serverId";
    public static final String ROLE_NAME = "roleName";
    public static final String ROLE_ID = "roleId";
    public static final String ROLE_LEVEL = "roleLevel";
    public static final String TOPUP_MONEY = "topupMoney";
    public static final String GAME_COIN = "gameCoin";

    public static final int UNKNOWN_APP_SOURCES_REQUEST_CODE = 6313;
    /**
     * onActivityResult routes results with this code to GoogleIapManager.
     */
    public static final int GOOGLE_IAP_REQUEST_CODE = 18;


    public static final String DG_LANGUAGE_CN = "zh-cn"; // zh-cn
    public static final String DG_LANGUAGE_HK = "zh-hk"; // zh-hk
    public static final String DG_LANGUAGE_VI = "vi"; // vi
    public static final String DG_LANGUAGE_KO = "ko"; // ko
    public static final String DG_LANGUAGE_JA = "ja"; // ja
    public static final String DG_LANGUAGE_EN = "en"; // en
    public static final String DG_LANG_DEFAULT = "default"; // default

    public static final String DG_LANGUAGE_FR = "fr"; // 法语
    public static final String DG_LANGUAGE_DE = "de"; // 德语
    public static final String DG_LANGUAGE_ID = "id"; // 印尼语
    public static final String DG_LANGUAGE_TH = "th"; // 泰国

    /**
     * Outcomes delivered to DGSDKListener.update.
     */
    public enum UpdateType {
        NoUpdate,
        NormalUpdate,
        ForceUpdate,
    }

    public static final String SDKVersion = "8.0.1.8";
}
