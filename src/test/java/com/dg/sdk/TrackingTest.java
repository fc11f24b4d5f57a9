/*
 * Tests that the SDK's tracking calls reach the backend as events. Each event is a map of request
 * fields, such as action, gameId, androidId and market, and the backend server collects these maps
 * in server.events. The event helper waits until an event with a given action has arrived, while
 * find scans the list once. Both read the list under its lock, because it is filled while the test
 * reads it. Tracked names reach the backend with a gb_ prefix, and the built-in calls use their
 * own gb_Android_ names.
 */
package com.dg.sdk;

import android.provider.Settings;
import android.widget.Toast;

import com.dg.sdk.model.SdkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends SdkTestSupport {

    /**
     * Polls find through await, so it fails after 10 s if the action never arrives, then looks the
     * event up once more to return it.
     */
    private Map<String, String> event(final String action) throws Exception {
        await(() -> find(action) != null);
        return find(action);
    }

    /**
     * Returns the first matching event, so when an action was sent twice the earliest one wins.
     * Returns null when there is no match.
     */
    private Map<String, String> find(String action) {
        synchronized (server.events) {
            for (Map<String, String> event : server.events) {
                if (action.equals(event.get("action"))) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    public void everyTrackingCallReachesTheBackendWithItsActionAndValues() throws Exception {
        // A known ANDROID_ID is set before init so the level event's androidId field can be
        // compared with it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        initSdk();
        DGSDK sdk = DGSDK.getInstance();
        sdk.level("5");
        sdk.track("tutorial");
        sdk.track("coins", "100");
        HashMap<String, String> values = new HashMap<>();
        values.put("item", "sword");
        sdk.track("shop", values);
        sdk.scene("town");
        sdk.startLoading();
        sdk.endLoading();
        sdk.startUpdate();
        sdk.endUpdate();
        sdk.startResDownload();
        sdk.endResDownload();
        sdk.startGuide();
        sdk.endGuide();
        sdk.onStart(activity);
        sdk.onStop(activity);
        sdk.onResume(activity);
        sdk.onPause(activity);
        sdk.onDestroy(activity);

        assertEquals("5", event("gb_Android_level").get("gb_Android_level"));
        assertEquals("a1b2c3d4", event("gb_Android_level").get("androidId"));
        // The AppEventsLogger log entry at index 1 is expected to hold the level event and its
        // bundle.
        assertEquals("gb_Android_level Bundle[{gb_Android_level=5}]", ShadowLog.getLogsForTag("AppEventsLogger").get(1).msg);
        assertEquals("100", event("gb_coins").get("gb_coins"));
        assertEquals("sword", event("gb_shop").get("item"));
        assertEquals("town", event("gb_Android_scenes").get("gb_Android_scenes"));
        // Every other call is checked only for its gameId, "game", which initSdk set. The
        // lifecycle calls onResume and onPause appear as gb_wakeup and gb_hangup.
        for (String action : new String[]{"gb_tutorial", "gb_Android_start_loading", "gb_Android_end_loading",
                "gb_Android_start_update", "gb_Android_end_update", "gb_Android_start_res_download",
                "gb_Android_end_res_download", "gb_Android_start_guide", "gb_Android_end_guide", "gb_Android_start",
                "gb_Android_stop", "gb_wakeup", "gb_hangup", "gb_Android_destroy"}) {
            assertEquals("game", event(action).get("gameId"));
        }
    }

    @Test
    public void nothingIsSentBeforeTheSdkIsInitialised() throws Exception {
        // Both calls happen before initSdk, and neither event may ever reach the backend.
        DGSDK.getInstance().track("early");
        DGSDK.getInstance().level("2");
        initSdk();
        DGSDK.getInstance().track("late");
        // gb_late is awaited first, so the null checks below run only after this SDK's later
        // events have arrived.
        event("gb_late");
        assertNull(find("gb_early"));
        assertNull(find("gb_Android_level"));
    }

    @Test
    public void roleInfoStoresServerAndRoleAndReportsPlay() throws Exception {
        initSdk();
        HashMap<String, String> role = new HashMap<>();
        role.put("serverId", "s1");
        role.put("roleId", "r1");
        role.put("roleLevel", "7");
        // serverInfo stores serverId and roleId in SdkState. It reports a play event carrying the
        // roleId and a level event whose value comes from roleLevel.
        DGSDK.getInstance().serverInfo(role);
        assertEquals("s1", SdkState.getInstance().serverId);
        assertEquals("r1", SdkState.getInstance().roleId);
        assertEquals("r1", event("play").get("roleId"));
        assertEquals("7", event("gb_Android_level").get("gb_Android_level"));
    }

    @Test
    public void roleInfoWithoutServerOrRoleIsRefused() throws Exception {
        initSdk();
        HashMap<String, String> noServer = new HashMap<>();
        noServer.put("roleId", "r1");
        // roleInfo without a serverId is refused with a toast whose text names serverId. Without a
        // roleId, the toast names roleId instead. In neither case is anything stored.
        DGSDK.getInstance().roleInfo(noServer);
        assertEquals("服务器id（serverId）不能为空", ShadowToast.getTextOfLatestToast());
        HashMap<String, String> noRole = new HashMap<>();
        noRole.put("serverId", "s1");
        DGSDK.getInstance().roleInfo(noRole);
        assertEquals("角色id（roleId）不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(SdkState.getInstance().serverId);
        assertNull(SdkState.getInstance().roleId);
    }

    @Test
    public void setMarketChangesTheMarketOfEveryRequest() throws Exception {
        initSdk();
        // The market constant set here is sent as "TapTap" in the market field of every later
        // event.
        DGSDK.getInstance().setMarket(DGSDKConstant.MARKET_TAPTAP);
        DGSDK.getInstance().track("after_market");
        assertEquals("TapTap", event("gb_after_market").get("market"));
    }
}
