/*
 * Computes lower-case hex MD5 digests of bytes or of a string's UTF-8 bytes.
 */
package com.baidu.ops.appunion.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

    private HashUtil() {
    }

    /**
     * lower-case hex MD5 of the UTF-8 bytes of the text
     */
    public static String hash(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * lower-case hex MD5 of the bytes
     */
    public static String hash(byte[] bytes) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // b & 0xff turns a negative byte into 0 to 255 and %02x keeps a leading zero, so
                // 0x0a gives 0a and a digest is always 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
