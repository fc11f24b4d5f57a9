/*
 * Overlays a full-screen tips page on an activity and removes it again. show inflates the layout,
 * adds it as content view, enables JavaScript, syncs stored cookies for the url before loading,
 * wires the close button, then sets isShowing and calls FloatController.onBackground. close,
 * reached from that button, disables JavaScript, detaches the view, clears the flag and calls
 * onForeground. isShowing is static, so every instance shares it.
 */
package com.dg.sdk.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.dg.sdk.floating.FloatController;
import com.dg.sdk.ui.webview.cookie.CookieHelper;
import com.dg.sdk.util.log.Logger;
import com.el.sdk.R;

public class TipsWebViewManager {

	/**
	 * 挂起 session
	 */
	private void holdSession() {
		FloatController.getInstance().onBackground();
	}

	/**
	 * 恢复 session
	 */
	private void releaseSession() {
		FloatController.getInstance().onForeground();
	}

	/**
	 * Inflated root of the tips layout; it stays null until show runs, and close checks it before
	 * touching any view.
	 */
	private View containerView;

	private GBProgressWebView webView;

	public static boolean isShowing;

	public TipsWebViewManager() {
	}

	public void close() {
		if (containerView != null) {
			// close relies on webView having been set by the same show call that set
			// containerView.
			webView.getSettings().setJavaScriptEnabled(false);
			((ViewGroup) containerView.getParent()).removeView(containerView);
		}
		isShowing = false;
		releaseSession();
	}

	/**
	 * 点击事件取消按钮
	 */
	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_tips_webview_close) {
				close();
			}
		}
	};

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public void show(Activity activity, String url) {
		LayoutInflater inflate = (LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		containerView = inflate.inflate(R.layout.game_webview_tips, null);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		activity.addContentView(containerView, layoutParams);

		// Looked up on the activity after addContentView, so the id resolves inside the newly
		// attached layout.
		webView = (GBProgressWebView) activity.findViewById(R.id.gb_tips_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);


		// Cookies are written into the WebView cookie store before loadUrl, so they are in place
		// for the page's first request.
		CookieHelper.getInstance().syncCookies(activity, url);
		webView.loadUrl(url);
		Logger.error("tips url", url);

		activity.findViewById(R.id.btn_tips_webview_close).setOnClickListener(closeListener);

		isShowing = true;
		holdSession();
	}
}
