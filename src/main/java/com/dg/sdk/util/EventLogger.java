/*
 * The request signature's digest and the SDK's one-line event log.
 */
package com.dg.sdk.util;

import com.dg.sdk.util.log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class EventLogger {

    /**
     * Lower-case hex MD5 of the UTF-8 text, the signature ApiClient sends with each query.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void log(String line) {
        Logger.info("EventLogger", line);
    }
}
