/*
 * Stand-in for the device-id library that the SDK is linked with; that library can't be had here.
 * Written from its callers only.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CommonParam {

    private CommonParam() {
    }

    /**
     * @return a stable id of this device: upper-case hex MD5 of its ANDROID_ID and IMEI
     */
    public static String getCUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String text = (androidId == null ? "" : androidId) + DeviceId.getIMEI(context);
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                builder.append(String.format("%02X", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
