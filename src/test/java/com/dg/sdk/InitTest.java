/*
 * Checks SDK start-up under Robolectric against the test backend that SdkTestSupport provides.
 * initSDK answers its listener and stores the game key before it returns, but the game config
 * arrives later, so checks on the config first wait for config.loaded. Some tests use reflection,
 * either to read private state or to edit the server's reply data, and they restore what they
 * change.
 */
package com.dg.sdk;

import android.graphics.Rect;

import com.dg.sdk.backend.BackendServer;
import com.dg.sdk.iap2.GoogleIapManager;
import com.dg.sdk.model.GameConfig;
import com.dg.sdk.model.SdkState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestSupport {

    @Test
    public void initStoresTheGameAndCopiesTheBackendConfig() throws Exception {
        // A one-element array lets the anonymous listener store a value the test can read; the
        // assert straight after initSDK expects the callback to have run before initSDK returns.
        final boolean[] ready = {false};
        DGSDK.getInstance().initSDK(activity, "game", "key", false, new DGSDKListener() {
            @Override
            public void message(boolean status) {
                ready[0] = status;
            }
        });
        assertTrue(ready[0]);
        assertTrue(SdkState.getInstance().isContextReady);
        assertEquals("game", SdkState.getInstance().gameKey);

        // The config is fetched in the background, so its fields are read only after loaded turns
        // true.
        await(() -> SdkState.getInstance().config.loaded);
        GameConfig config = SdkState.getInstance().config;
        assertEquals(Arrays.asList("gem_60", "gem_300"), config.productIds);
        assertEquals(Arrays.asList("Facebook", "GameBegin"), config.loginList);
        assertFalse(config.hidePayPage);
        assertFalse(config.floatDisabled);
        assertEquals("com.example.payplugin", config.pluginPackageName);
        assertEquals("3", config.pluginVersion);
        assertEquals("gem_60", config.productList.get(0).getProductId());
        assertEquals("0.99", config.productList.get(0).getPrice());
        assertEquals(1, config.updateCustomerTime);
        // Only the prefix is compared, so anything after the page path is left unchecked.
        assertTrue(config.bulletinUrl.startsWith(server.url() + "/sdk/notice.html"));
        idle();
        assertEquals("init appId=tapdb-app channel=stand-in version=null", ShadowLog.getLogsForTag("TapDB").get(0).msg);
        // The field is private, so reflection reads it; Google billing is expected to stay
        // unconnected in this environment.
        Field connected = GoogleIapManager.class.getDeclaredField("connected");
        connected.setAccessible(true);
        assertFalse(connected.getBoolean(GoogleIapManager.getInstance()));
    }

    @Test
    public void aBackendThatIsDownIsAskedAgainUntilItAnswers() throws Exception {
        // Nothing answers at this address, so config requests fail; the sleep and idle let at
        // least one attempt fail before loaded is checked.
        pointAt("http://127.0.0.1:1");
        DGSDK.getInstance().initSDK(activity, "game", "key", false);
        Thread.sleep(500);
        idle();
        assertFalse(SdkState.getInstance().config.loaded);
        // After the SDK is pointed back at the live server, a later retry must load the config
        // without a new initSDK call.
        pointAt(server.url());
        await(() -> SdkState.getInstance().config.loaded);
    }

    @Test
    public void aConfigWithoutMarginsOrWithAWordForThePollIntervalStillLoads() throws Exception {
        // The server's reply data is edited in place through reflection: the view margin is
        // removed and the poll interval becomes a word.
        Field data = BackendServer.class.getDeclaredField("data");
        data.setAccessible(true);
        JSONObject config = ((JSONObject) data.get(server)).getJSONObject("config");
        Object margin = config.getJSONObject("view").remove("margin");
        config.put("updateCustomerTime", "soon");
        // finally puts back the margin and "1", so later reads of the same data get the reply the
        // first test expects.
        try {
            initSdk();
            // A missing margin falls back to an all-zero Rect, and an unparseable interval falls
            // back to 0, without failing the load.
            assertEquals(new Rect(0, 0, 0, 0), SdkState.getInstance().config.viewMargin);
            assertEquals(0, SdkState.getInstance().config.updateCustomerTime);
        } finally {
            config.getJSONObject("view").put("margin", margin);
            config.put("updateCustomerTime", "1");
        }
    }

    @Test
    public void initWithALanguageStoresIt() throws Exception {
        DGSDK.getInstance().initSDK(activity, "game", "key", "ko", false);
        assertEquals("ko", SdkState.getInstance().language);
    }
}
