/*
 * Process-wide singleton holding SDK runtime state: device and package details, game config, the
 * config entry group, the signed-in user and assorted flags that other classes read and write
 * directly. init(Context) fills the device and package fields and sets isContextReady last, so
 * that flag means init has finished. getUrl resolves page URLs from the config entries by key.
 */
package com.dg.sdk.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dg.sdk.util.DeviceInfo;
import com.dg.sdk.util.log.Logger;

import java.util.List;

public class SdkState {
    private static volatile SdkState instance; 
    public  boolean isContextReady;
    public  boolean isDebug;
    public  boolean isSandbox;
    public  String lastFeedbackTime;
    public  String versionName;
    public  String packageName;
    public  String deviceId;
    public  String serverId;
    public  String gameKey;
    public  String platform = "GooglePlay";
    public  String installSource;
    public  String advertisingId;
    public  String appKey;
    public  String[] permissions;
    public  GameConfig config = new GameConfig();
    public  boolean isBinding;
    public  String roleId;
    public  ConfigGroup configGroup = new ConfigGroup();
    public  boolean isConfigLoaded;
    public  boolean isPopupShown;
    public  DGSDKUserModel currentUser;
    public  boolean isLoggedIn;

    public String language;
    public boolean isLoginPending;

    public boolean hasNewFeedback;
    public boolean isLogEnabled;
    
    /**
     * Created lazily; the synchronized block and second null check stop two threads from each
     * creating an instance.
     */
    public static SdkState getInstance() {
        if(instance == null){
            synchronized (SdkState.class) {
                if(instance == null){
                    instance = new SdkState();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the url of the first entry whose key matches ignoring case. It returns null and logs
     * an error when no key matches or the matching entry has no url.
     */
    public String getUrl(String key){
        String url = null;
        List<ConfigEntry> entries = SdkState.getInstance().configGroup.entries;
        for(ConfigEntry entry:entries){
            if(entry.key.equalsIgnoreCase(key)){
                url = entry.url;
                break;
            }
        }
        if(url == null){
            Logger.error("SDK",key +" 的url参数为空");
        }

        return url;
    }

    public void init(Context context){
        this.packageName = context.getPackageName();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package falls back to "0.0.1", so versionName is not left null on this
            // path.
            this.versionName = "0.0.1";
            e.printStackTrace();
        }

        this.deviceId = DeviceInfo.getDeviceId(context);
        this.advertisingId = "";
        DeviceInfo.collect(context);
        this.installSource = "";
        this.installSource = DeviceInfo.getInstallSource(context);
        // Set only after every field above has been filled.
        this.isContextReady = true;
    }

    public void setPlatform(String platform){
        this.platform=platform;
    }

    private SdkState() {
    }
}
