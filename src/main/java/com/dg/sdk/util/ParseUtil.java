package com.dg.sdk.util;

public class ParseUtil {

    /**
     * Returns the whole number in text, or fallback when text is null or not a number.
     */
    public static int parseIntOrDefault(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
