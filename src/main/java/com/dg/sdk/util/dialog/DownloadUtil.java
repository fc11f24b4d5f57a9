/*
 * The SDK's two-button and download prompts. The fourth argument is the positive button's text and
 * the fifth the negative's; the listener's message(int) gets the DialogInterface constant of the
 * button pressed. The forced download prompt has no second button and cannot be cancelled.
 */
package com.dg.sdk.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dg.sdk.DGSDKListener;

public class DownloadUtil {

    public static void showConfirmDialog(Context context, String title, String message, String positive, String negative, DGSDKListener listener) {
        showDialog(context, title, message, positive, negative, listener);
    }

    public static void showDialog(Context context, String title, String message, String positive, String negative, DGSDKListener listener) {
        build(context, title, message, positive, negative, listener).show();
    }

    public static void startDownload(Context context, String title, String message, String download, String later, DGSDKListener listener) {
        showDialog(context, title, message, download, later, listener);
    }

    public static void startDownload(Context context, String title, String message, String download, boolean forced, DGSDKListener listener) {
        AlertDialog dialog = build(context, title, message, download, null, listener);
        dialog.setCancelable(!forced);
        dialog.show();
    }

    private static AlertDialog build(Context context, String title, String message, String positive, String negative, final DGSDKListener listener) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.message(which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, onClick);
        if (negative != null) {
            builder.setNegativeButton(negative, onClick);
        }
        return builder.create();
    }
}
