/*
 * Reads the device facts that SdkState sends with each request.
 */
package com.dg.sdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dg.sdk.util.log.Logger;

public class DeviceInfo {

    public static String getDeviceId(Context context) {
        // Reads ANDROID_ID from secure settings and returns it as the platform gives it, with no
        // fallback when it is null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The package that installed the app, or "" when unknown.
     */
    public static String getInstallSource(Context context) {
        try {
            // Any failure, such as an unknown package name, is caught and reported as the empty
            // string, the same as having no installer.
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer == null ? "" : installer;
        } catch (Exception e) {
            return "";
        }
    }

    public static void collect(Context context) {
        // Only logs model, OS release, SDK level and screen size in pixels; nothing is stored or
        // returned.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Logger.info("DeviceInfo", "model = " + Build.MODEL + ", os = " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT
                + "), screen = " + metrics.widthPixels + "x" + metrics.heightPixels);
    }
}
