/*
 * Shows a short message to the player as a toast.
 */
package com.dg.sdk.util.message;

import android.content.Context;
import android.widget.Toast;

public class MessageHelper {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        show(context, message);
    }
}
