/*
 * Records game analytics in three places: the Facebook AppEventsLogger, TapDB user, server and
 * level properties, and the SDK backend through ReportRequest. Most public log methods lead into
 * logEventWithValue, logEvent or logEventWithMap, which add a "gb_" prefix when needed, optionally
 * report to the backend, and log to Facebook under the prefixed name or a given target name. init
 * must run first to create appEventsLogger, and until then Facebook logging is skipped. Backend
 * reports are dropped until SdkState marks the context ready. Purchase request details are cached
 * per order id so that a later success can log revenue.
 */
package com.dg.sdk.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dg.sdk.model.SdkState;
import com.dg.sdk.net.request.ReportRequest;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.tds.tapdb.sdk.TapDB;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class TrackerManager {
    
    private static TrackerManager instance;
    private Context context;
    private AppEventsLogger appEventsLogger;
    private static String tag = "TrackerManager";

    /**
     * prefixEventName keeps names that already start with "gb_", so "gb_Android_start" is sent
     * unchanged, while "hangup" becomes "gb_hangup" and "ready" stays "ready".
     */
    private String startEventName = "gb_Android_start";
    private String hangupEventName = "hangup";
    private String stopEventName = "gb_Android_stop";
    private String destroyEventName = "gb_Android_destroy";
    private String wakeupEventName = "wakeup";
    private String readyEventName = "ready";

    private String startLoadingEventName = "gb_Android_start_loading";
    private String endLoadingEventName = "gb_Android_end_loading";
    private String startResDownloadEventName = "gb_Android_start_res_download";
    private String endResDownloadEventName = "gb_Android_end_res_download";
    private String startUpdateEventName = "gb_Android_start_update";
    private String endUpdateEventName = "gb_Android_end_update";

    private String loginedEventName = "gb_Android_logined";

    private String serverIdEventName = "gb_Android_server_id";

    private String createRoleEventName = "gb_Android_create_role";

    private String startGuideEventName = "gb_Android_start_guide";
    private String endGuideEventName = "gb_Android_end_guide";

    private String scenesEventName = "gb_Android_scenes";

    private String levelEventName = "gb_Android_level";

    private String purchaseClickEventName = "gb_Android_purchase_click";
    private String purchaseRequestEventName = "gb_Android_purchase_request";
    private String purchaseFailedEventName = "gb_Android_purchase_failed";

    /**
     * Static cache from order id to the purchase details saved by trackPurchaseRequest; a repeated
     * order id overwrites its entry, and the shown code never removes one.
     */
    private static Map<String, Map<String, String>> purchaseInfoMap = new HashMap<String, Map<String, String>>();

    /*******************************以下为TrackerManager内部方法*******************************/
    // 用请求支付时保存的信息记录购买
    private void logPurchaseEvent(String productName, String amount, String currencyType, String orderId) {
        // amount must be a decimal string and currencyType an ISO 4217 code; otherwise BigDecimal
        // or Currency.getInstance throws, and nothing is caught here.
        BigDecimal orderPrice = new BigDecimal(amount);
        Bundle param = new Bundle();
        param.putString("orderId", orderId);
        if (appEventsLogger != null) {
            appEventsLogger.logPurchase(orderPrice, Currency.getInstance(currencyType), param);
        }
    }

    // 上报事件到后台
    private void reportEvent(String eventName, HashMap<String, String> eventValue) {
        // Reports are dropped, not queued, before SdkState marks the context ready.
        if (!SdkState.getInstance().isContextReady) {
            Log.i("GameBegin", "GBSDK还没有初始化");
            return;
        }
        if (eventValue == null) {
            eventValue = new HashMap<String, String>();
        }
        // The caller's map is changed in place; setRoleInfo's roleInfo, for example, gains
        // "action" = "play".
        eventValue.put("action", eventName);
        ReportRequest request = new ReportRequest();
        request.send(eventValue);
    }

    // gb_create_role
    private void logCreateRole(String roleId) {
        if (roleId == null) {
            return;
        }
        String eventName = createRoleEventName;

        // The Facebook parameter is keyed by the event name itself and holds the role id.
        Bundle param = new Bundle();
        param.putString(eventName, roleId);
        if (appEventsLogger != null) {
            appEventsLogger.logEvent(eventName, param);
        }
    }

    // gb_server_id
    private void logServerId(String serverId) {
        if (serverId == null) {
            return;
        }

        // The server id also becomes TapDB's server property before the Facebook event is logged.
        TapDB.setServer(serverId);

        String eventName = serverIdEventName;
        Bundle param = new Bundle();
        param.putString(eventName, serverId);
        if (appEventsLogger != null) {
            appEventsLogger.logEvent(eventName, param);
        }
    }

    /**
     * Adds "gb_" unless the name already starts with it or equals "ready" or "role" in any case.
     * For example "level" becomes "gb_level" and "Ready" stays unchanged. A null name throws, so
     * callers check for null first.
     */
    private String prefixEventName(String eventName) {
        String targetEventName = eventName;
        if (!targetEventName.startsWith("gb_")
                && !targetEventName.equalsIgnoreCase("ready")
                && !targetEventName.equalsIgnoreCase("role")) {
            targetEventName = "gb_" + eventName;
        }
        return targetEventName;
    }

    public static synchronized TrackerManager getInstance() {
        if (instance == null) {
            instance = new TrackerManager();
        }
        return instance;
    }

    /**
     * The application context kept here is used only for the Toasts in setRoleInfo. The Facebook
     * SDK is initialized and activated before appEventsLogger is created.
     */
    public void init(Activity act) {
        context = act.getApplicationContext();
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.sdkInitialize(act.getApplication());
        AppEventsLogger.activateApp(act.getApplication());
        appEventsLogger = AppEventsLogger.newLogger(act);
        Logger.error("fbversion", FacebookSdk.getSdkVersion());
    }

    // gb_ready
    public void logLogin(String uid) {
        // The Facebook login event is not sent to the backend by this call. A separate "ready"
        // report carries the uid under the key that ConfigReader gives, and TapDB gets the uid as
        // its user.
        String eventName = loginedEventName;
        logEventWithValue(eventName, uid, null, "login", false);
        // 发送ready到后台
        HashMap<String, String> eventValue = new HashMap<String, String>();
        String uidKey = ConfigReader.getInstance().getUid();
        eventValue.put(uidKey, uid);
        reportEvent(readyEventName, eventValue);
        // TapDB(用户id)
        TapDB.setUser(uid);
    }

    // gb_server_id gb_create_role gb_level
    public void setRoleInfo(HashMap<String, String> roleInfo) {
        // A missing serverId or roleId shows a Toast and stops here only when init has set a
        // context. Without one, the method continues, and logServerId and logCreateRole return
        // early on null.
        String serverId = roleInfo.get("serverId");
        if (serverId == null && context != null) {
            Toast.makeText(context, "服务器id（serverId）不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        String roleId = roleInfo.get("roleId");
        if (roleId == null && context != null) {
            Toast.makeText(context, "角色id（roleId）不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        String roleLevel = roleInfo.get("roleLevel");
        // Both ids are stored on SdkState before reporting, even when roleLevel is missing.
        SdkState.getInstance().serverId = serverId;
        SdkState.getInstance().roleId = roleId;
        // 发送到后台
        reportEvent("play", roleInfo);

        logServerId(serverId);
        logCreateRole(roleId);

        if(roleLevel != null) {
            logLevel(roleLevel);
        }
    }

    // gb_scenes
    public void logScenes(String sceneName) {
        String eventName = scenesEventName;
        logEventByName(eventName, sceneName, true);
    }

    // gb_level
    public void logLevel(String targetLevel) {
        // TapDB needs an integer level. "12" becomes 12, while a value such as "12a" throws
        // NumberFormatException, which is caught so the Facebook and backend events still stand.
        logEventWithValue(levelEventName, targetLevel, null, "level_achieved", true);
        try {
            TapDB.setLevel(Integer.parseInt(targetLevel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // gb_end_guide
    public void logEndGuide() {
        // Logs the end-guide event name, with Facebook event name "gb_Android_end_guide", and
        // reports it to the backend.
        logEvent(endGuideEventName, null, "level_achieved", true);
    }

    // gb_start_guide
    public void logStartGuide() {
        logEventFlag(startGuideEventName, true);
    }

    // gb_purchase_click
    public void logPurchaseClick(String productName) {
        logEventByName(purchaseClickEventName, productName, false);
    }

    // gb_purchase_request
    public void trackPurchaseRequest(String orderId, String product, String amount, String isoCurrencyCode, String currencyCode, String userStartTime) {
        // Stored under the order id for trackIAPSuccess. currencyCode is kept as
        // "virtualCurrencyAmount" and userStartTime as "payment"; the backend is not told, and
        // only Facebook logs the order id.
        Map<String, String> purchaseInfo = new HashMap<String, String>();
        purchaseInfo.put("product", product);
        purchaseInfo.put("amount", amount);
        purchaseInfo.put("currencyType", isoCurrencyCode);
        purchaseInfo.put("virtualCurrencyAmount", currencyCode);
        purchaseInfo.put("payment", userStartTime);
        purchaseInfoMap.put(orderId, purchaseInfo);
        logEventByName(purchaseRequestEventName, orderId, false);

    }
    
    // gb_purchase_failed
    public void trackIAPFailed(String orderId, String mesage) {
        Logger.error(tag, "trackIAPFailed orderId = " + orderId);
        Logger.error(tag, "trackIAPFailed reason = " + mesage);
        logEventByName(purchaseFailedEventName, orderId, false);
    }

    // 记录购买成功
    public void trackIAPSuccess(String orderId) {
        Logger.error(tag, "trackIAPSuccess orderId = " + orderId);
        // Revenue is logged only for an order id that trackPurchaseRequest recorded first; an
        // unknown id logs nothing beyond the error line.
        Map<String, String> purchaseInfo = purchaseInfoMap.get(orderId);
        if (purchaseInfo == null) {
            return;
        }
        logPurchaseEvent(purchaseInfo.get("product"), purchaseInfo.get("amount"), purchaseInfo.get("currencyType"), orderId);
    }
    
    /*******************************以下为统计方法*******************************/

    public void logEventWithValue(String eventName, String eventValue, String targetEventName, String afEventName, boolean sendToServer) {

        HashMap<String, String> eventMap = new HashMap<String, String>();
        // Nothing is logged when the name or the value is null. Unlike logEvent, this method does
        // not check isContextReady itself, so Facebook logging still happens before the SDK is
        // ready.
        if (eventName != null && eventValue != null) {
            Logger.debug(tag, "eventName = " + eventName + "\t eventValue = " +
                eventValue);
            String targetName = prefixEventName(eventName);
            // Example: eventName "scene" with value "town" sends the backend {"gb_scene":"town",
            // "action":"gb_scene"} and logs Facebook event "gb_scene" with parameter gb_scene =
            // town.
            eventMap.put(targetName, eventValue);
            // 上报到后台
            if (sendToServer) {
                reportEvent(targetName, eventMap);
            }
            if (targetEventName == null) {
                targetEventName = targetName;
            }
            Bundle param = new Bundle();
            // The Facebook parameter key follows targetEventName, so a caller-given target renames
            // both the event and its key.
            param.putString(targetEventName, eventValue);
            if (appEventsLogger != null) {
                appEventsLogger.logEvent(targetEventName, param);
            }
        }
    }
    
    public void logEventFlag(String eventName, boolean sendToServer) {
        logEvent(eventName, null, null, sendToServer);
    }
    
    public void logEventByName(String eventName, String eventValue, boolean sendToServer) {
        logEventWithValue(eventName, eventValue, null, null, sendToServer);
    }
    
    public void logEvent(String eventName, String targetEventName, String afEventName, boolean sendToServer) {
        // Returning before the null check means neither the backend nor Facebook gets the event
        // until the SDK context is ready.
        if (!SdkState.getInstance().isContextReady) {
            return;
        }
        if (eventName != null) {
            Logger.debug(tag, "eventName = " + eventName);
            String targetName = prefixEventName(eventName);
            // 上报到后台
            if (sendToServer) {
                reportEvent(targetName, null);
            }
            if (targetEventName == null) {
                targetEventName = targetName;
            }
            if (appEventsLogger != null) {
                // Flag events go to Facebook by name only, with no parameters.
                appEventsLogger.logEvent(targetEventName);
            }
        }
    }
    
    public void logEventWithMap(String eventName, HashMap<String, String> eventValue, String targetEventName, String afEventName, boolean sendToServer) {
        // Both the name and the map must be non-null, or nothing is logged.
        if (eventName != null && eventValue != null) {
            Logger.debug(tag, "eventName = " + eventName + "\t eventValue = " +
                eventValue.toString());
            String targetName = prefixEventName(eventName);
            if (sendToServer) {
                reportEvent(targetName, eventValue);
            }
            if (targetEventName == null) {
                targetEventName = targetName;
            }
            Bundle param = new Bundle();

            // The bundle is filled after reportEvent has run, so when the report was sent it also
            // carries the "action" key added to the same map.
            for (Map.Entry<String, String> entry : eventValue.entrySet()) {
                param.putString(entry.getKey(), entry.getValue());
            }
            if (appEventsLogger != null) {
                appEventsLogger.logEvent(targetEventName, param);
            }
        }
    }
    
    public void logEventWithMapSimple(String eventName, HashMap<String, String> eventMap, boolean sendToServer) {
        logEventWithMap(eventName, eventMap, null, null, sendToServer);
    }

    // eventName gb_Android_start gb_Android_stop gb_Android_destroy hangup wakeup
    // gb_Android_start_loading gb_Android_end_loading gb_Android_start_res_download
    // gb_Android_end_res_download gb_Android_start_update gb_Android_end_update

    public void logStart(Activity act) {
        // Lifecycle and loading markers all use logEventFlag with a backend report, so each needs
        // a ready context. Their names are already "gb_" prefixed, except "hangup" and "wakeup",
        // which become "gb_hangup" and "gb_wakeup".
        logEventFlag(startEventName, true);
    }

    public void logStartUpdate() {
        logEventFlag(startUpdateEventName, true);
    }

    public void logEndUpdate() {
        // With a null target name this behaves like logEventFlag: the prefixed name goes to both
        // the backend and Facebook.
        logEvent(endUpdateEventName, null, "update", true);
    }
    
    public void logStartResDownload() {
        logEventFlag(startResDownloadEventName, true);
    }
    
    public void logEndResDownload() {
        logEventFlag(endResDownloadEventName, true);
    }
    
    public void logStartLoading() {
        logEventFlag(startLoadingEventName, true);
    }

    public void logEndLoading() {
        logEventFlag(endLoadingEventName, true);
    }
    
    public void logStop(Activity act) {
        logEventFlag(stopEventName, true);

    }
    
    public void logDestroy(Activity act) {
        logEventFlag(destroyEventName, true);
    }
    
    public void logHangup(Activity act) {
        logEventFlag(hangupEventName, true);
    }
    
    // 程序唤醒
    public void logWakeup(Activity act) {
        logEventFlag(wakeupEventName, true);
    }
    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    
    }
}
