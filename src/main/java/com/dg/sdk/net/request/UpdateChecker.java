/*
 * Checks for an app update and reports the result through the static globalListener. checkUpdate
 * stores the Activity and runs UpdateFetchTask on a new thread, which sets downloadUrl and posts
 * UpdateDialogTask to the UI thread; that task may show a download prompt wired to messageListener
 * and then calls notifyUpdate.
 */
package com.dg.sdk.net.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dg.sdk.DGSDKConstant;
import com.dg.sdk.DGSDKListener;
import com.dg.sdk.util.log.Logger;

public class UpdateChecker {
    String downloadUrl;

    DGSDKListener messageListener = new DGSDKListener(){
        @Override
        public void message(int flag) {
            super.message(flag);
            Logger.error("SeaHttpUpdateRequest",""+flag);
            // The prompt's positive button opens downloadUrl in a viewer through ACTION_VIEW.
            if(flag == DialogInterface.BUTTON_POSITIVE){
                openDownloadPage();
            }
        }
    };

    /**
     * 打开下载页面。
     *
     */
    private void openDownloadPage() {
        if(activity == null){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadUrl));
                activity.startActivity(intent);
            }
        });
    }
    /**
     * 通知，检查版本更新的结果。
     */
    void notifyUpdate(final DGSDKConstant.UpdateType type){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(globalListener != null) {
                    globalListener.update(type);
                }
            }
        });
    }

    /**
     * Static, so one listener is shared by every instance; when it is null, results are dropped.
     */
    public static DGSDKListener globalListener;

    private Activity activity;
    public void checkUpdate(Activity activity){
        this.activity = activity;
        new Thread(new UpdateFetchTask(this, activity)).start();
    }
}
