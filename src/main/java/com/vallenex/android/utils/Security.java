package com.vallenex.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Security {

    /**
     * Digests the text (UTF-8) with the given algorithm.
     *
     * @param text the text to digest
     * @param algorithm a {@link MessageDigest} algorithm name, e.g. "SHA-1"
     * @return the digest as lower-case hex text
     * @throws IllegalArgumentException if the algorithm is not available
     */
    public static String Encrypt(String text, String algorithm) {
        try {
            // Null text throws NullPointerException. The algorithm sets the length: "SHA-1" gives
            // 20 bytes, so 40 hex characters.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask keeps each byte in 0..255, so it prints as exactly two digits: -1
                // becomes "ff".
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }
}
