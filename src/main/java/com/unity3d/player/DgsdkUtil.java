/*
 * Connects a Unity game to DGSDK: entry points hop onto the current activity's UI thread before
 * calling the SDK, and SDK listener callbacks turn results into JSON strings sent to the Unity
 * object named by back_obj_name. Most results go through UnitySendMessage with an OP field naming
 * the event, while login and purchase results go to their own Unity methods as flat JSON built by
 * mapJsonString. initSDK should run first, because it registers the logout and update listeners
 * that report those events back. A chosen language is kept in SharedPreferences.
 */
package com.unity3d.player;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dg.sdk.DGSDK;
import com.dg.sdk.DGSDKConstant;
import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.DGSDKUserModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DgsdkUtil {

    static DgsdkUtil mInstance;
    /**
     * Name of the Unity GameObject that receives every message, so it must match the object in the
     * scene.
     */
    static String back_obj_name = "DGSDK";

    /**
     * Created on the first call and returned on every later one.
     */
    public static DgsdkUtil getInstance() {
        if (mInstance == null) {
            mInstance = new DgsdkUtil();
        }
        return mInstance;
    }

    static String TAG = "DgsdkUtil";

    public void initSDK(final String gameId, final String userCenterId) {
        // Setup runs later on the UI thread, so initSDK returns before the SDK is initialised and
        // results arrive only through the listeners below.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.e("login", gameId);
                DGSDK.getInstance().initSDK(UnityPlayer.currentActivity, gameId, "YOUR_APP_KEY", false, new DGSDKListener() {

                    @Override
                    public void message(boolean isSuccess) {
                        super.message(isSuccess);
                        Log.i(TAG, "initSDK isSuccess = " + isSuccess);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("OP", "initSDK");
                            json.put("isSuccess", isSuccess);
                            // Sends for example {"OP":"initSDK","isSuccess":true}; isSuccess stays
                            // a JSON boolean here, unlike the "1"/"0" strings used for login and
                            // purchase.
                            UnitySendMessage(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Requests storage write permission; the outcome goes to Unity under OP
                // SetPermission whether it was granted or not.
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                DGSDK.getInstance().setSDKPermission(permissions, new DGSDKListener() {

                    @Override
                    public void message(boolean isSuccess) {
                        super.message(isSuccess);

                        Log.i(TAG, "授权回调成功");

                        try {
                            JSONObject json = new JSONObject();
                            json.put("OP", "SetPermission");
                            json.put("isSuccess", isSuccess);
                            UnitySendMessage(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                DGSDK.getInstance().setLogoutLister(new DGSDKListener() {

                    @Override
                    public void logout(boolean isSuccess, String message) {
                        super.logout(isSuccess, message);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("OP", "Logout");
                            json.put("isSuccess", isSuccess);

                            // A message equal to "1", ignoring case, is reported as NType ByUnity;
                            // any other text is reported as BySDK.
                            if (message.equalsIgnoreCase("1")) {
                                json.put("NType", "ByUnity");
                            } else {
                                json.put("NType", "BySDK");
                            }
                            UnitySendMessage(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                DGSDK.getInstance().setUpdateLister(new DGSDKListener() {
                    @Override
                    public void update(DGSDKConstant.UpdateType type) {
                        super.update(type);
                        Log.i(TAG, "type = " + type);

                        try {
                            JSONObject json = new JSONObject();
                            json.put("OP", "UpdateCheckVerion");
                            //返回值使用字符串形式返回
                            if (type == DGSDKConstant.UpdateType.ForceUpdate) {
                                json.put("Result", "Obligatory");
                            } else if (type == DGSDKConstant.UpdateType.NormalUpdate) {
                                json.put("Result", "NonObligatory");
                            } else {
                                json.put("Result", "Normal");
                            }
                            UnitySendMessage(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });


    }

    //请求更新接口
    public void UpdateCheckVerion() {
        // Only starts the check; the answer reaches Unity as OP UpdateCheckVerion through the
        // update listener that initSDK registers.
        Log.d(TAG, "UpdateCheckVerion: ");
        DGSDK.getInstance().checkUpdate();
    }


    public void SetUserParams(String params) {

    }

    public void CallSDKApplicationQuit() {

    }

    public void SDKCallJson(String json) {


    }

    public void login() {

        // Same UI-thread hop as initSDK; insideLogin makes the SDK call.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                insideLogin();
            }
        });
    }

    private void insideLogin() {
        DGSDK.getInstance().login(UnityPlayer.currentActivity, new DGSDKListener() {

            @Override
            public void loginShowUI() {
                Log.i(TAG, "显示登陆的UI了");
                // If put throws, the catch only logs, and the object is still sent even if OP is
                // missing.
                JSONObject json = new JSONObject();
                try {
                    json.put("OP", "loginShowUI");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UnitySendMessage(json);
            }

            @Override
            public void loginClickLoginType(String loginType) {
                Log.i(TAG, "点击的登陆方式:" + loginType);
                JSONObject json = new JSONObject();
                try {
                    json.put("OP", "loginClickLoginType");
                    json.put("loginType", loginType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnitySendMessage(json);
            }

            @Override
            public void login(boolean isSuccess, String message, DGSDKUserModel model) {

                super.login(isSuccess, message, model);

                // A success sends the user, a failure its status and message, both to
                // CallBack_login.
                if (isSuccess) {
                    Log.i(TAG, "uid = " + model.uid);
                    Log.i(TAG, "userName = " + model.userName);
                    Log.i(TAG, "isBindEmail = " + model.isBindEmail);
                    Log.i(TAG, "logintype = " + model.logintype);

                    // Built as a string map for mapJsonString, so isSuccess is the string "1"
                    // rather than a boolean, and the result goes to CallBack_login instead of
                    // GBSDKCallBackJson.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("status", "1");
                    params.put("isSuccess", "1");
                    params.put("uid", model.uid);
                    params.put("uname", model.userName);
                    params.put("token", model.token);
                    UnityPlayer.UnitySendMessage(back_obj_name, "CallBack_login", mapJsonString(params));
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("status", "0");
                    params.put("isSuccess", "0");
                    params.put("message", message);
                    UnityPlayer.UnitySendMessage(back_obj_name, "CallBack_login", mapJsonString(params));
                }


            }
        });
    }


    private void logout() {

        // Nothing is reported from this path; the only logout report to Unity in this class comes
        // from the listener registered in initSDK.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                insidelogout();
            }
        });
    }


    private void insidelogout() {

        DGSDK.getInstance().logout(UnityPlayer.currentActivity);

    }

    private void roleInfo(final String server_id, final String role_id, final String role_name, final String role_level) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                insideroleInfo(server_id, role_id, role_name, role_level);
            }
        });
    }

    private void insideroleInfo(String server_id, String role_id, String role_name, String role_level) {

        // Role data is forwarded only while the SDK reports a logged-in user; otherwise the call
        // is dropped without any message.
        if (DGSDK.getInstance().isLogined()) {
            Log.i(TAG, "purchase message = " + server_id + "   " + role_id + "   " + role_name + " " + role_level);
            // The positional arguments become the keys serverId, roleId, roleName and roleLevel
            // passed to the SDK's roleInfo.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("serverId", server_id);
            params.put("roleId", role_id);
            params.put("roleName", role_name);
            params.put("roleLevel", role_level);
            DGSDK.getInstance().roleInfo(params);
        }
    }

    private void buy(final String productId, final String timeString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // timeString is handed on unchanged as the SDK's others argument.
                insiderbuy(productId, timeString);
            }
        });
    }

    private void insiderbuy(final String productId, final String others) {

        Log.i(TAG, "111purchase message = " + productId);
        Log.i(TAG, "111purchase message = " + others);

        DGSDK.getInstance().buy(UnityPlayer.currentActivity, productId, others, new DGSDKListener() {

            @Override
            public void purchase(boolean isSuccess, String data) {
                super.purchase(isSuccess, data);

                Log.i(TAG, "purchase message = " + data);
                Log.i(TAG, "purchase isSuccess = " + isSuccess);

                HashMap<String, String> info = new HashMap<String, String>();
                // Success becomes "1" or "0" and the SDK's data string is passed through as
                // message, giving for example {"isSuccess":"1","message":"..."} at CallBack_buy.
                info.put("isSuccess", isSuccess ? "1" : "0");
                info.put("message", data);
                UnityPlayer.UnitySendMessage(back_obj_name, "CallBack_buy", mapJsonString(info));

            }
        });
    }

    //将结果返回到UNITY
    private static void callBack(String funcName, String param) {
        // Unlike UnitySendMessage below, delivery happens on the UI thread rather than the
        // caller's thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                UnityPlayer.UnitySendMessage(back_obj_name, funcName, param);
            }
        });
    }

    /**
     * Copies each entry into a JSONObject, so output key order follows HashMap iteration, not
     * insertion; on any error it logs and returns an empty string instead of throwing.
     */
    private static String mapJsonString(Map<String, String> map) {
        try {
            JSONObject jsonObj = new JSONObject();
            for (String key : map.keySet()) {
                jsonObj.put(key, map.get(key));
            }
            return jsonObj.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    //设置语言
    private void setLanguage(final String language) {
        // Only stores the choice; nothing on this path passes the language to the SDK.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                insiderSetLanguage(language);
            }
        });
    }

    private void insiderSetLanguage(String language) {
        saveLocalLanguage(UnityPlayer.currentActivity, language);
    }

    //保存语言到本地
    public void saveLocalLanguage(Context context, String language) {
        // File name and key are both dg_local_language and must match getLocalLanguage; apply
        // writes to disk in the background, but the in-memory preferences already hold the new
        // value for later reads.
        SharedPreferences prefs = context.getSharedPreferences("dg_local_language", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dg_local_language", language);
        editor.apply();
    }

    //获取本地保存的语言
    public String getLocalLanguage(Context context) {
        // Reads through the application context, using the same file and key that
        // saveLocalLanguage writes.
        Context ctx = context.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("dg_local_language", Context.MODE_PRIVATE);
        return prefs.getString("dg_local_language", "");
    }

    //获取系统默认语言
    public String getDefaultLanguage() {
        //中文且地区为CN时返回zh-cn, 其他中文地区返回zh-hk, 其余返回en
        String mDefaultLanguage = "en";
        String languageDefault = Locale.getDefault().getLanguage();
        String countryDefault = Locale.getDefault().getCountry();
        // Matching uses contains, so zh with country CN gives zh-cn, while zh with TW, HK or an
        // empty country gives zh-hk, and for example fr with FR gives en.
        if (languageDefault.contains("zh")) {
            if (countryDefault.contains("CN")) {
                mDefaultLanguage = "zh-cn";
            } else {
                mDefaultLanguage = "zh-hk";
            }
        }
        return mDefaultLanguage;
    }

    /**
     * Sends directly from the calling thread to the Unity method GBSDKCallBackJson, and the OP
     * field inside the JSON tells Unity which event it is.
     */
    public static void UnitySendMessage(JSONObject json) {
        Log.d(TAG, "UnitySendMessage: " + json.toString());
        UnityPlayer.UnitySendMessage(back_obj_name, "GBSDKCallBackJson", json.toString());
    }
}
