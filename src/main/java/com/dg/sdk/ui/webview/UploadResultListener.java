package com.dg.sdk.ui.webview;

/**
 * Hears an upload's end: the local file's path and the server's answer (null when it failed).
 */
public interface UploadResultListener {
    String onUploadResult(String path, String answer);
}
