package com.pdragon.common.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The statistics wire format: the payload goes as Base64 of its UTF-8 bytes, signed with the
 * lower-case hex MD5 of the same bytes.
 */
public class CryptUtils {

    public static String encode(String text) {
        // NO_WRAP keeps the text on one line, with no newline every 76 characters.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String sign(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as positive. %032x pads with leading zeros, so a digest
        // starting with a zero byte still gives 32 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
