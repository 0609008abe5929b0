/*
 * Stand-in for the device-id library that the SDK is linked with; that library can't be had here.
 * Written from its callers only.
 */
package com.baidu.android.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public final class DeviceId {

    private DeviceId() {
    }

    /**
     * @return the phone's device id when READ_PHONE_STATE is granted and the system gives one, else empty
     */
    public static String getIMEI(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = manager == null ? null : manager.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }
}
