/*
 * Hosts the SDK's main web page on top of an activity, with back, forward, refresh and close
 * buttons, a JavaScript bridge and an image-upload path. show attaches the layout, records the
 * activity, loads the url with synced cookies and registers GBFloat under the name "GBSDK". The
 * show variants store a listener that close notifies once and then clears. An image pick comes
 * back through onActivityResult, which hands the path to uploadFile; the upload result reloads the
 * page and clears GBFloat.uploadCallback. isShowing and the FloatController background and
 * foreground calls bracket the page's lifetime.
 */
package com.dg.sdk.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.floating.FloatController;
import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.ui.webview.cookie.CookieHelper;
import com.dg.sdk.ui.webview.jsjava.DelayedRunner;
import com.dg.sdk.ui.webview.jsjava.GBFloat;
import com.dg.sdk.ui.webview.jsjava.UploadConstants;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.loading.LoadingOverlay;
import com.dg.sdk.util.log.Logger;
import com.el.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WebViewManager {
	/**
	 * Single shared instance, created lazily by getInstance with double-checked locking; volatile
	 * so other threads see a fully constructed object.
	 */
	private static volatile WebViewManager instance;

	private View containerView;
	private GBProgressWebView webView;
	/**
	 * Activity from the latest show call; the loading overlay, the upload task and runOnUiThread
	 * all use it, so show must have run before a pick result arrives.
	 */
	private Activity activity;
	/**
	 * callback is set by showWithListener and listener by showWithJsCallback; close calls
	 * message(true) on each one that is set and then nulls it.
	 */
	private DGSDKListener callback;
	private DGSDKListener listener;

	WebViewManager() {
	}

	public static WebViewManager getInstance() {
		if (instance == null) {
			synchronized (LoginManager2.class) {
				if (instance == null) {
					instance = new WebViewManager();
				}
			}
		}
		return instance;
	}

	// 挂起 session
	private void holdSession() {
		FloatController.getInstance().onBackground();
	}

	// 恢复 session
	private void releaseSession() {
		FloatController.getInstance().onForeground();
	}

	/**
	 * True from the start of show until release or close runs.
	 */
	public boolean isShowing;

	/**
	 * 释放webview
	 */
	public void release() {
		// Unlike close, release does not notify listener or callback; they stay set until a later
		// close or until a show variant reassigns them.
		if (containerView != null && webView != null) {
			webView.release();
			webView.getSettings().setJavaScriptEnabled(false);
			// The view may already be detached, so removeView is called only when it still has a
			// parent.
			if (containerView != null && containerView.getParent() != null) {
				((ViewGroup) containerView.getParent()).removeView(containerView);
			}
		}
		isShowing = false;
		releaseSession();
	}

	/**
	 * 选图结果回调
	 *
	 * @param requestCode 请求码
	 * @param resultCode  结果码
	 * @param data        选图结果
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		Logger.info("test = ", "resultCode" + resultCode);
		String imagePath = "";
		Logger.info("test = ", "imagePath");

		// Results for other request codes are ignored and leave uploadCallback untouched.
		if (requestCode != UploadConstants.IMAGE_REQUEST_CODE) {// 选图
			return;
		}
		// With no result data the pending upload is dropped by clearing uploadCallback, so
		// GBFloat.localImageUpload will accept a new request.
		if (data == null) {
			GBFloat.uploadCallback = null;
			return;
		}
		// The picker returns paths under "select_result"; only the first is used, and a missing or
		// empty list gives "".
		ArrayList<String> paths = data.getStringArrayListExtra("select_result");
		imagePath = paths != null && paths.size() > 0 ? paths.get(0) : "";
		Logger.info("test = ", imagePath);
		handleSelectResult(data, imagePath);
	}

	/**
	 * 处理选图结果集对象=>path
	 */
	private void handleSelectResult(Intent data, String imagePath) {
        // uploadCallback is cleared before the upload starts, so the page can request another
        // upload while this one is still running.
        GBFloat.uploadCallback = null;
		if (data == null) {//用户拒绝选择照片
			GBFloat.uploadCallback = null;
			return;
		}
        // The overlay shown next is dismissed by the upload result runnable in uploadFile.
        selectedImagePath = imagePath;
		//启动一个loading的控件
		LoadingOverlay.show(activity);
		uploadFile(selectedImagePath);//上传

	}

	/**
	 * 图片上传任务
	 *
	 * @param fileUrl 本地图片路径
	 */
	private void uploadFile(final String fileUrl) {

		// The upload endpoint depends on the debug flag in SdkState.
		final String url = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.uploadPath);


		// The MIME type comes from the path's extension, with image/jpeg when none is found; for
		// example "a.png" gives image/png, while an unrecognised extension falls back to
		// image/jpeg.
		String end = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
		String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);

		if (fileType == null) {
			fileType = "image/jpeg";
		}

		final String mime = fileType;
		// The task gets the activity, this result listener and the signed params that
		// GBFloat.localImageUpload built.
		final UploadTask uploadTask = new UploadTask(activity, new UploadResultListener() {

			@Override
			public String onUploadResult(final String path, final String answer) {

				// After a 100 ms delay the answer is parsed and logged, with the status, code,
				// message and data values read under key names from ConfigReader and re-keyed
				// under fixed names. A parse error is caught, so the second block still runs.
				DelayedRunner.runDelayed(100L, new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject jsonObject = new JSONObject(answer);
							String status = jsonObject.optString(ConfigReader.getInstance().getStatus());
							String code = jsonObject.optString(ConfigReader.getInstance().getCode());
							String message = jsonObject.optString(ConfigReader.getInstance().getMessage());
							String data = jsonObject.optString(ConfigReader.getInstance().getData());


							Map<String,Object> jsonMap = new HashMap<>();
							jsonMap.put("status",status);
							jsonMap.put("code",code);
							jsonMap.put("message",message);
							jsonMap.put("data",data);
							JSONObject jsonObject1 = new JSONObject(jsonMap);
							Logger.info("test = jsonStr ",jsonObject1.toString());
						}catch (Exception e){
							e.printStackTrace();
						}


						// On both paths of this block uploadCallback is cleared and the overlay is
						// dismissed; only the success path reloads the page.
						try {
							LoadingOverlay.dismiss();
							webView.reload();
							GBFloat.uploadCallback = null;
						} catch (Exception e) {
							GBFloat.uploadCallback = null;
							e.printStackTrace();
							LoadingOverlay.dismiss();
						}
					}
				});
				// Every result yields null.
				return null;
			}
		}, GBFloat.uploadParamMap);

		// The task is started from the UI thread with the file path, MIME type, endpoint and the
		// literal "upload" as arguments.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uploadTask.executeOnExecutor(Executors.newFixedThreadPool(7),
						new String[]{fileUrl, mime, url, "upload"});
			}
		});
	}

	private String selectedImagePath;

	/**
	 * 显示并初始化webview
	 *
	 * @param activity activcity
	 * @param url      url地址
	 */
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public void show(Activity activity, String url) {
		// The flag and FloatController.onBackground come first, before any view is built.
		isShowing = true;
		holdSession();

		this.activity = activity;

		LayoutInflater inflate = LayoutInflater.from(activity);
		containerView = inflate.inflate(R.layout.game_webview, null);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		activity.addContentView(containerView, layoutParams);

		// Views are found through the activity, so this must follow addContentView.
		webView = activity.findViewById(R.id.gbwebview);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		CookieHelper.getInstance().syncCookies(activity, url);
		// GBFloat is exposed to the page as "GBSDK"; showWithJsCallback calls setJsBridge again
		// after this.
		webView.setJsBridge("GBSDK", GBFloat.class);
		webView.loadUrl(url);

		Logger.error("WebView", "" + url);

		ImageButton btnBack = activity.findViewById(R.id.btn_webview_back);
		btnBack.setOnClickListener(clickListener);
		ImageButton btnForward = activity.findViewById(R.id.btn_webview_forward);
		btnForward.setOnClickListener(clickListener);
		activity.findViewById(R.id.btn_webview_refresh).setOnClickListener(clickListener);
		activity.findViewById(R.id.btn_webview_close).setOnClickListener(clickListener);

		RelativeLayout bar = activity.findViewById(R.id.gb_webview_bar);
		// Bar clicks reach clickListener but match none of its ids, so they trigger no action
		// there.
		bar.setOnClickListener(clickListener);

		webView.setNavigationViews(bar, btnBack, btnForward);
	}

	/**
	 * 提供callback 通知activity
	 *
	 * @param activity activity
	 * @param url      url地址
	 * @param callback callback
	 */
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public void showWithListener(Activity activity, String url, DGSDKListener callback) {
		// The callback is stored before show so that close can notify it.
		this.callback = callback;
		show(activity, url);
	}

	/**
	 * js callback show page
	 *
	 * @param activity          activity
	 * @param pageURL           url地址
	 * @param bridgeName        回调
	 * @param bridgeClass       参数
	 * @param jsCallback        js交互callback
	 */
	public void showWithJsCallback(Activity activity, final String pageURL,
	                               String bridgeName, Class bridgeClass, DGSDKListener jsCallback) {
		listener = jsCallback;
		show(activity, pageURL);
		// This runs after show has already registered the GBSDK bridge and started loading
		// pageURL.
		webView.setJsBridge(bridgeName, bridgeClass);

		// When config.hidePayPage is set, the page still loads but is kept invisible.
		if (SdkState.getInstance().config.hidePayPage){
			hideView();
		}
	}

	/**
	 * 关闭了 containerView/ webview 并且 JavaScriptEnabled false/ 并执行 DGSDKListener
	 */
	public void close() {
		// Listeners are notified only if a page was shown; without one, close still clears
		// isShowing and calls onForeground but leaves the listeners set.
		if (containerView != null && webView != null) {
			webView.release();
			webView.getSettings().setJavaScriptEnabled(false);
			if (containerView != null && containerView.getParent() != null) {
				((ViewGroup) containerView.getParent()).removeView(containerView);
			}
			if (listener != null) {
				listener.message(true);
				listener = null;
			}
			if (callback != null) {
				callback.message(true);
				callback = null;
			}
		}
		isShowing = false;
		releaseSession();
	}

	/**
	 * 隐藏webview 悬浮窗
	 */
	public void hideView() {
		if (containerView != null) {
			// INVISIBLE keeps the view attached and laid out, so the page stays loaded and its
			// bridge stays callable.
			containerView.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * 点击事件 后退按钮 前进按钮 刷新按钮 关闭按钮
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Back, forward and refresh act on whichever webView the latest show created; the
			// close button runs the full close path, including listener notification.
			int id = v.getId();
			if (id == R.id.btn_webview_back) {
				webView.goBack();
			} else if (id == R.id.btn_webview_forward) {
				webView.goForward();
			} else if (id == R.id.btn_webview_refresh) {
				webView.reload();
			} else if (id == R.id.btn_webview_close) {
				close();
			}
		}
	};
}
