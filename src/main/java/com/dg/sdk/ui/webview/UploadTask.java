/*
 * Posts one file as multipart form data with the given form fields. Its arguments are the file's
 * path, its mime type, the url and the file's form field name; the server's answer goes to the
 * listener on the main thread.
 */
package com.dg.sdk.ui.webview;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * An AsyncTask runs only once per instance, so each upload needs a new UploadTask; the path field
 * carries the file from the background step to onPostExecute.
 */
public class UploadTask extends AsyncTask<String, Void, String> {
    private final UploadResultListener listener;
    private final Map<String, String> params;
    private String path;

    public UploadTask(Context context, UploadResultListener listener, Map<String, String> params) {
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected String doInBackground(String... args) {
        // Kept in the field so onPostExecute, on the main thread, hands the listener the same path
        // that was sent.
        path = args[0];
        // Built from the clock, so each request gets a fresh boundary text.
        String boundary = "----gbsdk" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(args[2]).openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // With params {uid=7} and field name file, the body reads --B, the uid part
                    // with value 7, --B, the file part headed filename="a.png" with its
                    // Content-Type, the file's bytes, then --B--; a null value is sent as an empty
                    // field.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n").getBytes("UTF-8"));
                }
            }
            File file = new File(path);
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + args[3] + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: " + args[1] + "\r\n\r\n").getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            // The closing delimiter ends with two extra dashes, and closing the stream finishes
            // the body before the answer is read.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // For an error status getInputStream throws, so an HTTP failure ends in the catch like
            // a network or file error and yields null.
            try (InputStream in = conn.getInputStream()) {
                copy(in, answer);
            }
            return answer.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Stops when read gives -1 at end of stream, or 0.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        // The listener must be non-null; the string it returns is ignored.
        listener.onUploadResult(path, answer);
    }
}
