package com.dg.sdk;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dg.sdk.backend.BackendServer;
import com.dg.sdk.debounce.ThrottledClickListener;
import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.network.ApiUrls;
import com.el.sdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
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

    protected static void shadowOfMainLooperIdleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view as a player would; the SDK's one-second double-tap guard is reset first. */
    protected static void click(View view) throws Exception {
        View.OnClickListener listener = shadowOf(view).getOnClickListener();
        if (listener instanceof ThrottledClickListener) {
            Field last = ThrottledClickListener.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(listener, 0);
        }
        view.performClick();
        idle();
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A JavaScript function argument, as the page passes one to a bridge method. */
    protected static final Object JS_FUNCTION = new Object();

    /**
     * Calls a bridge method the way the injected script does: the call goes as JSON through the
     * page's prompt to the WebView's chrome client, and its JSON answer comes back.
     */
    protected static String callJs(WebView webView, String method, Object... args) throws Exception {
        JSONArray types = new JSONArray();
        JSONArray values = new JSONArray();
        int functions = 0;
        for (Object arg : args) {
            boolean function = arg == JS_FUNCTION;
            types.put(function ? "function" : arg instanceof String ? "string" : arg instanceof Boolean ? "boolean" : "number");
            values.put(function ? functions++ : arg);
        }
        String message = new JSONObject().put("method", method).put("types", types).put("args", values).toString();
        final String[] answer = {null};
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), message, "", result);
        idle();
        return answer[0];
    }

    /** Logs out and waits until the backend has ended the session. */
    protected void logOutAndWait() throws Exception {
        final boolean[] done = {false};
        DGSDK.getInstance().logout(activity, new DGSDKListener() {
            @Override
            public void logout(boolean result) {
                done[0] = result;
            }
        });
        await(() -> done[0]);
    }

    /** A step a test takes on the account page. */
    protected interface Step {
        void run() throws Exception;
    }

    /** Logs in through the login and account pages with a name and password the backend knows. */
    protected DGSDKUserModel loginAs(String name, String password) throws Exception {
        return throughAccountPage(() -> {
            click(view(R.id.login_segment_login));
            ((EditText) view(R.id.gb_login_username)).setText(name);
            ((EditText) view(R.id.gb_login_psd)).setText(password);
        });
    }

    /** Registers a new account on the backend and logs in with it through the account page. */
    protected DGSDKUserModel registerAndLogin(String name) throws Exception {
        return throughAccountPage(() -> {
            await(() -> text(view(R.id.gb_login_username)).startsWith("player"));
            ((EditText) view(R.id.gb_login_username)).setText(name);
        });
    }

    private DGSDKUserModel throughAccountPage(Step fill) throws Exception {
        final DGSDKUserModel[] user = {null};
        DGSDK.getInstance().login(activity, new DGSDKListener() {
            @Override
            public void login(boolean result, String message, DGSDKUserModel model) {
                if (result) {
                    user[0] = model;
                }
            }
        });
        await(() -> view(R.id.game_login_account) != null);
        click(view(R.id.game_login_account));
        fill.run();
        click(view(R.id.gb_gamebegin_account));
        Field inProgress = LoginManager2.class.getDeclaredField("loginInProgress");
        inProgress.setAccessible(true);
        // The login's worker thread clears its in-progress flag only after the game has heard.
        await(() -> user[0] != null && !inProgress.getBoolean(LoginManager2.getInstance()));
        return user[0];
    }
}
