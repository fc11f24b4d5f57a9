/*
 * Manages a separately installed plugin app used for payment: it checks whether the installed
 * plugin is at the configured version, launches it with purchase and session data, or downloads
 * and installs its APK. openPlugin is the user-facing entry point. If the plugin is installed it
 * is launched; otherwise a dialog's positive button runs startUpdate, which installs a complete
 * earlier download or downloads on a background thread behind a progress dialog. update()
 * downloads silently in the background when no complete copy of the current version is stored.
 * markDownloadFinished records completion in PrefsStore as a full-download flag and a version, and
 * prepareDownload reads both to decide whether the file on disk can be reused.
 */
package com.dg.sdk.iap.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dg.sdk.iap.IapManager;
import com.dg.sdk.model.AuxInfo;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.log.Logger;
import com.el.sdk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppUpdater {
    private static AppUpdater instance;
    /**
     * Set true by markDownloadFinished and never reset within this class.
     */
    public boolean downloadComplete;
    /**
     * Request code for launching the plugin; it is also sent as the "resultCode" extra, and
     * IapManager.onActivityResult matches on it.
     */
    public static int REQUEST_CODE_LAUNCH=26312;
    /**
     * Created by prepareDownload and null until it first runs; IapManager calls install() on it
     * after the unknown-sources screen.
     */
    public ApkInstaller installer;
    /**
     * Set by the download dialog's cancel button; both download loops stop at their next chunk.
     * showDownloadDialog resets it.
     */
    private boolean cancelled = false;
    private String apkFileName ="1.0.apk";
    private Activity activity;
    private String downloadFolder = "tools";
    private String downloadDir;
    /**
     * Percent from 0 to 100, written by the download threads and read by the UI handler.
     */
    private int progress;
    /**
     * Set while update()'s silent download runs; update() returns early while it is true, and the
     * silent loop stops once it turns false.
     */
    private boolean downloading;
    private Dialog progressDialog;
    /**
     * Size in bytes; a file of 1200000 bytes or less never counts as a complete download.
     */
    private int minApkSize =1200000;
    /**
     * This field and downloadFinished are set true only after the checks in prepareDownload pass,
     * and nothing here sets either back to false.
     */
    private boolean apkExists = false;
    private boolean downloadFinished = false;
    private ProgressBar progressBar;
    private Handler handler;

    private AppUpdater() {
    }

    /**
     * FileInputStream.available() gives the bytes left to read, which is the whole length for a
     * freshly opened file. A missing file is created empty and reported as 0, and any exception
     * also gives 0.
     */
    private long getFileSize(File file) {
        long size = 0;
        try {
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                size = fis.available();
                fis.close();
            } else {
                file.createNewFile();
                Log.e("获取文件大小", "文件不存在!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * The first lookup only checks that pkgName exists; the version read is that of
     * config.pluginPackageName. The result is true only when the installed versionCode is at least
     * pluginVersion parsed as an int; with installed 5 and config "6", it returns false. A
     * non-numeric pluginVersion throws NumberFormatException, which is not caught here.
     */
    private boolean isAppInstalled(String pkgName) {
        PackageManager packageManager = activity.getPackageManager();
        try {
            packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            PackageInfo info = packageManager.getPackageInfo(SdkState.getInstance().config.pluginPackageName, 0);
            Long localVersion = Long.valueOf(info.versionCode);
            Long newVersion = Integer.valueOf(SdkState.getInstance().config.pluginVersion).longValue();
            return localVersion >= newVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The price is taken from the first product whose id matches ignoring case, or is left empty
     * if none matches. The target class name is the plugin package name plus a fixed suffix. Debug
     * mode sends baseUrl as the domain, and other modes send backupBaseUrl. currentUser must be
     * non-null. The plugin's answer returns through the host activity to
     * IapManager.onActivityResult.
     */
    private void launchPluginActivity(String productId) {
        String price = "";

        ArrayList<AuxInfo> productList = SdkState.getInstance().config.productList;
        for (int i = 0; i < productList.size(); i++) {
            AuxInfo gbSdkAuxInfo = productList.get(i);
            if (gbSdkAuxInfo.getProductId().equalsIgnoreCase(productId)) {
                price = gbSdkAuxInfo.getPrice();
                break;
            }
        }

        Intent intent = new Intent();
        String packageName = SdkState.getInstance().config.pluginPackageName;
        String intentStr = packageName + ".ui.acitvity.LuanchActivity";
        intent.setComponent(new ComponentName(packageName, intentStr));
        intent.putExtra("domain",SdkState.getInstance().isDebug?ApiUrls.baseUrl:ApiUrls.backupBaseUrl);
        intent.putExtra("gameId", SdkState.getInstance().gameKey);
        intent.putExtra("serverId", SdkState.getInstance().serverId);
        intent.putExtra("roleId", SdkState.getInstance().roleId);
        intent.putExtra("productId", productId);
        intent.putExtra("price", price);
        if(IapManager.getInstance().extraData!=null){
            intent.putExtra("extraData", IapManager.getInstance().extraData);
        }
        intent.putExtra("uid", SdkState.getInstance().currentUser.uid);
        intent.putExtra("token", SdkState.getInstance().currentUser.token);
        intent.putExtra("userName", SdkState.getInstance().currentUser.userName);
        intent.putExtra("resultCode", REQUEST_CODE_LAUNCH+"");
        List<String> ckList = PrefsStore.loadList(activity);
        intent.putStringArrayListExtra("cookies", new ArrayList<>(ckList));
        activity.startActivityForResult(intent, REQUEST_CODE_LAUNCH);
    }

    /**
     * Below Android N the APK goes to a folder on shared external storage; from N it goes to the
     * app-specific external files directory, matching the FileProvider path ApkInstaller uses from
     * N. A file is reused only if it is larger than minApkSize, the full-download flag is set and
     * the saved version equals pluginVersion. The installer is rebuilt on each call, so it always
     * points at the current file name.
     */
    private void prepareDownload() {
        apkFileName =SdkState.getInstance().config.pluginVersion+".apk";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            downloadDir = Environment.getExternalStorageDirectory() + "/" + downloadFolder;
        } else {
            downloadDir = activity.getExternalFilesDir(downloadFolder).getPath();
        }

        File apkFile = new File(downloadDir, apkFileName);
        // getFileSize creates the file when it is missing, so apkFile.exists() below is true even
        // if nothing was downloaded.
        long size = getFileSize(apkFile);
        // Only a download that ran to its end, for this version, counts as complete.
        if (size > minApkSize && PrefsStore.isFullDownload(activity)
                && PrefsStore.getVersion(activity).equals(SdkState.getInstance().config.pluginVersion)) {
            apkExists = apkFile.exists();
            downloadFinished = true;
        }
        installer = new ApkInstaller(activity, downloadDir, apkFileName);
    }

    /**
     * Silent download started by update(). It runs only when external storage is mounted, and
     * reads 1024-byte chunks until end of stream, which is when read returns -1. Progress is
     * downloaded bytes over content length times 100, so 600000 of 1200000 gives 50. A stop
     * through cancelled or downloading leaves a partial file with no full-download flag, so
     * prepareDownload will not accept it.
     */
    private void startDownload() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url;
                    HttpURLConnection urlConnection;
                    InputStream inputStream;
                    int totalSize;
                    File file;
                    FileOutputStream outputStream;
                    byte[] buffer;
                    int bytesRead;
                    int downloadedSize;
                    int totalRead = 0;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File fileDir = new File(downloadDir);
                        if (!fileDir.exists()) {
                            fileDir.mkdir();
                        }
                        url = new URL(SdkState.getInstance().config.pluginDownloadUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        // The connect timeout is in milliseconds, so 250000 is 250 seconds.
                        urlConnection.setConnectTimeout(250000);
                        urlConnection.connect();
                        inputStream = urlConnection.getInputStream();
                        totalSize = urlConnection.getContentLength();
                        file = new File(downloadDir, apkFileName);

                        outputStream = new FileOutputStream(file);
                        buffer = new byte[1024];
                        while (true) {
                            if (cancelled) {
                                break;
                            }
                            if (!downloading) {
                                break;
                            }
                            bytesRead = inputStream.read(buffer);
                            downloadedSize = totalRead + bytesRead;
                            progress = (int) (((float) downloadedSize / totalSize) * 100);
                            Logger.debug("download apk ", progress+"");
                            totalRead = downloadedSize;
                            if (bytesRead >= 0) {
                                progress = (int) (((float) downloadedSize / totalSize) * 100);

                                outputStream.write(buffer, 0, bytesRead);
                            } else {
                                progress = (int) (((float) downloadedSize / totalSize) * 100);
                                markDownloadFinished();
                                break;
                            }
                        }
                        outputStream.close();
                        inputStream.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed download lets a later update() try again.
                    downloading = false;
                }
            }
        }).start();
    }

    /**
     * Clearing downloading first stops any silent download from update() at its next chunk, since
     * that loop checks the flag. Handler() binds to the calling thread's looper, here the UI
     * thread from the dialog flow. Message 1 refreshes the bar, and message 2 closes the dialog
     * and installs. This loop checks only cancelled, and an exception leaves the flags unchanged.
     */
    private void startDownloadWithProgress() {
        downloading = false;
        if (apkExists) {
            return;
        }
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        progressBar.setProgress(progress);
                        break;
                    case 2:
                        progressDialog.dismiss();
                        installDownloadedApk();
                        break;
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url;
                    HttpURLConnection urlConnection;
                    InputStream inputStream;
                    int totalSize;
                    File file;
                    FileOutputStream outputStream;
                    byte[] buffer;
                    int bytesRead;
                    int downloadedSize;
                    int totalRead = 0;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File fileDir = new File(downloadDir);
                        if (!fileDir.exists()) {
                            fileDir.mkdir();
                        }
                        url = new URL(SdkState.getInstance().config.pluginDownloadUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(250000);
                        urlConnection.connect();
                        inputStream = urlConnection.getInputStream();
                        totalSize = urlConnection.getContentLength();
                        file = new File(downloadDir, apkFileName);

                        outputStream = new FileOutputStream(file);
                        buffer = new byte[1024];
                        while (true) {
                            if (cancelled) {
                                break;
                            }
                            bytesRead = inputStream.read(buffer);
                            downloadedSize = totalRead + bytesRead;
                            progress = (int) (((float) downloadedSize / totalSize) * 100);
                            Logger.debug("download apk UI ", progress+"");
                            handler.sendEmptyMessage(1);
                            totalRead = downloadedSize;
                            if (bytesRead >= 0) {
                                progress = (int) (((float) downloadedSize / totalSize) * 100);
                                outputStream.write(buffer, 0, bytesRead);
                            } else {
                                progress = (int) (((float) downloadedSize / totalSize) * 100);
                                // The install is queued before markDownloadFinished posts its own
                                // runnable, so both run later on the UI thread in that order.
                                handler.sendEmptyMessage(2);
                                markDownloadFinished();
                                break;
                            }
                        }
                        outputStream.close();
                        inputStream.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public static synchronized AppUpdater getInstance() {
        if (instance == null) {
            instance = new AppUpdater();
        }
        return instance;
    }

    /**
     * The versions are compared as strings ignoring case, not as numbers. With config "2" and
     * saved "1", compare is positive, so the full-download flag is cleared and the method returns
     * true. Otherwise a download is needed only if the last one did not complete.
     */
    private boolean checkNeedsDownload() {
        String savedVersion = PrefsStore.getVersion(activity);
        int compare = SdkState.getInstance().config.pluginVersion.compareToIgnoreCase(savedVersion);
        if (compare > 0) {
            PrefsStore.saveFullDownloadFlag(activity, false);
            return true;
        }
        return !PrefsStore.isFullDownload(activity);
    }

    /**
     * When a complete download is on disk, the install is posted with a 100 ms delay on the
     * current thread's looper; otherwise the progress dialog starts a new download.
     */
    private void startUpdate() {
        prepareDownload();
        if (apkExists && downloadFinished) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    installDownloadedApk();
                }
            }, 100L);
        } else {
            showDownloadDialog();
        }
    }

    /**
     * Runs on the UI thread. It saves the full-download flag and version that prepareDownload
     * checks on the next run, and clears downloading so update() can run again.
     */
    private void markDownloadFinished() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUpdater.this.downloadFinished = true;
                PrefsStore.saveFullDownloadFlag(activity, true);
                PrefsStore.saveVersion(activity, SdkState.getInstance().config.pluginVersion);
               AppUpdater.this.downloadComplete=true;
                AppUpdater.this.downloading=false;

            }
        });
    }

    /**
     * prepareDownload must run first, to set downloadDir, apkFileName and installer.
     */
    protected void installDownloadedApk() {
        File apkFile =new File(downloadDir, apkFileName);
        if(!apkFile.exists()){
            return;
        }
        installer.install();
    }

    /**
     * Silent path: it returns while a download runs, or when a stored file passes
     * prepareDownload's checks and checkNeedsDownload finds nothing to do. downloading is set on
     * the UI thread before the thread starts, so the loop's first check on that flag passes.
     */
    public void update(Activity activity) {
        if(downloading){
            return;
        }
        this.activity = activity;
        prepareDownload();
        if (apkExists) {
            if (!checkNeedsDownload()) {
                return;
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloading=true;
                startDownload();
            }
        });

    }

    /**
     * The dialog's negative listener is null, so that button only closes the dialog.
     */
    public void openPlugin(Activity activity, String productId) {

        this.activity = activity;
        boolean installed = isPluginInstalled();
        if (installed) {
            launchPluginActivity(productId);
        } else {
            showInstallDialog(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startUpdate();
                }

            }, null);
        }

    }

    /**
     * The positive button uses gb_install_ok and the negative button uses gb_install_cancel. The
     * dialog can't be dismissed from outside, so the user must pick one. The activity field must
     * already be set, as openPlugin does.
     */
    public void showInstallDialog(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        String install = activity.getString(R.string.gb_install_ok);
        String update = activity.getString(R.string.gb_install_cancel);
        String message = activity.getString(R.string.gb_install_message);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, 5);
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder
                .setMessage(message)
                .setPositiveButton(install, positiveListener)
                .setNegativeButton(update, negativeListener)
                .create();

        dialog.show();
    }

    public boolean isPluginInstalled() {
        boolean bool = isAppInstalled(SdkState.getInstance().config.pluginPackageName);
        return bool;
    }

    /**
     * Cancel closes the dialog and sets cancelled, so the loop stops after its current chunk. The
     * partial file is kept but not marked complete.
     */
    protected void showDownloadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.gb_install_title));
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.game_download_dialog_progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.id_progress);
        builder.setView(v);
        builder.setNegativeButton(activity.getString(R.string.gb_install_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelled = true;

            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        // a previous cancel must not stop this new download
        cancelled = false;
        startDownloadWithProgress();

    }

}
