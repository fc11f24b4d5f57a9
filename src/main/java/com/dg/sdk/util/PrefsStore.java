/*
 * Persists SDK values in private SharedPreferences, one file per value, most of them
 * Base64-encoded through Base64Util, so each save method has a matching load method that decodes
 * what it wrote. A load returns "", false, true, an empty collection or null when nothing was
 * stored, depending on the method. hasNewTimestamp and differsFromStored compare incoming data
 * with what was last saved. The user model has its string fields encoded, then is written with
 * Java serialization, and is restored in reverse order. Writes use apply, which writes to disk in
 * the background, or commit, which writes synchronously and returns whether it succeeded,
 * depending on the method.
 */
package com.dg.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.model.SdkState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrefsStore {

	/**
	 * Each constant below is used both as a SharedPreferences file name and as the single key
	 * inside that file, so every stored value lives in its own private file.
	 */
	public static final String ENVIRON_VERSION_FILE = "gb_share_assistant_version";
	public static final String BASE4_SHARE_ASSISTANT_ENABLED = "YILrxapRGR2IZqe0sGbXsBJW5dcHmRkOsRS9j33KJ6M=";
	public static final String BASE64_SHARE_ASSISTANT_FULL_DOWNLOAD = "gb_share_assistant_isfull_download";
	public static final String BASE64_SHARE_ENVIRON_LIST = "YILrxapRGR2IZqe0sGbXsN32Rdw5DvDdUyq69sHoLxg=";
	public static final String BASE64_SHARE_ASSISTANT_TIMESTAMP = "YILrxapRGR2IZqe0sGbXsESEpFNwcRDdKTiy0uDoG3BFsU7Rk6ygjQ==";
	public static final String BASE64_SHARE_ASSISTANT_USER = "YILrxapRGR2IZqe0sGbXsIfhY9IUTt3F083xdbPBLAE=";
	public static final String BASE64_SHARE_ASSISTANT_CAPPED_VALUE = "YILrxapRGR2IZqe0sGbXsAPJEexD41+KWXbvy+2RRPoipRLm1RJAFw==";
	public static final String BASE64_SHARE_ASSISTANT_MAP = "YILrxapRGR2IZqe0sGbXsC0+n1qQFQzPJUCEeHcmnMU8xI9t4yfI5w==";
	public static final String BASE64_SHARE_ASSISTANT_ENCODED = "YILrxapRGR2IZqe0sGbXsEA2jZF2A7sOORAN8oDWpyQ=";
	public static final String BASE64_SHARE_ASSISTANT_CREDENTIALS = "YIEjfruTFJ6FNbo6hQwCqDQ5+C3rL+dP3lJyDtzuqEf=";
	
	/**
	 * Store data as base64
	 * @param c
	 * @param fileName
	 */
	public static void saveEncoded(Context c, String fileName) {
		if ((fileName != null)&&(fileName instanceof String)) {
			// The name is stored encoded, and loadEncoded reverses the encoding.
			fileName = Base64Util.encodeBase64(fileName);
	        SharedPreferences rp = c.getSharedPreferences(BASE64_SHARE_ASSISTANT_ENCODED, Context.MODE_PRIVATE);
	        Editor editor = rp.edit();
	        editor.putString(BASE64_SHARE_ASSISTANT_ENCODED, fileName);
	        editor.apply();
		}
	}
	
	public static String loadEncoded(Context c) {
		final SharedPreferences myPrefs = 
				c.getSharedPreferences(BASE64_SHARE_ASSISTANT_ENCODED, Context.MODE_PRIVATE);
		if (myPrefs != null){
            // When nothing was stored, the "" default decodes to "", so callers never get null.
            return Base64Util.decodeBase64(myPrefs.getString(BASE64_SHARE_ASSISTANT_ENCODED, ""));
		}
		return "";
	}
	
	/**
	 * Shared across calls to saveList and counts commit retries; it is set back to 0 once a commit
	 * succeeds or the count has reached 10.
	 */
	static int retryCount = 0;
	public static void saveFullDownloadFlag(Context c, boolean flag){
		// Only true is ever written, so once set, isFullDownload keeps returning true while the
		// file exists.
		if (flag){
			SharedPreferences rp = c.getSharedPreferences(BASE64_SHARE_ASSISTANT_FULL_DOWNLOAD, Context.MODE_PRIVATE);
			Editor editor = rp.edit();
			editor.putBoolean(BASE64_SHARE_ASSISTANT_FULL_DOWNLOAD, flag);
			editor.commit();
		}
	}
	
	public static boolean isFullDownload(Context c){
		boolean flag = false;
		SharedPreferences rp = c.getSharedPreferences(BASE64_SHARE_ASSISTANT_FULL_DOWNLOAD, Context.MODE_PRIVATE);
		if (rp != null){
			flag = rp.getBoolean(BASE64_SHARE_ASSISTANT_FULL_DOWNLOAD, false);
		}
		return flag;
	}
	
	public static void saveVersion(Context c, String version){
		// An empty version is ignored, so an earlier stored version is not replaced by an empty
		// one.
		if (((version != null)&&(version.length() == 0))){
			return;
		}
		SharedPreferences rp = c.getSharedPreferences(ENVIRON_VERSION_FILE, Context.MODE_PRIVATE);
		Editor editor = rp.edit();
		editor.putString(ENVIRON_VERSION_FILE, version);
		editor.commit();
	}
	public static String getVersion(Context c){
		String version = "";
		SharedPreferences rp = c.getSharedPreferences(ENVIRON_VERSION_FILE, Context.MODE_PRIVATE);
		if (rp != null){
			version = rp.getString(ENVIRON_VERSION_FILE, "");
		}
		return version;
	}
	/**
	 * Returns the value of the first query parameter with the given name,
	 * or an empty string if there is none.
	 * @param mUrl
	 * @param name
	 * @return
	 */
	public static String getQueryParam(String mUrl, String name){
		String paramValue = "";
		// indexOf gives -1 when there is no '?', so adding 1 makes the whole string be scanned as
		// parameters.
		String paramsUrl = mUrl.substring(mUrl.indexOf("?") + 1);
		String[] params = paramsUrl.split("&");
		for (String p : params){
			// Only a parameter named exactly name counts, and replace strips every "name=" from
			// it; for "a.com?id=3&timestamp=42" with name "timestamp" the result is "42".
			if (p.startsWith(name + "=")){
				paramValue = p.replace(name + "=", "");
				break;
			}
		}
		return paramValue;
	}
	
	public static void saveList(Context c, List<String> saveData) {
		if ((c != null)&&(saveData != null)) {
		
	        SharedPreferences rp = c.getSharedPreferences(BASE64_SHARE_ENVIRON_LIST, Context.MODE_PRIVATE);
	        Editor editor = rp.edit();
	        // The count is written first so loadList knows how many item_i keys to read; items
	        // left over from a longer earlier list stay in the file but are never read.
	        editor.putInt("EnvironNums", saveData.size());
	        for(int i=0; i<saveData.size(); i++) {
	        	String encoded = Base64Util.encodeBase64(saveData.get(i));
	        	
	        	editor.putString("item_" + i, encoded);
	        }
	        // retry a failed commit up to 10 times
	        if (!editor.commit()){
	        	if (retryCount < 10) {
	        		++retryCount;
	        		saveList(c, saveData);
	        	} else {
	        		retryCount = 0;
	        	}
	        } else {
	        	retryCount = 0;
	        }
	        
		}
    }
	
	public static List<String> loadList(Context c) {
		final List<String> environsArray = new ArrayList<String>();
		final SharedPreferences myPrefs = 
				c.getSharedPreferences(BASE64_SHARE_ENVIRON_LIST, Context.MODE_PRIVATE);
		final int count = myPrefs.getInt("EnvironNums", 0);
		
		for (int i = 0; i < count; i++) {
			// A missing item comes back as null, which decodeBase64 turns into "".
			environsArray.add(Base64Util.decodeBase64(myPrefs.getString("item_" + i, null)));
		}

        return environsArray;
    }
	
	public static void clearPrefs(Context c) {
		List<String> environments = new ArrayList<String>();

	    // Only the list file is cleared; every other file of this class is left untouched.
	    SharedPreferences rp = c.getSharedPreferences(BASE64_SHARE_ENVIRON_LIST, Context.MODE_PRIVATE);
	    Editor editor = rp.edit();
	    editor.clear();
	    editor.commit();
	    
	}
	
	/**
	 * Reads the file named by loadData under a key of the same name, which is the layout saveValue
	 * writes; gives "" when absent.
	 */
	public static String getPrefString(Context c, String loadData) {
		String loadString = "";
		final SharedPreferences myPrefs = 
				c.getSharedPreferences(loadData, Context.MODE_PRIVATE);
		if (myPrefs != null){
			loadString = myPrefs.getString(loadData, "");
		}
		return loadString;
	}
	/**
	 * Load the stored map, decoding its keys and values
	 * @param c
	 * @return
	 */
	public static HashMap<String, String> loadMapFromJson(Context c) {
		final SharedPreferences myPrefs = 
				c.getSharedPreferences(BASE64_SHARE_ASSISTANT_MAP, Context.MODE_PRIVATE);
		HashMap<String, String> m = new HashMap<String, String>();
		
		// The empty default makes the JSONArray constructor throw, so a map that was never saved
		// loads as an empty map.
		String jStr = myPrefs.getString(BASE64_SHARE_ASSISTANT_MAP, "");
		try {
			JSONArray jArr = new JSONArray(jStr);
			// Entries from every object in the array are merged; a decoded key that appears again
			// overwrites the earlier value.
			for (int i = 0; i < jArr.length(); i++){
				JSONObject jObj = jArr.getJSONObject(i);
				JSONArray jKeys = jObj.names();
				if (jKeys != null) {
					for (int j = 0; j < jKeys.length(); j++){
						String key = jKeys.getString(j);
						String data = jObj.getString(key);
						m.put(Base64Util.decodeBase64(key), Base64Util.decodeBase64(data));
					}
				}
			}
		} catch (Exception e) {
			// missing or malformed data leaves the map as read so far
		}
		return m;
	}
	public static void saveMapAsJson(Context c, HashMap<String, String> map){
		// All entries go into one object inside a one-element array, the shape loadMapFromJson
		// reads back.
		JSONArray j = new JSONArray();
		Set<Entry<String, String>> set = map.entrySet();
		Iterator<Entry<String, String>> i = set.iterator();
		JSONObject obj = new JSONObject();
		while (i.hasNext()){
			Map.Entry<String, String> me = i.next();
			try {
				obj.put(
						Base64Util.encodeBase64(me.getKey()), 
						Base64Util.encodeBase64(me.getValue()));
			} catch (Exception e) {
				// entries that cannot be put are skipped
			}
			
		}
		j.put(obj);
		SharedPreferences rp = c.getSharedPreferences(
				BASE64_SHARE_ASSISTANT_MAP, 
				Context.MODE_PRIVATE);
		Editor editor = rp.edit();
		editor.putString(BASE64_SHARE_ASSISTANT_MAP, j.toString());
		editor.commit();
	}
	public static void saveValue(Context c, String key, String value){
		// For the key "feedback", compared ignoring case, a non-null value is raised to
		// lastFeedbackTime when lastFeedbackTime sorts after it (lastFeedbackTime "b" with value
		// "a" gives "b"). It is also stored through saveFeedbackTime before the plain store below.
		if (key.compareToIgnoreCase("feedback") == 0 && value != null) {
			if (SdkState.getInstance().lastFeedbackTime.compareToIgnoreCase(value) > 0) {
				value = SdkState.getInstance().lastFeedbackTime;
			}
			saveFeedbackTime(c, value);
		}
		
		if ((value != null)&&(value instanceof String)) {
	        SharedPreferences rp = c.getSharedPreferences(key, Context.MODE_PRIVATE);
	        Editor editor = rp.edit();
            editor.putString(key, value);
	        editor.apply();
		}
	}
	public static void saveFeedbackTime(Context c, String value){
		
		if (value instanceof String) {
	        SharedPreferences rp = 
	        		c.getSharedPreferences(BASE64_SHARE_ASSISTANT_CAPPED_VALUE, Context.MODE_PRIVATE);
	        Editor editor = rp.edit();
            
            // The larger of lastFeedbackTime and value, compared by characters ignoring case, is
            // encoded; with lastFeedbackTime "10" and value "2", "2" is kept because '1' sorts
            // before '2'.
            value = Base64Util.encodeBase64(
            		SdkState.getInstance().lastFeedbackTime.compareToIgnoreCase(value) > 0 ? SdkState.getInstance().lastFeedbackTime : value);
            
	        editor.putString(BASE64_SHARE_ASSISTANT_CAPPED_VALUE, value);
	        editor.apply();
		}
	}
	public static String loadFeedbackTime(Context c){
		final SharedPreferences myPrefs = 
				c.getSharedPreferences(BASE64_SHARE_ASSISTANT_CAPPED_VALUE, Context.MODE_PRIVATE);
		if (myPrefs != null){
            // Returns the decoded feedback time, or "" when none was saved.
            return Base64Util.decodeBase64(myPrefs.getString(BASE64_SHARE_ASSISTANT_CAPPED_VALUE, ""));
		}
		return "";
	}
	public static void saveTimestamp(Context c, String value){
		if ((value != null)&&(value instanceof String)) {
			// Only the timestamp parameter is kept; getQueryParam never returns null, so a url
			// without one stores "", which replaces the earlier timestamp.
			value = getQueryParam(value, "timestamp");
			if ((value != null)&&(value instanceof String)) {
				value = Base64Util.encodeBase64(value);
		        SharedPreferences rp = 
		        		c.getSharedPreferences(BASE64_SHARE_ASSISTANT_TIMESTAMP, Context.MODE_PRIVATE);
		        Editor editor = rp.edit();
		        editor.putString(BASE64_SHARE_ASSISTANT_TIMESTAMP, value);
		        editor.apply();
			}
		}
	}
	public static String loadTimestamp(Context c) {
		final SharedPreferences myPrefs = 
				c.getSharedPreferences(BASE64_SHARE_ASSISTANT_TIMESTAMP, Context.MODE_PRIVATE);
		if (myPrefs != null){
            // This decoded value is what hasNewTimestamp compares an incoming timestamp against.
            return Base64Util.decodeBase64(myPrefs.getString(BASE64_SHARE_ASSISTANT_TIMESTAMP, ""));
		}
		return "";
    }
	/**
	 * Check to see if the url carries a new timestamp:
	 * return TRUE if the timestamp parameter is neither "0"
	 * nor equal to the stored timestamp.
	 * @param c
	 * @param url
	 * @return
	 */
	public static boolean hasNewTimestamp(Context c, String url) {
		if ((url != null)&&(url instanceof String)&&(url.length() > 0)) {
			String t = getQueryParam(url, "timestamp");
			// With "100" stored, "...?timestamp=200" gives true, while "...?timestamp=100" and
			// "...?timestamp=0" give false; calling saveTimestamp with the same url afterwards
			// makes later checks with it return false.
			if ((t != null)&&(t.compareToIgnoreCase("0") != 0)&&(t.compareToIgnoreCase(loadTimestamp(c)) != 0)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Check to see if the parameter data differs from stored data
	 * @param c
	 * @param key
	 * @param data
	 * @return
	 */
	public static boolean differsFromStored(Context c, String key, String data) {
		// The stored side is getPrefString(c, key), which is what saveValue wrote under the same
		// key; null data and "0" never count as different.
		if ((data != null)&&(data.compareToIgnoreCase("0") != 0)&&(data.compareToIgnoreCase(getPrefString(c, key)) != 0)) {
			return true;
		}
		return false;
	}
	
	public static void saveEnabledFlag(final Context c, boolean enabled){
		// Only false is written, and isEnabled defaults to true, so once disabled the flag stays
		// disabled through this class.
		if (enabled) return;
		SharedPreferences rp = c.getSharedPreferences(BASE4_SHARE_ASSISTANT_ENABLED, Context.MODE_PRIVATE);
		Editor editor = rp.edit();
		editor.putBoolean(BASE4_SHARE_ASSISTANT_ENABLED, enabled);
		editor.apply();
	}
	public static boolean isEnabled(final Context c){
		boolean isEnabled = true;
		SharedPreferences rp = c.getSharedPreferences(BASE4_SHARE_ASSISTANT_ENABLED, Context.MODE_PRIVATE);
		if (rp != null){
			isEnabled = rp.getBoolean(BASE4_SHARE_ASSISTANT_ENABLED, true);
		}
		return isEnabled;
	}
	
	
	/**
	 * Save two map values Base64-encoded; the first is stored under a fixed key
	 * and also serves as the key of the second.
	 */
	public static void saveCredentials(Context c,
            final HashMap<String, String> map,
            final String UID,
            final String TOKEN) {
		
		if (map != null){
			// Values are looked up under the caller's key names; a missing entry becomes ""
			// through encodeBase64.
			String kssid = map.get(UID);
			String plat = map.get(TOKEN);
			
			kssid = Base64Util.encodeBase64(kssid);
			plat = Base64Util.encodeBase64(plat);
			
			SharedPreferences rp = 
					c.getSharedPreferences(BASE64_SHARE_ASSISTANT_CREDENTIALS, Context.MODE_PRIVATE);
	        Editor editor = rp.edit();
	        
	        editor.putString(BASE64_SHARE_ASSISTANT_CREDENTIALS, kssid);
	        // The second value is stored under the encoded first value as its key, so
	        // loadCredentials must read the fixed key first to find it; saving a different first
	        // value leaves the older pair's entry in the file.
	        editor.putString(kssid, plat);
	        editor.commit();
		} 
	}
	
	/**
	 * Load the two values stored by saveCredentials, decoded
	 * @param c
	 * @return
	 */
	public static HashMap<String, String> loadCredentials(Context c, final
			String UID, final
			String TOKEN) {
		final SharedPreferences myPrefs = 
				c.getSharedPreferences(BASE64_SHARE_ASSISTANT_CREDENTIALS, Context.MODE_PRIVATE);
		
		HashMap<String, String> map = new HashMap<String, String>();
		if (myPrefs != null){
			// When nothing was saved both reads give "", so the map holds "" under both names.
			String kssid = myPrefs.getString(BASE64_SHARE_ASSISTANT_CREDENTIALS, "");
			String plat = myPrefs.getString(kssid, "");
			
			kssid = Base64Util.decodeBase64(kssid);
			plat = Base64Util.decodeBase64(plat);
			
			map.put(UID, kssid);
			map.put(TOKEN, plat);
		}
		return map;
    }
	
	/**
     * Store the DGSDKUserModel with its string fields Base64-encoded
     * @param c
     */
    public static void saveUser(Context c, final DGSDKUserModel u) throws Exception{
    	if (!(u instanceof Serializable)) {
    		throw new Exception("User must implements Serializable");
    	}
    	// A fresh model receives encoded copies of the fields copied below, so the caller's u is
    	// not changed; psd keeps the model's default when u.psd is null.
    	DGSDKUserModel user = new DGSDKUserModel();
    	SharedPreferences rp = c.getSharedPreferences(
    			BASE64_SHARE_ASSISTANT_USER, 
    			Context.MODE_PRIVATE);
        Editor editor = rp.edit();
    	ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
			ObjectOutputStream so = new ObjectOutputStream(bo);
			
			if (u.psd != null) user.psd = Base64Util.encodeBase64(u.psd);
        	user.uid = Base64Util.encodeBase64(u.uid);
        	user.userName = Base64Util.encodeBase64(u.userName);
        	user.token = Base64Util.encodeBase64(u.token);
        	user.cookie = Base64Util.encodeBase64(u.cookie);
        	user.isBindEmail = u.isBindEmail;
        	user.logintype = u.logintype;
        	
        	so.writeObject(user);
			// The serialized bytes are encoded with the DEFAULT flag, which can insert line
			// breaks; loadUser decodes them with the same flag.
			String str = new String(Base64.encode(bo.toByteArray(), Base64.DEFAULT));
			editor.putString(BASE64_SHARE_ASSISTANT_USER, str);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
    }
    
    public static DGSDKUserModel loadUser(Context c){
    	SharedPreferences myPrefs = 
    			c.getSharedPreferences(BASE64_SHARE_ASSISTANT_USER, 
    					Context.MODE_PRIVATE);
    	final String saveStr = myPrefs.getString(BASE64_SHARE_ASSISTANT_USER, "");
    	Object obj = null;
    	ObjectInputStream si;
		try {
			// An empty stored string decodes to no bytes, the ObjectInputStream constructor then
			// throws an IOException, and a user that was never saved yields null.
			si = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saveStr.getBytes(), Base64.DEFAULT)));
			
			 obj = si.readObject();
			DGSDKUserModel user = (DGSDKUserModel)obj;
	    	if (user != null) {
				EventLogger.log("1");
	    		
	    		// Fields are decoded back in place; a null field becomes "" through decodeBase64.
	    		user.psd = Base64Util.decodeBase64(user.psd);
	    		user.uid = Base64Util.decodeBase64(user.uid);
	    		user.userName = Base64Util.decodeBase64(user.userName);
	    		user.token = Base64Util.decodeBase64(user.token);
	    		user.cookie = Base64Util.decodeBase64(user.cookie);
	    	}
	    	return user;
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
    	
		return null;
    }
}
