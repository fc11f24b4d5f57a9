/*
 * The SDK pages' WebView: it keeps the back and forward buttons enabled as the page history
 * allows, and installs the JavaScript bridge a page talks to.
 */
package com.dg.sdk.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dg.sdk.ui.webview.jsjava.JsWebChromeClient;

public class GBProgressWebView extends WebView {

    public GBProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops the page and drops its history, so a closed page neither loads nor runs anything.
     */
    public void release() {
        stopLoading();
        clearHistory();
        removeAllViews();
    }

    public void setNavigationViews(View bar, final View back, final View forward) {
        back.setEnabled(false);
        forward.setEnabled(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                back.setEnabled(canGoBack());
                forward.setEnabled(canGoForward());
            }
        });
    }

    public void setJsBridge(String name, Class clazz) {
        setWebChromeClient(new JsWebChromeClient(name, clazz));
    }
}
