/*
 * Plain configuration record for the game: identity, server and page URLs, screen and locale
 * details, and lists of allowed login, bind and service types plus menu entries. Fields are public
 * with no setters. The lists start empty rather than null, so they can be iterated without a null
 * check.
 */
package com.dg.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;

public class GameConfig {
    public String gameId;
    public String gameName;
    public String appKey;
    public int retryCount;
    public String serverUrl;
    public String versionName;
    public String buildNumber;
    public String channelId;
    public String platformName;
    public Rect screenRect;
    public String sessionId;
    public boolean isDebug;
    public boolean hidePayPage;
    public boolean floatDisabled;
    public boolean loaded;
    public String noticeUrl;
    public String pluginPackageName;
    public String walletUrl;
    public String payUrl;
    public String pluginDownloadUrl;
    public String walletPluginSwitch;
    public String pluginVersion;
    
    public String qualifier;
    public String region;
    public String language;
    public String zone;
    public String resourceDir;
    public int screenWidth;
    public int screenHeight;
    public String bannerUrl;
    public boolean isLandscape;
    public int orientation;
    public int density;
    public String privacyPolicyUrl;
    public String iconUrl;
    public String updateSwitch;
    public String permissionGuide;
    public boolean showLoading;
    public ArrayList<String> loginTypes = new ArrayList<String>();
    public ArrayList<String> bindTypes = new ArrayList<String>();
    public ArrayList<String> permissions = new ArrayList<String>();
    public ArrayList<AuxInfo> auxInfoList = new ArrayList<AuxInfo>();

    /**
     * Package-private, so only classes in com.dg.sdk.model, such as SdkState, can create one.
     */
    GameConfig(){
        new Rect(0,0,0,0);
    }
    
    /**
     * Returns false for null input or an empty list; otherwise it matches any entry ignoring case,
     * so "Facebook" finds "facebook".
     */
    public boolean hasLoginType(String logintype){
        if(logintype == null){
            return false;
        }

        for(String type:loginTypes){
            if(type.equalsIgnoreCase(logintype)){
                return true;
            }
        }

        return false;
    }

}
