/*
 * Tests the SDK's web pages: the main WebView page with its cookies and navigation buttons, the
 * bulletin tips page, the JavaScript bridge, page calls that reach the account and upload code,
 * and the image selector's crop. A bridge call is a JSON message with method, types and args, sent
 * through the page's prompt to the WebView chrome client's onJsPrompt. Its answer is JSON carrying
 * a code, 200 on success and 500 on bad arguments or an unknown method. One test runs the injected
 * script under Node to capture the real messages, then replays them into the Java side.
 */
package com.dg.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.TipsWebViewManager;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.ui.webview.jsjava.GBCharge;
import com.dg.sdk.ui.webview.jsjava.GBFloat;
import com.dg.sdk.ui.webview.jsjava.JsBridge;
import com.dg.sdk.ui.webview.jsjava.JsWebChromeClient;
import com.dg.sdk.ui.webview.jsjava.UploadConstants;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.imageselector.ImageSelectorActivity;
import com.el.sdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends SdkTestSupport {

    /**
     * The SDK's main WebView, found by its id in the activity; only present while such a page is
     * showing.
     */
    private WebView page() {
        return (WebView) view(R.id.gbwebview);
    }

    @Test
    public void pagesOpenWithTheSavedCookiesAndTheirButtonsWork() throws Exception {
        initSdk();
        loginAs("tester", "tester123");
        // The user logs in first, so the page can open with a session cookie already set for its
        // URL.
        String url = server.url() + "/sdk/help.html";
        final boolean[] closed = {false};
        WebViewManager.getInstance().showWithListener(activity, url, new DGSDKListener() {
            @Override
            public void message(boolean status) {
                closed[0] = status;
            }
        });
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(url).contains("session="));
        // Two history entries are pushed so that back and forward have somewhere to go. Each
        // button is then clicked once and must cause exactly one goBack, one goForward and one
        // reload.
        shadowOf(page()).pushEntryToHistory(url);
        shadowOf(page()).pushEntryToHistory(url + "#next");
        click(view(R.id.btn_webview_back));
        click(view(R.id.btn_webview_forward));
        click(view(R.id.btn_webview_refresh));
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        assertEquals(1, shadowOf(page()).getGoForwardInvocations());
        assertEquals(1, shadowOf(page()).getReloadInvocations());
        // Closing calls the listener's message with true and clears WebViewManager.isShowing.
        click(view(R.id.btn_webview_close));
        assertTrue(closed[0]);
        assertFalse(WebViewManager.getInstance().isShowing);

        DGSDK.getInstance().showWebView(activity, url);
        assertTrue(WebViewManager.getInstance().isShowing);
        WebViewManager.getInstance().close();
        // feedback and personal take their URLs from the config group, so the test first waits for
        // its two entries. They resolve to /sdk/feedback.html and /sdk/user.html on the backend.
        await(() -> SdkState.getInstance().configGroup.entries.size() == 2);
        DGSDK.getInstance().feedback(activity);
        assertEquals(server.url() + "/sdk/feedback.html", shadowOf(page()).getLastLoadedUrl());
        WebViewManager.getInstance().close();
        DGSDK.getInstance().personal(activity);
        assertEquals(server.url() + "/sdk/user.html", shadowOf(page()).getLastLoadedUrl());
        WebViewManager.getInstance().close();
    }

    @Test
    public void theBulletinOpensTheConfigsNoticePage() throws Exception {
        initSdk();
        // bulletin opens the separate tips WebView with config.bulletinUrl. Its static isShowing
        // flag is reset by the base class before each test.
        DGSDK.getInstance().bulletin(activity);
        assertTrue(TipsWebViewManager.isShowing);
        WebView tips = (WebView) view(R.id.gb_tips_webview);
        assertEquals(SdkState.getInstance().config.bulletinUrl, shadowOf(tips).getLastLoadedUrl());
        click(view(R.id.btn_tips_webview_close));
        assertFalse(TipsWebViewManager.isShowing);
    }

    @Test
    public void theInjectedScriptTurnsPageCallsIntoThePromptMessagesJavaRuns() throws Exception {
        // The bridge built for GBCharge under the name GBSDK comes as a javascript: URL. The
        // prefix is stripped and the body runs under Node, with a stub window and a prompt
        // function that records each message and answers code 200 with result true.
        String script = new JsBridge("GBSDK", GBCharge.class).getInjectScript();
        assertTrue(script.startsWith("javascript:"));
        File js = File.createTempFile("bridge", ".js");
        Files.write(js.toPath(), ("var window = {}, sent = [];\n"
                + "function prompt(m) { sent.push(m); return JSON.stringify({code: 200, result: true}); }\n"
                + script.substring("javascript:".length()) + "\n"
                + "var hidden = window.GBSDK.isHidePayPage();\n"
                + "window.GBSDK.closeWindow();\n"
                + "window.GBSDK.onPaySuccessIssueFail('order-1', 1);\n"
                + "window.GBSDK.setHidePayPage(false);\n"
                + "console.log(JSON.stringify({hidden: hidden, sent: sent}));\n").getBytes(StandardCharsets.UTF_8));
        // Needs node on the PATH. Its standard error is merged into the output, which becomes the
        // assertion message when the exit code is not 0.
        Process node = new ProcessBuilder("node", js.getPath()).redirectErrorStream(true).start();
        String output;
        try (InputStream in = node.getInputStream()) {
            output = new String(readAll(in), StandardCharsets.UTF_8).trim();
        }
        assertEquals(output, 0, node.waitFor());
        JSONObject run = new JSONObject(output);
        // isHidePayPage returns the result field of the prompt's answer, true here, to the page.
        assertTrue(run.getBoolean("hidden"));
        JSONArray sent = run.getJSONArray("sent");
        // Four page calls give four prompt messages. The third shows how each argument is typed:
        // "order-1" as string and 1 as number.
        assertEquals(4, sent.length());
        assertEquals("{\"method\":\"onPaySuccessIssueFail\",\"types\":[\"string\",\"number\"],\"args\":[\"order-1\",1]}", sent.getString(2));

        initSdk();
        final String[] purchase = {null};
        // The captured messages are replayed into the pay page's chrome client while a gem_60
        // purchase is pending. onPaySuccessIssueFail with order-1 completes that purchase, as
        // "true order-1" shows.
        WebViewManager.getInstance().showWithJsCallback(activity, server.url() + "/sdk/pay.html", "GBSDK", GBCharge.class, null);
        com.dg.sdk.iap.IapManager.getInstance().purchase(activity, "gem_60", "", null, true, new DGSDKListener() {
            @Override
            public void purchase(boolean result, String message) {
                purchase[0] = result + " " + message;
            }
        });
        WebView payPage = page();
        for (int i = 0; i < sent.length(); i++) {
            String answer = promptOf(payPage, sent.getString(i));
            assertEquals(200, new JSONObject(answer).getInt("code"));
        }
        assertEquals("true order-1", purchase[0]);
        android.webkit.JsPromptResult unbridged = new android.webkit.JsPromptResult(r -> { });
        // A chrome client made without a bridge returns false for a bridge message, so the prompt
        // is left to the WebView's default handling.
        assertFalse(new JsWebChromeClient(null, null).onJsPrompt(payPage, payPage.getUrl(), sent.getString(0), "", unbridged));
    }

    /**
     * Like callJs, but it sends an already-built message and does not run the main looper
     * afterwards.
     */
    private static String promptOf(WebView webView, String message) {
        final String[] answer = {null};
        android.webkit.JsPromptResult result = new android.webkit.JsPromptResult(r -> answer[0] = ((android.webkit.JsPromptResult) r).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), message, "", result);
        return answer[0];
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1 at the end of the stream.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void aPageCallWithTheWrongArgumentsIsAnsweredWithAnError() throws Exception {
        initSdk();
        DGSDK.getInstance().showWebView(activity, server.url() + "/sdk/user.html");
        // psdchange called without its argument, and a method the bridge does not have, are both
        // answered with code 500.
        assertEquals(500, new JSONObject(callJs(page(), "psdchange")).getInt("code"));
        assertEquals(500, new JSONObject(callJs(page(), "noSuchMethod", "x")).getInt("code"));
    }

    @Test
    public void thePagesAccountCallsReachTheSdk() throws Exception {
        initSdk();
        final boolean[] loggedOut = {false};
        // Only a logout with result true and message "0" counts.
        DGSDK.getInstance().setLogoutLister(new DGSDKListener() {
            @Override
            public void logout(boolean result, String message) {
                loggedOut[0] = result && message.equals("0");
            }
        });
        loginAs("tester", "tester123");
        DGSDK.getInstance().personal(activity);
        // psdchange saves the new password under _psd and keeps the name under _name.
        callJs(page(), "psdchange", "newSecret1");
        assertEquals("newSecret1", PrefsStore.loadCredentials(activity, "_name", "_psd").get("_psd"));
        assertEquals("tester", PrefsStore.loadCredentials(activity, "_name", "_psd").get("_name"));
        // simulatedLogin brings up the user info view. afterLogout then logs out, which closes the
        // page and leaves the SDK logged out.
        callJs(page(), "simulatedLogin");
        assertNotNull(view(R.id.gb_userinfo_id));
        callJs(page(), "afterLogout");
        await(() -> loggedOut[0]);
        assertFalse(WebViewManager.getInstance().isShowing);
        assertFalse(DGSDK.getInstance().isLogined());

        WebViewManager.getInstance().showWithJsCallback(activity, server.url() + "/sdk/pay.html", "GBSDK", GBCharge.class, null);
        // webBinding from the pay page opens the login page, where the Facebook button is found,
        // and sets SdkState.isBinding.
        callJs(page(), "webBinding");
        assertNotNull(view(R.id.game_login_fb));
        assertTrue(SdkState.getInstance().isBinding);
    }

    @Test
    public void aPageUploadsTheImageThePlayerPicks() throws Exception {
        initSdk();
        loginAs("tester", "tester123");
        DGSDK.getInstance().personal(activity);
        // uploadImage with a ticket and a JS callback first asks for storage permission with
        // request code 2. Once that is granted, it starts ImageSelectorActivity for a result.
        callJs(page(), "uploadImage", "ticket-7", JS_FUNCTION);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DGSDK.getInstance().onRequestPermissionsResult(activity, 2,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent selector = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectorActivity.class.getName(), selector.getComponent().getClassName());

        // A cancelled pick uploads nothing.
        DGSDK.getInstance().onActivityResult(UploadConstants.IMAGE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertTrue(server.uploads.isEmpty());

        // The second attempt picks a 5-byte file. The upload carries the ticket as info, fileSize
        // 5, fileField upload, the logged-in uid and a signature. The page reload that follows is
        // what the test waits for, and GBFloat.uploadCallback is cleared afterwards.
        callJs(page(), "uploadImage", "ticket-8", JS_FUNCTION);
        File image = File.createTempFile("picked", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3, 4, 5});
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image.getPath());
        int reloads = shadowOf(page()).getReloadInvocations();
        DGSDK.getInstance().onActivityResult(UploadConstants.IMAGE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        await(() -> shadowOf(page()).getReloadInvocations() > reloads);
        assertEquals(1, server.uploads.size());
        Map<String, String> upload = server.uploads.get(0);
        assertEquals("ticket-8", upload.get("info"));
        assertEquals("5", upload.get("fileSize"));
        assertEquals("upload", upload.get("fileField"));
        assertEquals("10001", upload.get("uid"));
        assertNotNull(upload.get("signature"));
        assertTrue(GBFloat.uploadCallback == null);
    }

    @Test
    public void theSelectorCropsThePickedImageToItsCentreSquare() throws Exception {
        // A 60×40 image is picked, and the crop keeps a square sized by its shorter side, 40, so
        // the saved file is 40×40.
        Bitmap wide = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        File source = File.createTempFile("wide", ".png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent start = new Intent(activity, ImageSelectorActivity.class).putExtra("crop", true);
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, start).setup().get();
        // With crop set, the selector starts an ACTION_GET_CONTENT picker. Its result leads to
        // RESULT_OK with the saved path in select_result, and the selector finishes.
        Intent pick = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(selector).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        String path = shadowOf(selector).getResultIntent().getStringArrayListExtra("select_result").get(0);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(40, saved.getWidth());
        assertEquals(40, saved.getHeight());
        assertTrue(selector.isFinishing());
    }
}
