/*
 * Runs on the UI thread, turning the server's force value into an update type and showing the
 * matching download prompt.
 */
package com.dg.sdk.net.request;

import com.dg.sdk.DGSDKConstant;
import com.dg.sdk.util.dialog.DownloadUtil;

class UpdateDialogTask implements Runnable {
    final UpdateFetchTask fetchTask;
    final String force;
    final String hint;
    final String download;
    final String ok;
    final String later;

    UpdateDialogTask(UpdateFetchTask fetchTask, String force, String hint, String download, String ok, String later) {
        this.fetchTask = fetchTask;
        this.force = force;
        this.hint = hint;
        this.download = download;
        this.ok = ok;
        this.later = later;
    }

    @Override
    public void run() {
        DGSDKConstant.UpdateType type = DGSDKConstant.UpdateType.NoUpdate;
        // "1" shows a prompt with a later option, "2" passes true in its place for the forced
        // variant, and any other value, including the empty string from a missing key, shows
        // nothing and reports NoUpdate.
        if(force != null && force.equals("1")){
            type = DGSDKConstant.UpdateType.NormalUpdate;
            DownloadUtil.startDownload(fetchTask.activity, hint, download, ok, later, fetchTask.checker.messageListener);
        }else if(force != null && force.equals("2")){
            type = DGSDKConstant.UpdateType.ForceUpdate;
            DownloadUtil.startDownload(fetchTask.activity, hint, download, ok, true, fetchTask.checker.messageListener);
        }
        // The listener is notified in every case, after any prompt has been started.
        fetchTask.checker.notifyUpdate(type);

    }
}
