/*
 * The request encryption shared by ApiClient and its server: AES-CBC with PKCS5 padding and Base64
 * text, under a key and an IV that both sides derive from the request's flayTms timestamp.
 */
package com.dg.sdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * Sixteen hex characters of the digest of the timestamp, salted differently for the IV and the
     * key, so both are AES-128 sized.
     */
    public static String derive(String flayTms, boolean isIv) {
        return EventLogger.hash((isIv ? "iv:" : "key:") + flayTms).substring(0, 16);
    }

    public static String encrypt(String key, String iv, String text) throws UnsupportedEncodingException {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String key, String iv, String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(data, Base64.DEFAULT));
        return new String(plain, "UTF-8");
    }

    private static Cipher cipher(int mode, String key, String iv) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
