/*
 * True only for non-null text that wholly matches Android's email pattern.
 */
package com.dg.sdk.util;

import android.util.Patterns;

public class ValidateUtil {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
