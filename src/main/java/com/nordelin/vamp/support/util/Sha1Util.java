/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the digest as 40 lowercase hex characters.
 * It returns an empty string if anything throws, including for a null input.
 */
package com.nordelin.vamp.support.util;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class Sha1Util {
    private static final AtomicLong counter = new AtomicLong(1);

    public static String sha1Hex(String data) {
        final StringBuilder sb = new StringBuilder();
        String result = "";
        try {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            final byte[] sha1hash;
            byte[] bytes = data.getBytes("UTF-8");
            sha1.update(bytes, 0, bytes.length);
            sha1hash = sha1.digest();
            for (byte b : sha1hash) {
                // %02X formats a negative byte as its unsigned value, so -1 becomes FF, which is
                // later lowercased to ff.
                sb.append(String.format("%02X", b));
            }
            result = sb.toString().toLowerCase(Locale.US);
        } catch (Exception e) {
            // Falls back to an empty string
        }
        return result;
    }

}
