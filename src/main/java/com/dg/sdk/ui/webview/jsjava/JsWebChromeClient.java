/*
 * A WebChromeClient that confirms alerts without showing them and, when given a bridge name,
 * injects the bridge script into each page and answers prompts through it. The prompt message goes
 * to JsBridge.handlePrompt, and its return value becomes the prompt result.
 */
package com.dg.sdk.ui.webview.jsjava;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JsWebChromeClient extends WebChromeClient {

	private JsBridge jsBridge;
	/**
	 * Whether the script has been injected for the current load.
	 */
	private boolean pageLoaded;

	public JsWebChromeClient(String name, Class clazz) {

		if (name != null) {
			jsBridge = new JsBridge(name, clazz);
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		result.confirm();
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (jsBridge != null) {
			// The script is injected once per load, when progress first passes 10; reaching 100,
			// or progress of 10 or below, resets the flag. For example, progress 5, 30, 70, 100
			// injects at 30 and resets at 100.
			if (newProgress > 10) {
				if (!pageLoaded) {
					view.loadUrl(jsBridge.getInjectScript());
					pageLoaded = true;
				} else if (newProgress >= 100) {
					pageLoaded = false;
				}
			} else {
				pageLoaded = false;
			}
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// Without a bridge the page's prompt is left to the WebView's own handling.
		if (jsBridge == null) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		result.confirm(jsBridge.handlePrompt(view, message));
		return true;
	}


}
