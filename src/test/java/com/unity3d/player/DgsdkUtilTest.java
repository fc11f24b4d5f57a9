/*
 * Drives the Unity bridge DgsdkUtil under Robolectric and checks what it sends back to Unity.
 * Everything printed to System.out is captured, and lines starting with "UnitySendMessage " are
 * taken as messages to Unity. The helpers pick the newest message for a method name, or for an OP
 * value inside GBSDKCallBackJson payloads. Old messages stay in the buffer, so waits compare
 * against the newest entry or against a count taken before the call. Non-public bridge methods are
 * invoked by reflection through call, which also lets the main looper idle.
 */
package com.unity3d.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.dg.sdk.DGSDK;
import com.dg.sdk.SdkTestSupport;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.WebViewManager;
import com.el.sdk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DgsdkUtilTest extends SdkTestSupport {
    /**
     * Collects every byte written to System.out during one test (JUnit makes a new instance for
     * each test), and is never cleared within it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;
    private DgsdkUtil bridge;

    @Before
    public void hostUnity() {
        console = System.out;
        // System.out is swapped before anything is called, so every message from this test lands
        // in printed. restoreConsole puts the original stream back; without it, later tests would
        // keep writing into this buffer.
        System.setOut(new PrintStream(printed, true));
        UnityPlayer.currentActivity = activity;
        bridge = DgsdkUtil.getInstance();
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    /** What reached Unity's UnitySendMessage, one "object.method message" entry a call. */
    private List<String> sent() {
        // Splits on newline and strips the prefix, so "UnitySendMessage DGSDK.CallBack_login
        // {...}" becomes "DGSDK.CallBack_login {...}". Lines without the prefix are dropped.
        List<String> lines = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage ")) {
                lines.add(line.substring("UnitySendMessage ".length()));
            }
        }
        return lines;
    }

    private JSONObject lastTo(String method) throws Exception {
        // Scans all messages and keeps the last one addressed to DGSDK.<method>, parsing the text
        // after the first space as JSON. It gives null when none was sent, which the awaits rely
        // on.
        JSONObject found = null;
        for (String line : sent()) {
            if (line.startsWith("DGSDK." + method + " ")) {
                found = new JSONObject(line.substring(line.indexOf(' ') + 1));
            }
        }
        return found;
    }

    private JSONObject lastOp(String op) throws Exception {
        // Only GBSDKCallBackJson messages are parsed, and the last one whose OP equals op wins.
        // optString gives an empty string for a missing OP, so such messages never match a
        // non-empty op.
        JSONObject found = null;
        for (String line : sent()) {
            if (line.startsWith("DGSDK.GBSDKCallBackJson ")) {
                JSONObject json = new JSONObject(line.substring(line.indexOf(' ') + 1));
                if (op.equals(json.optString("OP"))) {
                    found = json;
                }
            }
        }
        return found;
    }

    private void call(String name, Object... args) throws Exception {
        // Picks the first declared method with this name and argument count, private ones
        // included. Among overloads with the same count, the choice follows getDeclaredMethods
        // order, which is unspecified. Each argument must fit its parameter type or invoke throws
        // IllegalArgumentException. The main looper is idled afterwards so posted work runs before
        // the caller asserts.
        for (Method method : DgsdkUtil.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(bridge, args);
                idle();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void initAndLogin() throws Exception {
        // Each step waits for the one before it. The config must be loaded before login is
        // requested, the loginShowUI op must be reported before the page is filled, and a
        // CallBack_login message must arrive before returning.
        bridge.initSDK("game", "center");
        await(() -> SdkState.getInstance().config.loaded);
        idle();
        bridge.login();
        await(() -> lastOp("loginShowUI") != null);
        logInOnThePage("tester123");
        await(() -> lastTo("CallBack_login") != null);
    }

    /** Signs in as the stand-in's test account, with the given password, on the shown login page. */
    private void logInOnThePage(String password) throws Exception {
        // The account choice and the login segment are clicked first, so the username and password
        // fields are on screen when their text is set.
        click(view(R.id.game_login_account));
        click(view(R.id.login_segment_login));
        ((EditText) view(R.id.gb_login_username)).setText("tester");
        ((EditText) view(R.id.gb_login_psd)).setText(password);
        click(view(R.id.gb_gamebegin_account));
    }

    @Test
    public void initSdkReportsToUnityAndRegistersTheLogoutAndUpdateListeners() throws Exception {
        bridge.initSDK("game", "center");
        assertTrue(lastOp("initSDK").getBoolean("isSuccess"));
        assertEquals("game", SdkState.getInstance().gameKey);
        // Request code 100 with a granted storage permission is expected to produce a
        // SetPermission callback reporting success.
        DGSDK.getInstance().onRequestPermissionsResult(activity, 100,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lastOp("SetPermission").getBoolean("isSuccess"));

        await(() -> SdkState.getInstance().config.loaded);
        // Each pair is a game version and the Result Unity should get for it. The three versions
        // between them cover the Normal, NonObligatory and Obligatory outcomes.
        String[][] versions = {{"2.0.0", "Normal"}, {"1.6", "NonObligatory"}, {"1.0", "Obligatory"}};
        for (String[] version : versions) {
            SdkState.getInstance().versionName = version[0];
            // The message count is taken before each check and awaited to grow. Otherwise lastOp
            // would still see the previous iteration's UpdateCheckVerion answer.
            int before = sent().size();
            bridge.UpdateCheckVerion();
            await(() -> sent().size() > before);
            assertEquals(version[1], lastOp("UpdateCheckVerion").getString("Result"));
        }
    }

    @Test
    public void loginAndLogoutReachUnity() throws Exception {
        initAndLogin();
        assertEquals("sdk_platform", lastOp("loginClickLoginType").getString("loginType"));
        JSONObject login = lastTo("CallBack_login");
        // CallBack_login values are strings, so success reads "1", unlike the boolean isSuccess in
        // GBSDKCallBackJson payloads.
        assertEquals("1", login.getString("status"));
        assertEquals("1", login.getString("isSuccess"));
        assertEquals("10001", login.getString("uid"));
        assertEquals("tester", login.getString("uname"));
        assertFalse(login.getString("token").isEmpty());

        // logout is invoked by reflection through call, and its Logout callback is expected to
        // carry NType ByUnity.
        call("logout");
        await(() -> lastOp("Logout") != null);
        assertEquals("ByUnity", lastOp("Logout").getString("NType"));
        assertTrue(lastOp("Logout").getBoolean("isSuccess"));

        bridge.login();
        // The second login waits for the login page itself, because the earlier loginShowUI
        // message is still in the buffer and would satisfy an op-based wait at once.
        await(() -> view(R.id.game_login_account) != null);
        logInOnThePage("wrong-password");
        // The earlier successful CallBack_login stays in the output, so the wait is for the newest
        // one to say "0". optString keeps a missing key from throwing while waiting.
        await(() -> "0".equals(lastTo("CallBack_login").optString("isSuccess")));
        assertEquals("0", lastTo("CallBack_login").getString("status"));
    }

    @Test
    public void roleInfoIsForwardedOnlyWhileLoggedIn() throws Exception {
        bridge.initSDK("game", "center");
        await(() -> SdkState.getInstance().config.loaded);
        // Before login the role data is not stored, so serverId stays null. The same call after
        // initAndLogin stores both the server and role ids.
        call("roleInfo", "s1", "r1", "Knight", "9");
        assertNull(SdkState.getInstance().serverId);
        initAndLogin();
        call("roleInfo", "s1", "r1", "Knight", "9");
        assertEquals("s1", SdkState.getInstance().serverId);
        assertEquals("r1", SdkState.getInstance().roleId);
    }

    @Test
    public void buyReportsItsOutcomeToUnity() throws Exception {
        initAndLogin();
        call("roleInfo", "s1", "r1", "Knight", "9");
        call("buy", "gem_60", "note");
        assertTrue(WebViewManager.getInstance().isShowing);
        // Calling closeWindow from the page ends the first purchase as cancelled (isSuccess "0",
        // message Cancel). onPaySuccessIssueFail with an order id ends the second as paid, and
        // that order id comes back as the message.
        callJs((android.webkit.WebView) view(R.id.gbwebview), "closeWindow");
        JSONObject cancelled = lastTo("CallBack_buy");
        assertEquals("0", cancelled.getString("isSuccess"));
        assertEquals("Cancel", cancelled.getString("message"));

        call("buy", "gem_60", "note");
        callJs((android.webkit.WebView) view(R.id.gbwebview), "onPaySuccessIssueFail", "order-3", 1);
        JSONObject paid = lastTo("CallBack_buy");
        assertEquals("1", paid.getString("isSuccess"));
        assertEquals("order-3", paid.getString("message"));
    }

    @Test
    public void theLanguageIsKeptLocally() throws Exception {
        // With nothing saved the stored language is the empty string. setLanguage and
        // saveLocalLanguage both write the value getLocalLanguage reads, and the later write
        // replaces the earlier.
        assertEquals("", bridge.getLocalLanguage(activity));
        call("setLanguage", "vi");
        assertEquals("vi", bridge.getLocalLanguage(activity));
        bridge.saveLocalLanguage(activity, "th");
        assertEquals("th", bridge.getLocalLanguage(activity));
    }

    @Test
    public void theDefaultLanguageFollowsTheDeviceLocale() {
        // Simplified Chinese maps to zh-cn, traditional Chinese (zh-TW) to zh-hk, and any other
        // locale, French here, to en. The device default is restored in finally because
        // Locale.setDefault is JVM-wide and would otherwise leak into later tests.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("zh-cn", bridge.getDefaultLanguage());
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertEquals("zh-hk", bridge.getDefaultLanguage());
            Locale.setDefault(Locale.FRANCE);
            assertEquals("en", bridge.getDefaultLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }
}
