/*
 * Converts strings to and from Base64 text for the preference store, turning null into "" both
 * ways.
 */
package com.dg.sdk.util;

import android.util.Base64;

public class Base64Util {
	
    public static String encodeBase64(String input) {
    	if (input == null) return "";
    	
    	final byte[] encodedBA = input.getBytes();
        // NO_WRAP keeps the output on one line, so it can also serve as a preference key.
        final String encoded = Base64.encodeToString(encodedBA, Base64.NO_WRAP);
        
    	return encoded;
    }
    
    public static String decodeBase64(String encoded){
    	if (encoded == null) return "";
    	
    	final byte[] decodedBA = encoded.getBytes();
        final byte[] decodedArr = Base64.decode(decodedBA, Base64.DEFAULT);
        final String decoded = new String(decodedArr);
        
    	return decoded;
    }
}
