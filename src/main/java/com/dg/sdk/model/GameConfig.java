/*
 * Plain configuration record for the game, each field named after the config key it is loaded
 * from: Facebook, TapDB, Fortumo and upay settings, page URLs, the float menu's position, and the
 * lists of test users, login types and product ids. Fields are public with no setters. The lists start empty rather than null, so they can be iterated without a null
 * check.
 */
package com.dg.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;

public class GameConfig {
    public String inviteButtonUrl;
    public String fansPage;
    public String appLinkUrl;
    public int copyrightIssue;
    public String facebookId;
    public String fortumoInAppSecret;
    public String language;
    public String previewImageUrl;
    public String fortumoServerId;
    public Rect viewMargin;
    public String tapDbChannel;
    public boolean isDebug;
    public boolean hidePayPage;
    public boolean floatDisabled;
    public boolean loaded;
    public String upaySecret;
    public String pluginPackageName;
    public String upayAppKey;
    public String upayChannelKey;
    public String pluginDownloadUrl;
    public String walletPluginSwitch;
    public String pluginVersion;
    
    public String shareLink;
    public String lineChannelId;
    public String googleServerClientId;
    public String upayBuildDate;
    public String tapDbAppId;
    public int menuX;
    public int menuY;
    public String bulletinUrl;
    public boolean tapDbDebug;
    public int updateCustomerTime;
    public int payCloseType;
    public String privacyPolicyUrl;
    public String publisher;
    public String updateSwitch;
    public String permissionGuide;
    public boolean showLoading;
    public ArrayList<String> testUsers = new ArrayList<String>();
    public ArrayList<String> loginList = new ArrayList<String>();
    public ArrayList<String> productIds = new ArrayList<String>();
    public ArrayList<AuxInfo> productList = new ArrayList<AuxInfo>();

    /**
     * Package-private, so only classes in com.dg.sdk.model, such as SdkState, can create one.
     */
    GameConfig(){
        new Rect(0,0,0,0);
    }
    
    /**
     * Returns false for null input or an empty list; otherwise it matches any test user ignoring
     * case, so "u1" finds "U1".
     */
    public boolean isTestUser(String uid){
        if(uid == null){
            return false;
        }

        for(String testUser:testUsers){
            if(testUser.equalsIgnoreCase(uid)){
                return true;
            }
        }

        return false;
    }

}
