/*
 * Shared state for the image-pick step: the picker's request code and the URI of the output file.
 */
package com.dg.sdk.ui.webview.jsjava;

import android.net.Uri;

public class UploadConstants {
    public static int IMAGE_REQUEST_CODE = 151;
    public static Uri imageUri;
}
