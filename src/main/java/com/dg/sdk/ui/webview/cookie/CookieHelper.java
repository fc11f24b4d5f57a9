/*
 * Keeps a cached list of cookie strings, persisted through PrefsStore, and writes it into the
 * WebView cookie store before a page loads. saveCookies takes a connection's set-cookie header
 * values and stores them, except for the account-binding endpoints. syncCookies clears every
 * existing WebView cookie and sets each cached string on the given url.
 */
package com.dg.sdk.ui.webview.cookie;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.PrefsStore;

import java.net.URLConnection;
import java.util.List;

public class CookieHelper {

	private static volatile CookieHelper instance;

	/**
	 * In-memory cache; syncCookies reloads it from PrefsStore only when it is null or empty.
	 */
	public List<String> cookies;

	CookieHelper() {
	}

	public static CookieHelper getInstance() {
		if (instance == null) {
			synchronized (LoginManager2.class) {
				if (instance == null) {
					instance = new CookieHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * loadurl时加载原来存在sp中的cookie
	 */
	public void syncCookies(Context context, String url) {
		if (url == null) {
			Log.i("CookieManager", "url不能为空");
			return;
		}
		if (cookies == null || cookies.size() == 0) {
			cookies = PrefsStore.loadList(context);
		}
		CookieSyncManager.createInstance(context).sync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Existing cookies are removed first, so after the sync the store holds just the cached
		// strings for this url.
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		if (cookies != null) {
            for (String c : cookies) {
                cookieManager.setCookie(url, c);
            }
        }

		CookieSyncManager.getInstance().sync();
	}

	/**
	 * 保存cookie到sp
	 */
	public void saveCookies(Context context, URLConnection urlConnection) {
		List<String> cookieHeader = urlConnection.getHeaderFields().get("set-cookie");
		if (urlConnection != null) {
			String url = urlConnection.getURL().toString();
			// Responses from the bind paths leave both the cache and the stored list unchanged.
			if (url.contains(ApiUrls.fbLoginBindPath) ||
					url.contains(ApiUrls.googleBindPath) ||
					url.contains(ApiUrls.twitterBindPath) ||
					url.contains(ApiUrls.lineBindPath) ||
					url.contains(ApiUrls.bindByEmailPath)) {
				return;
			}
		}

		// A response without set-cookie sets cookies to null, so the next syncCookies falls back
		// to PrefsStore.loadList.
		cookies = cookieHeader;
		PrefsStore.saveList(context, cookieHeader);
	}
}
