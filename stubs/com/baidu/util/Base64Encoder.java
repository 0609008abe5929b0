/*
 * Stand-in for the Base64 utility that the SDK is linked with; that library can't be had here.
 * Hands on to android.util.Base64.
 */
package com.baidu.util;

import android.util.Base64;

public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static byte[] B64Encode(byte[] bytes) {
        return Base64.encode(bytes, Base64.NO_WRAP);
    }
}
