/*
 * Wraps Android runtime permission requests for SDK callers. requestPermission asks for one
 * permission picked by its index in the permissions table and uses that index as the request code,
 * while requestMultiPermissions asks for a caller-supplied set under REQUEST_CODE. The host
 * activity must forward its onRequestPermissionsResult here, where results are routed by code,
 * PermissionCallback.onGranted fires on success, and otherwise a rationale or app-settings dialog
 * appears. The last activity and event listener sit in static fields shared by every call.
 */
package com.dg.sdk.util.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.iap.update.AppUpdater;
import com.dg.sdk.model.SdkState;
import com.el.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionHelper {
    private static final String TAG = "PermissionUtils";

    /**
     * Set by requestMultiPermissions and onMultiResult; read only by showPermissionGuide, which
     * passes it to the update check.
     */
    private static Activity activity;


    /**
     * Returns the ungranted permissions, split by whether Android would show a rationale:
     * isRationale true keeps those that would (denied before), false keeps the rest (never asked,
     * or denied with don't-ask-again). Granted ones never appear. For [CAMERA granted, SEND_SMS
     * denied once, RECORD_AUDIO never asked], true gives [SEND_SMS] and false gives
     * [RECORD_AUDIO]. Returns null, not an empty list, if any check throws.
     */
    public static ArrayList<String> filterPermissions(Activity activity, boolean isRationale, String[] neededPermissions) {
        ArrayList<String> permissionList = new ArrayList<>();
        for (int i = 0; i < neededPermissions.length; ++i) {
            String permission = neededPermissions[i];
            int permResult = PackageManager.PERMISSION_DENIED;
            try{
                permResult = ActivityCompat.checkSelfPermission(activity, permission);
            }catch (RuntimeException e){
                Log.e(TAG, "RuntimeException:" + e.getMessage());
                return null;
            }
            if (permResult != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "getNoGrantedPermission ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED:" + permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    Log.d(TAG, "shouldShowRequestPermissionRationale if");
                    if (isRationale) {
                        permissionList.add(permission);
                    }
                } else {
                    Log.d(TAG, "shouldShowRequestPermissionRationale else");
                    if (!isRationale) {
                        permissionList.add(permission);
                    }
                }
            }

        }
        return permissionList;
    }

    /**
     * Runs AppUpdater's update on the stored activity only when the SdkState config value
     * permissionGuide equals "on", ignoring case; null or any other value skips it.
     */
    private static void showPermissionGuide(){
        SdkState sdkState = SdkState.getInstance();
        String isOpenPermissionGuide = sdkState.config.permissionGuide;
        if(isOpenPermissionGuide != null && isOpenPermissionGuide.equalsIgnoreCase("on")){
            AppUpdater.getInstance().update(activity);
        }
    }

    /**
     * Receives the code of the flow that succeeded: a table index, REQUEST_CODE,
     * REQUEST_RATIONALES_CODE or REQUEST_SETTINGS_CODE.
     */
    public interface PermissionCallback {
        void onGranted(int requestCode);
    }

    public static void requestPermission(final Activity activity, final int requestCode, PermissionCallback callback) {
        if (activity == null) {
            return;
        }

        // requestCode doubles as an index into permissions, so the check below accepts only 0 to
        // 15; for example 8 selects CAMERA.
        Log.i(TAG, "requestPermission requestCode:" + requestCode);
        //permissions may be illegal
        if (requestCode < 0 || requestCode >= permissions.length) {
            Log.w(TAG, "requestPermission illegal requestCode:" + requestCode);
            return;
        }

        final String permission = permissions[requestCode];
        // SDK版本小于23，用户在安装应用的时候就已经自动授予了所有权限。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted(requestCode);
            return;
        }
        // If the check throws, the method returns without requesting anything or calling the
        // callback.
        int permResult = PackageManager.PERMISSION_DENIED;
        try {
            permResult = ActivityCompat.checkSelfPermission(activity, permission);
        } catch (RuntimeException e){
            Log.e(TAG, "RuntimeException:" + e.getMessage());
            return;
        }
        
        if (permResult != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED");
            // The caller's callback waits for the system's answer under this request code.
            pendingCallbacks.put(requestCode, callback);
            // 检查权限授予策略
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Log.i(TAG, "requestPermission shouldShowRequestPermissionRationale");
                // 告知用户需要授予权限的信息
                showRationale(activity, requestCode, permission);
            } else {
                // 没有告知用户的必要，请求权限
                Log.d(TAG, "requestCameraPermission else");
                // The table index is passed as the request code so the result handler can map the
                // answer back to the same permission.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                // 在 onRequestPermissionsResult() 回调获取权限请求结果
                Log.d(TAG, "requestCameraPermission else");
            }
        } else {
            // 直接处理权限
            // 授权成功，您的代码可以使用请求的权限
            Log.d(TAG, "ActivityCompat.checkSelfPermission " +
                    "==== PackageManager.PERMISSION_GRANTED");
            callback.onGranted(requestCode);
        }
    }

    /**
     * Request code to rationale text. It is rebuilt on every showRationale call and holds only the
     * entry for code 2, so lookups for any other code, or before the first rationale, return null;
     * onRequestPermissionsResult also reads it for the settings-dialog hint.
     */
    private static final HashMap<Integer, String> rationaleMessages = new HashMap<>();

    /**
     * The callback of each single-permission request still waiting for the system's answer, by
     * request code; a grant for that code goes to it rather than to the result's own callback.
     */
    private static final HashMap<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();
    /**
     * Shows the text for requestCode in a dialog that closes only through OK, and OK then issues
     * the system request under the same code.
     */
    private static void showRationale(final Activity activity, final int requestCode, final String permission) {
        // 清空 rationaleMessages
        rationaleMessages.clear();
        // 向 rationaleMessages 添加不同请求代码的提示信息
        rationaleMessages.put(PERMISSION_READ_EXTERNAL_FOR_PATCH, activity.getString(R.string.gb_permission_read_external_hint));
        // 显示权限请求提示对话框
        showMessageDialog(activity, rationaleMessages.get(requestCode), new DialogInterface.OnClickListener() {
            // 对话框的确定按钮点击事件
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 直接请求权限
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                Log.d(TAG, "showMessageOKCancel requestPermissions:" + permission);
            }
        });
    }

    /**
     * Index equals request code in requestPermission. Some permissions appear twice, so different
     * codes pick the same one: READ_PHONE_STATE at 0 and 6, READ_EXTERNAL_STORAGE at 1 and 11,
     * WRITE_EXTERNAL_STORAGE at 2 and 12, SEND_SMS at 3 and 13.
     */
    private static final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS
    };

    /**
     * Code 2 selects WRITE_EXTERNAL_STORAGE in the table and is the only code with rationale text.
     */
    private static final int PERMISSION_READ_EXTERNAL_FOR_PATCH = 2;

    /**
     * 100, like 102 and 103, lies above the table range, so these results never reach the
     * per-index branch.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * Set by requestPermissionsWithListener and notified only when its permissions are all held,
     * at once or when a multi-permission result comes back fully granted.
     */
    private static DGSDKListener listener;


    /**
     * Takes the activity's own result arguments. Codes 100, 103 and 102 go to the multi, settings
     * and rationale handlers; any other code is treated as a table index.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {
        if (activity == null) {
            return;
        }
        Log.d(TAG, "requestPermissionsResult requestCode:" + requestCode);

        if(requestCode == REQUEST_CODE){
            onMultiResult(activity, permissions, grantResults, callback);
        } else if(requestCode == PermissionHelper.REQUEST_SETTINGS_CODE){
            onSettingsResult(activity, permissions, grantResults, callback);
        } else if(requestCode == PermissionHelper.REQUEST_RATIONALES_CODE){
            onRationaleResult(activity, permissions, grantResults, callback);
        } else {
            //permissions may be illegal
            if (requestCode < 0 || requestCode >= PermissionHelper.permissions.length) {
                Log.w(TAG, "requestPermissionsResult illegal requestCode:" + requestCode);
                return;
            }
            // A single grant counts only when exactly one result came back and it is granted; an
            // empty result, which Android delivers when a request is interrupted, leads to the
            // settings dialog.
            Log.i(TAG, "onRequestPermissionsResult requestCode:" + requestCode
                    + ",permissions:" + permissions.toString()
                    + ",grantResults:" + grantResults.toString()
                    + ",length:" + grantResults.length);

            // 授权
            PermissionCallback pending = pendingCallbacks.remove(requestCode);
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "onRequestPermissionsResult PERMISSION_GRANTED");
                (pending != null ? pending : callback).onGranted(requestCode);
            }else{
                Log.i(TAG, "onRequestPermissionsResult PERMISSION NOT GRANTED");
                //use dialog
                showSettingsDialog(activity, rationaleMessages.get(requestCode));
            }
        }
    }

    /**
     * Show setting dialog for user this permission is never auth.
     *
     * @param activity this
     */
    public static void showSettingsDialog(final Activity activity, String hint) {
        // OK opens the system App info screen for this package; no callback fires from this path
        // when the user returns.
        showMessageDialog(activity, hint, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //use app settings
                Intent settingsIntent = new Intent();
                // 设置 动作
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // 获取包名
                Log.d(TAG, "getPackageName(): " + activity.getPackageName());
                // 创建 URI
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                // 设置 数据
                settingsIntent.setData(uri);
                // 启动
                activity.startActivity(settingsIntent);
            }
        });
    }

    /**
     * Show dialog
     *
     * @param activity this
     * @param hint     hint text
     * @param listener listener
     */
    public static void showMessageDialog(Activity activity, String hint, DialogInterface.OnClickListener listener) {
        // 获取确定按钮文本
        String okButton = activity.getString(R.string.gb_permission_ok);
        // 创建对话框构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 5);
        // 设置对话框不可点击外部关闭
        builder.setCancelable(false);
        // 设置提示信息和确定按钮
        builder.setMessage(hint).setPositiveButton(okButton, listener).create().show();
    }

    private final static int REQUEST_SETTINGS_CODE = 103;
    private final static int REQUEST_RATIONALES_CODE = 102;

    /**
     * Requests every missing permission in the array under REQUEST_CODE. When never-asked or
     * blocked ones are missing, they are requested together with the rationale ones; the rationale
     * ones alone are requested after an explanatory dialog; if nothing is missing,
     * onGranted(REQUEST_CODE) runs at once, the stored listener hears true, then the permission
     * guide runs. For [CAMERA never asked, SEND_SMS denied once] both are requested now.
     */
    public static void requestMultiPermissions(final Activity activity, final String[] permissions, PermissionCallback callback) {
        // 设置activity变量为当前活动
        PermissionHelper.activity = activity;
        // 过滤未授权的权限列表
        final List<String> permissionsList = filterPermissions(activity, false, permissions);
        // 过滤需要声明并提醒用户的权限列表
        final List<String> shouldRationalePermissionsList = filterPermissions(activity, true, permissions);
        // A null from either filter means a permission check threw; the method then stops without
        // requesting or calling back.
        if(permissionsList == null || shouldRationalePermissionsList == null){
            return;
        }
        Log.d(TAG, "requestMultiPermissions permissionsList:" + permissionsList.size()
                + ",shouldRationalePermissionsList:" + shouldRationalePermissionsList.size());
        // 需要请求权限
        if (permissionsList.size() > 0) {
            // The ones denied before are asked for in the same request, so the result covers them.
            permissionsList.addAll(shouldRationalePermissionsList);
            // 请求权限
            ActivityCompat.requestPermissions(activity,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE);
            Log.d(TAG, "showMessageOKCancel requestPermissions");
            // 需要声明并提醒用户权限
        } else if (shouldRationalePermissionsList.size() > 0) {
            showAlertDialog(activity, activity.getString(R.string.gb_permission_allowed),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 请求未授权的权限
                            ActivityCompat.requestPermissions(activity,
                                    shouldRationalePermissionsList.toArray
                                            (new String[shouldRationalePermissionsList.size()]),
                                    REQUEST_CODE);
                            Log.d(TAG, "showMessageOKCancel requestPermissions");
                        }
                    });
        } else {
            // Nothing is missing: like a full grant in onMultiResult, the stored listener hears true.
            callback.onGranted(REQUEST_CODE);
            if(listener != null){
                listener.message(true);
            }
            showPermissionGuide();
        }
    }

    /**
     * The listener is stored before the request, so both the nothing-missing branch and
     * onMultiResult see it; it replaces any listener from an earlier call.
     */
    public static void requestPermissionsWithListener(final Activity activity, final String[] permissions, PermissionCallback callback,
                                                      DGSDKListener eventListener) {
        listener = eventListener;
        requestMultiPermissions(activity, permissions, callback);
    }

    /**
     * Calls onGranted(REQUEST_RATIONALES_CODE) only if every returned result is granted, and any
     * denial opens the settings dialog; an empty result has no denials and so counts as granted.
     */
    private static void onRationaleResult(Activity activity, String[] permissions, int[] grantResults, PermissionCallback callback) {
        if (activity == null) {
            return;
        }
        Log.d(TAG, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perms = new HashMap<String, Integer>();
        ArrayList<String> notGrantedPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            Log.d(TAG, "permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permissions[i]);
            }
        }
        if (notGrantedPermissions.size() == 0) {
            callback.onGranted(PermissionHelper.REQUEST_RATIONALES_CODE);
        } else {
            showSettingsDialog(activity, activity.getString(R.string.gb_permission_allowed));
        }
    }
    /**
     * Same non-cancelable dialog as showMessageDialog; with no negative button, OK is the only way
     * to close it.
     */
    public static void showAlertDialog(Activity activity, String hint, DialogInterface.OnClickListener listener) {
        String okButton = activity.getString(R.string.gb_permission_ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 5);
        builder.setCancelable(false);
        builder.setMessage(hint).setPositiveButton(okButton, listener).create().show();
    }

    /**
     * Same rule as onRationaleResult, reporting REQUEST_SETTINGS_CODE on success.
     */
    private static void onSettingsResult(Activity activity, String[] permissions, int[] grantResults, PermissionCallback callback) {
        if (activity == null) {
            return;
        }
        Log.d(TAG, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perms = new HashMap<String, Integer>();
        ArrayList<String> notGrantedPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            Log.d(TAG, "permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permissions[i]);
            }
        }
        if (notGrantedPermissions.size() == 0) {
            callback.onGranted(PermissionHelper.REQUEST_SETTINGS_CODE);
        } else {
            showSettingsDialog(activity, activity.getString(R.string.gb_permission_allowed));
        }
    }
    /**
     * Handles REQUEST_CODE results: a full grant, including an empty result array, calls
     * onGranted, notifies the stored listener with true and runs the permission guide.
     */
    private static void onMultiResult(Activity activity, String[] permissions, int[] grantResults, PermissionCallback callback) {
        if (activity == null) {
            return;
        }
        // Refreshed so showPermissionGuide uses the activity that received this result.
        PermissionHelper.activity = activity;
        Log.d(TAG, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perms = new HashMap<String, Integer>();
        ArrayList<String> notGrantedPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            Log.d(TAG, "permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permissions[i]);
            }
        }
        if (notGrantedPermissions.size() == 0) {
            callback.onGranted(PermissionHelper.REQUEST_CODE);
            if(listener != null){
                listener.message(true);
            }
            showPermissionGuide();
        } else {
            String hint = activity.getString(R.string.gb_permission_allowed);
            // Only the returned permissions are filtered again: those Android would still explain
            // are asked for again under REQUEST_CODE after a dialog, a loop that ends when they
            // are granted or permanently denied; if none qualify, the settings dialog opens. For
            // example, SEND_SMS denied once is asked for again, while a don't-ask-again denial
            // goes to settings.
            List<String> shouldRationalePermissionsList = filterPermissions(activity, true, permissions);
            if(shouldRationalePermissionsList.size() > 0){
                showAlertDialog(activity, hint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 请求未授权的权限
                        ActivityCompat.requestPermissions(activity,
                                shouldRationalePermissionsList.toArray
                                        (new String[shouldRationalePermissionsList.size()]),
                                REQUEST_CODE);
                        Log.d(TAG, "showMessageOKCancel requestPermissions");
                    }
                });

            }else{
                showSettingsDialog(activity, hint);
            }
        }

    }
}
