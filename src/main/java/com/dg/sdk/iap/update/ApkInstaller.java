package com.dg.sdk.iap.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.dg.sdk.DGSDKConstant;
import com.el.sdk.R;

import java.io.File;

public class ApkInstaller {
    /**
     * These three fields are set only in the constructor and together name the APK file.
     */
    private Activity activity;
    private String apkDirectory;
    private String apkName;

    public ApkInstaller(Activity activity, String downloadDir, String apkFileName) {
        this.activity = activity;
        apkDirectory = downloadDir;
        apkName = apkFileName;
    }

    private void installWithFileUri() {
        File apkFile = new File(apkDirectory, apkName);
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri=Uri.fromFile(apkFile);

        intent.setDataAndType(uri,
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void installWithFileProvider() {
        File apkFile = new File(apkDirectory, apkName);
        // The authority must match a provider declared as the package name plus ".fileprovider";
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without this grant the installer could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri,
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Reached only on Android O and later, where canRequestPackageInstalls exists. Without
     * permission the user sees a dialog that can't be dismissed by tapping outside it.
     */
    private void checkPermissionAndInstall() {
        boolean has = activity.getPackageManager().canRequestPackageInstalls();
        if(has){
            installWithFileProvider();
        }else{
            String yes =activity.getString(R.string.gb_privacy_ok);
            String tips =activity.getString(R.string.gb_install_allow_source_permission);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,5);
            builder.setCancelable(false);
            AlertDialog permissionDialog = builder.setMessage(tips).setPositiveButton(yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    // The result goes to the host activity, which must pass it to
                    // IapManager.onActivityResult for the install to resume.
                    activity.startActivityForResult(permissionIntent, DGSDKConstant.UNKNOWN_APP_SOURCES_REQUEST_CODE);
                }
            }).setCancelable(false)
                    .create();
            permissionDialog.show();
        }
    }

    public void install() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //校验是否允许安装未知应用
            checkPermissionAndInstall();
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            installWithFileProvider();
        }else{
            installWithFileUri();
        }
    }
}
