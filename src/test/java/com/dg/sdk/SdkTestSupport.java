package com.dg.sdk;

import android.app.Activity;
import android.os.Looper;

import com.dg.sdk.backend.BackendServer;
import com.dg.sdk.network.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: a fresh SDK (its singletons cleared), a game Activity, and the
 * backend stand-in that ApiUrls points at.
 */
public abstract class SdkTestSupport {
    protected static BackendServer server;
    protected ActivityController<Activity> controller;
    protected Activity activity;

    private static final String[][] SINGLETONS = {
            {"com.dg.sdk.DGSDK", "mInstance"}, {"com.dg.sdk.model.SdkState", "instance"},
            {"com.dg.sdk.login2.LoginManager2", "instance"}, {"com.dg.sdk.floating.FloatController", "instance"},
            {"com.dg.sdk.floating.FloatWindow", "instance"}, {"com.dg.sdk.ui.webview.WebViewManager", "instance"},
            {"com.dg.sdk.iap.IapManager", "instance"}, {"com.dg.sdk.iap2.GoogleIapManager", "instance"},
            {"com.dg.sdk.iap.update.AppUpdater", "instance"}, {"com.dg.sdk.tracking.TrackerManager", "instance"},
            {"com.dg.sdk.ui.webview.cookie.CookieHelper", "instance"}, {"com.dg.sdk.util.event.EventDispatcher", "instance"},
            {"com.dg.sdk.login.FacebookLoginManager", "instance"}, {"com.dg.sdk.util.config.ConfigReader", "instance"},
            {"com.dg.sdk.util.loading.LoadingOverlay", "loadingView"}, {"com.dg.sdk.util.loading.LoadingOverlay", "parentView"},
            {"com.dg.sdk.util.loading.LoadingOverlay", "handler"}, {"com.dg.sdk.net.request.UpdateChecker", "globalListener"},
            {"com.dg.sdk.util.permission.PermissionHelper", "listener"}, {"com.dg.sdk.util.locale.LocaleHelper", "context"},
            {"com.dg.sdk.ui.webview.jsjava.GBFloat", "uploadCallback"}, {"com.unity3d.player.DgsdkUtil", "mInstance"},
    };

    @Before
    public void setUpSdk() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Class.forName("com.dg.sdk.ui.webview.TipsWebViewManager").getField("isShowing").setBoolean(null, false);
        if (server == null) {
            server = BackendServer.start();
        }
        server.events.clear();
        server.payPages.clear();
        server.uploads.clear();
        pointAt(server.url());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDownSdk() {
        pointAt("http://127.0.0.1:1");
    }

    protected static void pointAt(String url) {
        ApiUrls.baseUrl = url;
        ApiUrls.backupBaseUrl = url;
    }

    /** Runs the main looper, letting the fake clock move on, until the condition holds or 10 s pass. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Starts the SDK as a game does and waits until the backend's config has arrived. */
    protected void initSdk() throws Exception {
        DGSDK.getInstance().initSDK(activity, "game", "key", false, null);
        await(() -> com.dg.sdk.model.SdkState.getInstance().config.loaded);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
