/*
 * Covers buying through the SDK. A buy opens the backend's pay page in a WebView with a signed
 * query. The page then reports progress and results through JavaScript calls, and the SDK turns
 * these into purchase callbacks for the game. For the wallet path, the SDK either falls back when
 * Google billing is unavailable or uses a separate plugin app that it downloads, installs and
 * launches. Most tests first log in as the test account and set a role, since the pay query needs
 * a server id. Each Buyer keeps a list of callbacks so the order of outcomes can be asserted.
 */
package com.dg.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;

import com.dg.sdk.iap.update.AppUpdater;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.receipt.ReceiptVerifier;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.PrefsStore;
import com.el.sdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends SdkTestSupport {

    /**
     * Records each purchase callback as "result message".
     */
    private static class Buyer extends DGSDKListener {
        final List<String> results = new ArrayList<>();

        @Override
        public void purchase(boolean result, String message) {
            results.add(result + " " + message);
        }
    }

    /**
     * The server and role ids set here later appear in the pay query and in the plugin launch
     * extras.
     */
    private void loggedInWithRole() throws Exception {
        initSdk();
        loginAs("tester", "tester123");
        HashMap<String, String> role = new HashMap<>();
        role.put("serverId", "s1");
        role.put("roleId", "r1");
        DGSDK.getInstance().roleInfo(role);
    }

    private WebView page() {
        return (WebView) view(R.id.gbwebview);
    }

    /**
     * Checks that the page last loaded is the server's pay page, then splits its query into a map.
     */
    private Map<String, String> payQuery() throws Exception {
        String url = shadowOf(page()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/sdk/pay.html?"));
        return com.dg.sdk.backend.BackendServer.parseQuery(url.substring(url.indexOf('?') + 1));
    }

    @Test
    public void everyBuyOpensThePayPageWithTheSignedQueryAndClosingCancels() throws Exception {
        loggedInWithRole();
        Buyer buyer = new Buyer();
        DGSDK.getInstance().buy(activity, "gem_60", "note-1", buyer);
        Map<String, String> query = payQuery();
        assertEquals("gem_60", query.get("productId"));
        assertEquals("note-1", query.get("callback"));
        assertEquals("s1", query.get("serverId"));
        // The uid the test server gives the tester account.
        assertEquals("10001", query.get("uid"));
        assertEquals("1", query.get("quantity"));
        assertNotNull(query.get("signature"));
        // Closing from the page counts as a cancel: the game gets false Cancel and the WebView is
        // hidden.
        callJs(page(), "closeWindow");
        assertEquals("[false Cancel]", buyer.results.toString());
        assertFalse(WebViewManager.getInstance().isShowing);

        // The other buy overloads open the same page; entries in the extra map are added to the
        // query.
        DGSDK.getInstance().buy(activity, "gem_300", "note-2", false, buyer);
        assertEquals("gem_300", payQuery().get("productId"));
        callJs(page(), "closeWindow");
        HashMap<String, String> extra = new HashMap<>();
        extra.put("coupon", "c9");
        DGSDK.getInstance().buy(activity, "gem_60", "note-3", extra, true, buyer);
        assertEquals("c9", payQuery().get("coupon"));
        callJs(page(), "closeWindow");
        DGSDK.getInstance().buy("gem_300", "note-4", buyer);
        assertEquals("note-4", payQuery().get("callback"));
        callJs(page(), "closeWindow");
        // Each of the four buys was closed once, so there is one cancel per buy.
        assertEquals(4, buyer.results.size());
    }

    @Test
    public void withoutAServerIdNothingOpens() throws Exception {
        initSdk();
        DGSDK.getInstance().log();
        loginAs("tester", "tester123");
        DGSDK.getInstance().buy(activity, "gem_60", "note", new Buyer());
        // No role info was given, so buy only shows a toast and does not open the page.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("serverId is null"));
        assertFalse(WebViewManager.getInstance().isShowing);
    }

    @Test
    public void thePayPageReportsTheOutcomeByItsCode() throws Exception {
        loggedInWithRole();
        Buyer buyer = new Buyer();
        DGSDK.getInstance().buy(activity, "gem_60", "note", buyer);
        // The charge request's amount is stored per order id in the tracker's static map, which is
        // read through reflection with a null instance.
        callJs(page(), "onChargeRequest", "order-1", "gem_60", "0.99", "USD", "0.99", "gem_60");
        java.lang.reflect.Field requests = com.dg.sdk.tracking.TrackerManager.class.getDeclaredField("purchaseInfoMap");
        requests.setAccessible(true);
        assertEquals("0.99", ((Map<String, Map<String, String>>) requests.get(null)).get("order-1").get("amount"));
        // The page gets a JSON answer with code 200, and setting the flag to false is written to
        // preferences.
        assertEquals("{\"code\":200,\"result\":false}", callJs(page(), "isHidePayPage"));
        callJs(page(), "setHidePayPage", false);
        assertFalse(PrefsStore.isEnabled(activity));
        // Code 1 reports success with the order id as the message; codes 0 and 2 report failure. A
        // fresh buy is opened for each code because close ends the page.
        callJs(page(), "onPaySuccessIssueFail", "order-1", 1);
        WebViewManager.getInstance().close();
        for (int code : new int[]{0, 2}) {
            DGSDK.getInstance().buy(activity, "gem_60", "note", buyer);
            callJs(page(), "onPaySuccessIssueFail", "order-" + code, code);
            WebViewManager.getInstance().close();
        }
        assertEquals("[true order-1, false order-0, false order-2]", buyer.results.toString());
    }

    @Test
    public void googleBillingIsUnavailableSoThePageCallbackRuns() throws Exception {
        loggedInWithRole();
        DGSDK.getInstance().buy(activity, "gem_60", "note", new Buyer());
        callJs(page(), "GoogleWallet", "gem_60", "order-5", "onBuyFinished()");
        // With billing unconnected, the SDK loads the callback name given by the page as a
        // javascript: URL.
        await(() -> "javascript:onBuyFinished()".equals(shadowOf(page()).getLastLoadedUrl()));
    }

    @Test
    public void theReceiptCheckHandsOnTheBackendsAnswer() throws Exception {
        initSdk();
        TreeMap<String, String> receipt = new TreeMap<>();
        // The backend turns the receipt into a failed answer, and the SDK passes on its message
        // together with the purchase token and status.
        receipt.put("status", "-2");
        receipt.put("purchaseToken", "token-1");
        final String[] answer = {null};
        new ReceiptVerifier().verify(receipt, new DGSDKListener() {
            @Override
            public void purchase(boolean result, String message, String topupId, String status) {
                answer[0] = result + " " + message + " " + topupId + " " + status;
            }
        });
        await(() -> answer[0] != null);
        assertEquals("false The purchase could not be verified token-1 -2", answer[0]);
    }

    @Test
    public void theWalletPluginIsDownloadedAndHandedToTheInstaller() throws Exception {
        loggedInWithRole();
        // The switch is set directly on the loaded config so the wallet call takes the plugin
        // path.
        SdkState.getInstance().config.walletPluginSwitch = "on";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(activity.getExternalFilesDir("tools"), "3.apk");
        // A file with the plugin's name already exists but has the wrong size, so the SDK offers
        // an install and downloads it again.
        Files.write(apk.toPath(), new byte[1200001]);
        DGSDK.getInstance().buy(activity, "gem_60", "note", new Buyer());
        callJs(page(), "GoogleWallet", "gem_60", "order-6", "done()");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gb_install_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && activity.getString(R.string.gb_install_allow_source_permission).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The download has replaced the old file with the server's 64 KiB plugin.
        assertEquals(64 * 1024, apk.length());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Agreeing to the permission prompt opens the system settings for unknown sources and
        // waits for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the settings result starts the installer with a content URI
        // from the app's file provider.
        DGSDK.getInstance().onActivityResult(DGSDKConstant.UNKNOWN_APP_SOURCES_REQUEST_CODE, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
    }

    @Test
    public void aFailedBackgroundDownloadOfThePluginIsTriedAgain() throws Exception {
        initSdk();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = SdkState.getInstance().config.pluginDownloadUrl;
        // The plugin URL is pointed at a closed port so the first background download fails.
        SdkState.getInstance().config.pluginDownloadUrl = "http://127.0.0.1:1/pay-plugin.apk";
        AppUpdater.getInstance().update(activity);
        // downloading is private; waiting for it to clear means the failed attempt has finished
        // before the retry starts.
        Field downloading = AppUpdater.class.getDeclaredField("downloading");
        downloading.setAccessible(true);
        await(() -> !downloading.getBoolean(AppUpdater.getInstance()));
        SdkState.getInstance().config.pluginDownloadUrl = url;
        AppUpdater.getInstance().update(activity);
        File apk = new File(activity.getExternalFilesDir("tools"), "3.apk");
        // The retry with the real URL writes the full 64 KiB and marks the download complete.
        await(() -> apk.length() == 64 * 1024 && PrefsStore.isFullDownload(activity));
    }

    @Test
    public void anInstalledWalletPluginIsLaunchedAndItsResultReachesTheGame() throws Exception {
        loggedInWithRole();
        SdkState.getInstance().config.walletPluginSwitch = "on";
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.example.payplugin";
        // A package and version that match the config's plugin, so the SDK launches it instead of
        // downloading.
        plugin.versionCode = 3;
        plugin.applicationInfo = new ApplicationInfo();
        plugin.applicationInfo.packageName = plugin.packageName;
        shadowOf(activity.getPackageManager()).installPackage(plugin);
        Buyer buyer = new Buyer();
        DGSDK.getInstance().buy(activity, "gem_60", "note", buyer);
        callJs(page(), "GoogleWallet", "gem_60", "order-7", "done()");
        // The plugin is started for a result with the product, price, role and user data as
        // extras.
        Intent launch = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.payplugin", launch.getComponent().getPackageName());
        assertEquals("gem_60", launch.getStringExtra("productId"));
        assertEquals("0.99", launch.getStringExtra("price"));
        assertEquals("s1", launch.getStringExtra("serverId"));
        assertEquals("r1", launch.getStringExtra("roleId"));
        assertEquals("10001", launch.getStringExtra("uid"));
        // The plugin's result, sent back with the launch request code, becomes the game's purchase
        // callback carrying the plugin's message.
        DGSDK.getInstance().onActivityResult(AppUpdater.REQUEST_CODE_LAUNCH, Activity.RESULT_OK,
                new Intent().putExtra("isSuccess", true).putExtra("status", 1).putExtra("message", "paid"));
        assertEquals("[true paid]", buyer.results.toString());
    }
}
