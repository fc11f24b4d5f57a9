/*
 * Sends SDK requests over URLConnection with encrypted payloads. The caller's parameter string is
 * encrypted with a key and IV derived from the current time in seconds, URL-encoded, and sent as
 * data plus flayTms, in the query string for GET or the body for POST. The JSON reply's data and
 * flayTms fields are decrypted the same way, so each call returns plaintext or throws. retryPost
 * repeats a POST on background threads with growing delays until one succeeds. withCommonParams
 * and buildQuery assemble key-sorted device and game parameters plus a signature hashed from their
 * values and the app key.
 */
package com.dg.sdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dg.sdk.DGSDKConstant;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.cookie.CookieHelper;
import com.dg.sdk.util.CryptoUtil;
import com.dg.sdk.util.EventLogger;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * Called on the background SendThread, not the UI thread, with the decrypted reply.
	 */
	public abstract static class ResponseCallback {
		public abstract void onResult(String result);
	}
	
	/**
	 * For example appendQuery("/a", "x=1") gives "/a?x=1", while a null or empty query returns the
	 * url unchanged.
	 */
	public static String appendQuery(String url, String queryString) {
        if (queryString == null || queryString.equals("")) {
            return url;
        } else {
            return url + "?" + queryString;
        }
    }
	
	/**
	 * urlName comes in as the plaintext parameter string. It is encrypted, and the variable is
	 * then reused for the full request URL path?data=...&flayTms=....
	 */
	public static String doGet(String path, String urlName, boolean saveCookies, Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		String resultBuffer = "";
		URLConnection connection = null;


		BufferedReader in = null;
		try {
			Logger.error( "url = " + path +" urlName = ", urlName);

			// The same seconds value both derives the key and IV and travels in the request as
			// flayTms.
			String flayTms = timestamp();


			String data = encryptParams(urlName, flayTms);

			String paramsResult = "data=" + data + "&flayTms=" + flayTms;


			urlName = path + "?" + paramsResult;
			Logger.error("urlName = ", urlName);

			URL getUrl = new URL(urlName);

			connection = getUrl.openConnection();
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			// Connecting and reading each give up after 30 seconds with an exception.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.connect();

			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;

			// Each line is prefixed with a newline, so the buffer starts with one. JSONObject
			// skips that leading whitespace when parsing.
			while ((line = in.readLine()) != null) {
				resultBuffer += "\n" + line;
			}

			// Cookies are saved only when asked; get and post pass false with a null context, so
			// context matters only when this is true.
			if (saveCookies) {
				CookieHelper.getInstance().saveCookies(context, connection);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so the finally block still closes the reader and the caller
			// sees the original exception.
			throw e;

		} finally {
			// 使用finally块来关闭输入流
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		Logger.error( "request reslut = ",resultBuffer);
		// A reply that is not JSON throws JSONException. A missing field makes optString return an
		// empty string, which then goes into decryption.
		JSONObject jsonResult = new JSONObject(resultBuffer);

		String data = jsonResult.optString("data");
		String flayTms = jsonResult.optString("flayTms");


		return decryptResponse(data, flayTms);
	}
	
	/**
	 * Mirrors encryptParams but uses the reply's own flayTms: CryptoUtil.derive with true gives
	 * the IV and with false gives the key.
	 */
	private static String decryptResponse(String data, String flayTms) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		

		String iv = CryptoUtil.derive(flayTms, true);
		String key = CryptoUtil.derive(flayTms, false);


		String result = CryptoUtil.decrypt(key, iv, data);

		return result;
	}
	
	/**
	 * Plain GET with no cookie saving and no context.
	 */
	public static String get(String path, String urlName) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		return doGet(path, urlName, false, null);
	}
	
	public static String post(String path, String param) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		return doPost(path, param, false, null);
	}

	/**
	 * Encrypts with a key and IV derived from flayTms, then URL-encodes the result so characters
	 * special in a query string or form body pass through intact.
	 */
	private static String encryptParams(String param, String flayTms) throws UnsupportedEncodingException {

		String iv = CryptoUtil.derive(flayTms, true);
		String key = CryptoUtil.derive(flayTms, false);

		String desResult = CryptoUtil.encrypt(key, iv, param);
		desResult = URLEncoder.encode(desResult, "UTF-8");

		return desResult;
	}
	
	/**
	 * The URL stays as given and the encrypted parameters go in the request body.
	 */
	public static String doPost(String path, String param, boolean saveCookies, Context context) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";

		URLConnection conn = null;
		try {

            Logger.error("POST url and params ", "url = " + path + " params = " + param);
			String flayTms = timestamp();

			// The body has the same data=...&flayTms=... shape as the GET query string.
			param = "data=" + encryptParams(param, flayTms) + "&flayTms=" + flayTms;

            Logger.error("POST url and params ", "url = " + path + " params = " + param);
			URL realUrl = new URL(path);
			// 打开和URL之间的连接
			conn = realUrl.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");

			// 设置timeout。timeout根据情况而定。
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);

			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(param);
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += "\n" + line;
			}

			if (saveCookies) {
				CookieHelper.getInstance().saveCookies(context, conn);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

        Logger.error( "request reslut = ", result);
		JSONObject jsonResult = new JSONObject(result);

		String data = jsonResult.optString("data");
		String flayTms = jsonResult.optString("flayTms");

		return decryptResponse(data, flayTms);
	}
	
	/**
	 * Returns at once and makes the first attempt on a new thread, with no delay. Each failure
	 * adds increaseDelay before the next try, and it keeps trying until one succeeds. With delay
	 * 1000 and increaseDelay 500, retries come after 1500, 2000, then 2500 ms.
	 */
	public static void retryPost(String path, String param, long delay, long increaseDelay, ResponseCallback callback) {
		new RetryRequest("POST", path, param, delay, increaseDelay, callback).start();
	}
	
	private static class RetryRequest {
		
		private String method;
		private String url;
		private String params;
		private ResponseCallback callback;

		private long retryIncrement = 0;
		private long currentDelay = 0;
		
		private boolean done = false;
		
		private RetryRequest(String method, String url, String params, long delay, long increment, ResponseCallback callback) {
			this.method = method;
			this.url = url;
			this.params = params;
			this.callback = callback;
			
			this.currentDelay = delay;
			this.retryIncrement = increment;
		}
		
		private void start() {
			new SendThread().start();
		}

		/**
		 * Bound to the looper of the thread that calls retryPost, so that thread must have one.
		 * Each message starts a fresh SendThread.
		 */
		private Handler handler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message message) {
				new SendThread().start();
				return false;
			}
		});
		
		/**
		 * Posted with the current delay after a failure; it posts a message to the handler, and
		 * that message launches the next attempt.
		 */
		private Runnable retryRunnable = new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		};
		
		private class SendThread extends Thread {

			@Override
			public void run() {
				// Once a result has been delivered, any later attempt stops here.
				if (done) {
					return;
				}
				
				try {
					String result;
					// retryPost always passes "POST"; the else branch serves any other method
					// name.
					if (method.equals("POST")) {
						result = ApiClient.post(url, params);
					} else {
						result = ApiClient.get(url, params);
					}
					
					// An exception thrown by onResult is caught below like a request failure and
					// schedules another attempt.
					if (callback != null) {
						callback.onResult(result);
					}
					
					done = true;
				} catch (Exception ex) {
					// each failed attempt waits longer before the next one
					currentDelay += retryIncrement;
					
					handler.postDelayed(retryRunnable, currentDelay);
					
					ex.printStackTrace();
				}
			}
			
		}
		
	}
	
	/**
	 * Joins the values in the map's iteration order, each followed by "#", then appends the app
	 * key and hashes. Keys are not included, and a null value contributes "null". With a TreeMap
	 * holding a=1 and b=2, the hashed text is "1#2#" plus the app key.
	 */
	public static String sign(Map<String, String> nameValuePairs) {
		Set<String> keys = nameValuePairs.keySet();
		
		String sign = "";
		for (String key : keys) {
			String value = nameValuePairs.get(key);
			sign += value + "#";
		}
		
		sign += SdkState.getInstance().appKey;

		sign = EventLogger.hash(sign);

		return sign;
	}
	
	public static Map<String, String> withCommonParams(Map<String, String> previousParams) {
		// Plain case-sensitive String order, so uppercase keys sort before lowercase ones. This
		// order fixes the sequence of values in the signature.
		Map<String, String> nameValuePairs = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String aStr, String bStr) {
				return aStr.compareTo(bStr);
			}
		});
		
		// Caller entries go in first, so any common parameter with the same key overwrites the
		// caller's value.
		if (previousParams != null) {
			for (Map.Entry<String, String> entry : previousParams.entrySet()) {
				nameValuePairs.put(entry.getKey(), entry.getValue());
			}
		}

		long timestamp = System.currentTimeMillis();
		// Seconds since the epoch, truncated to int.
		int time = (int) (timestamp / 1000);
		nameValuePairs.put(ConfigReader.getInstance().getSdkVr(), DGSDKConstant.SDKVersion);
		nameValuePairs.put(ConfigReader.getInstance().getMarket(), SdkState.getInstance().platform);
		nameValuePairs.put(ConfigReader.getInstance().getGameId(), SdkState.getInstance().gameKey);
		nameValuePairs.put(ConfigReader.getInstance().getLang(), SdkState.getInstance().language);
		nameValuePairs.put(ConfigReader.getInstance().getPackageName(), SdkState.getInstance().packageName);
		nameValuePairs.put(ConfigReader.getInstance().getGameVr(), SdkState.getInstance().versionName);
		nameValuePairs.put(ConfigReader.getInstance().getDeviceId(), SdkState.getInstance().deviceId);
		nameValuePairs.put("advertisingId", SdkState.getInstance().advertisingId);
		// androidId carries the same deviceId value as the configured device-id key.
		nameValuePairs.put("androidId", SdkState.getInstance().deviceId);
		nameValuePairs.put(ConfigReader.getInstance().getTime(), time + "");

		nameValuePairs.put("model", android.os.Build.MODEL);
        nameValuePairs.put("osSdk", android.os.Build.VERSION.SDK_INT + "");
        nameValuePairs.put("os", android.os.Build.VERSION.RELEASE);

		if (SdkState.getInstance().currentUser != null) {
			String uid = SdkState.getInstance().currentUser.uid;
			// Comparing to "" ignoring case is the same as checking for a non-empty string, so an
			// empty uid is left out.
			if (uid != null && uid.compareToIgnoreCase("") != 0) {
				nameValuePairs.put(ConfigReader.getInstance().getUid(), uid);
			}
		}

		return nameValuePairs;
	}

	/**
	 * Builds key=value& pairs in sorted key order with URL-encoded values, then appends a
	 * signature over the raw values. With a="x y" and b="1" the query is "a=x+y&b=1&signature="
	 * plus the hash of "x y#1#" and the app key. Null values count as empty in both parts.
	 */
	public static String buildQuery(Map<String, String> previousParams) {
		String query = "";
		
		Map<String, String> nameValuePairs = withCommonParams(previousParams);
		Set<String> keys = nameValuePairs.keySet();
		String signStrValue = "";
		try {
			for (String key : keys) {
				String value = nameValuePairs.get(key);
				if (value == null) {
					value = "";
				}
				query += key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
				signStrValue += value + "#";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String sign = signStrValue + SdkState.getInstance().appKey;

		sign = EventLogger.hash(sign);

		query += "signature=" + sign;
		
		return query;

	}

	/**
	 * Current time in whole seconds as text; for example 12345678 ms becomes "12345".
	 */
	private static String timestamp() {
        long timestamp = System.currentTimeMillis();
        int time = (int) (timestamp / 1000);
        return time + "";
    }
}
