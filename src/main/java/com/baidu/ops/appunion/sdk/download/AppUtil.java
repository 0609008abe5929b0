/*
 * Small helpers over the platform's connectivity and package services: whether a network is up,
 * starting an installed app, and a digest of an app's signing certificate.
 */
package com.baidu.ops.appunion.sdk.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.ops.appunion.sdk.util.HashUtil;

public final class AppUtil {

    private AppUtil() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that is still connecting also
        // counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * starts the launch activity of the package; nothing when it has none
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // Needed because the context may be an application context, which can only start an
            // activity into a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * @return hex MD5 of the package's first signing certificate, empty when there is none
     */
    public static String getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                // Only the first certificate counts; HashUtil turns its bytes into 32 lower-case
                // hex digits.
                return HashUtil.hash(info.signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed ends here and yields the empty string.
            e.printStackTrace();
        }
        return "";
    }
}
