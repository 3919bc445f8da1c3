package com.lorlador.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request strings with the app secret.
 */
public class CryptUtil {

    /**
     * The keyed SHA-1 (HMAC-SHA1) of data under key, Base64-encoded without line breaks.
     */
    public static String sha1(String data, String key) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
