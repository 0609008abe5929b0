/*
 * Keeps one process-wide instance that gathers device and app details into the encoded parameter
 * string attached to banner, bill and download requests. The constructor runs init, which reads
 * the package version, fixes the cuid and sets the static logId, and then builds baseParams once.
 * buildRequestParams puts per-call fields (timestamp, previous timestamp, action, sequence,
 * current network) in front of that cached string. It then URL-encodes the whole and
 * Base64-encodes the bytes. prevTimestamp is shared state: each call records its timestamp for the
 * next call to report.
 */
package com.baidu.ops.appunion.sdk.param;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.android.common.util.CommonParam;
import com.baidu.android.common.util.DeviceId;
import com.baidu.ops.appunion.sdk.AppUnionSDK;
import com.baidu.ops.appunion.sdk.download.AppUtil;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;
import com.baidu.util.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ParamManager {

    private static final boolean debug = DownloadConfig.DEBUG;
    private ActivityManager activityManager;

    private String cuid;

    private String packageName;
    private String versionCode;
    private String networkType;

    private Context context;

    private static ParamManager instance;
    /**
     * Static so other classes read it directly; it stays empty until the first getInstance call
     * runs init.
     */
    public static String logId = "";

    /**
     * Empty until the first buildRequestParams call, so the first request reports an empty
     * prev_timestamp.
     */
    private String prevTimestamp = "";
    /**
     * Computed once in the constructor, so device values in it, including the gps location,
     * reflect the moment the singleton was created.
     */
    private String baseParams;

    private String versionName;

    private String signature;

    private ParamManager(Context context) {
        // Holds the application context, so the long-lived singleton does not keep an Activity
        // reachable.
        this.context = context.getApplicationContext();
        // init must run before buildBaseParams, because the base string reads packageName and
        // versionCode, which init sets.
        init();
        baseParams = buildBaseParams();
    }

    private String buildBaseParams() {
        StringBuilder builder = new StringBuilder();
        // Every field starts with &, so baseParams can be appended directly after the per-call
        // fields.
        builder.append("&sdk_version=" + nullToEmpty("1.1"));
        builder.append("&product_version=" + nullToEmpty(versionCode));

        signature = AppUtil.getSignature(context,packageName);
        // sdk_signature is left out entirely when no signature is available, whereas the other
        // fields are sent with an empty value.
        if (!TextUtils.isEmpty(signature)) {
            builder.append("&sdk_signature=" + nullToEmpty(signature));
        }

        String IMEI = DeviceId.getIMEI(context);
        builder.append("&imei=" + nullToEmpty(IMEI));

        String location = AppUnionSDK.getInstance(context).getLocationString();

        builder.append("&gps=" + nullToEmpty(location));

        String imsi = "";
        // The IMSI is read only when READ_PHONE_STATE is granted; without the permission, or when
        // the id is null, the field is sent empty.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imsi = tm.getSubscriberId();
            }
            if (TextUtils.isEmpty(imsi)) {
                imsi = "";
            }
        }
        builder.append("&imsi=" + nullToEmpty(imsi));
        builder.append("&os_version=" + nullToEmpty(Build.VERSION.RELEASE));
        builder.append("&brand=" + nullToEmpty(Build.MANUFACTURER));
        builder.append("&model=" + nullToEmpty(Build.MODEL));
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        builder.append("&resolution=" + nullToEmpty(width + "x" + height));

        String mac = "";
        // The MAC is read only with ACCESS_WIFI_STATE on API level 9 or later; otherwise it is
        // sent empty.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();
                mac = info != null ? info.getMacAddress() : "";
                if (TextUtils.isEmpty(mac)) {
                    mac = "";
                }
            }
        }
        builder.append("&mac=" + nullToEmpty(mac));

        String running_app_list = "";
        List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
        List<PackageInfo> allPackages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < allPackages.size(); i++) {
            PackageInfo pi = allPackages.get(i);
            // Keeps only installed packages without FLAG_SYSTEM, in the order the package manager
            // returns them.
            if ((pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                packageInfos.add(pi);
            }
        }
        int size = packageInfos.size();
        // Caps the list at ten; with 14 user packages only the first 10 are joined, with commas
        // between them and none at the end.
        if (size>10){
            size = 10;
        }
            if (packageInfos != null) {
                for (int i = 0;i<size; i++) {
                    PackageInfo packageInfo = packageInfos.get(i);
                    running_app_list += (packageInfo.packageName);

                    if (i != (size - 1)) {
                        running_app_list += (",");
                    }
                }
            }

        builder.append("&running_app_list=" + nullToEmpty(running_app_list));
        builder.append("&platform=android");
        return builder.toString();
    }

    /**
     * Maps both null and empty to an empty string, so each field's key is appended even when it
     * has no value.
     */
    private String nullToEmpty(String param) {
        if (TextUtils.isEmpty(param)) {
            param = "";
        }
        return param;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; a Context passed on later
     * calls is ignored.
     */
    public static synchronized ParamManager getInstance(Context context) {
        if (instance == null) {
            instance = new ParamManager(context);
        }
        return instance;
    }

    private void init() {
        packageName = context.getPackageName();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // If the package lookup fails, versionCode stays null and product_version is sent
            // empty.
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            versionName = pi.versionName;
            versionCode = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        cuid = getCuid();
        // logId is the cuid followed by the current epoch milliseconds; cuid ABC at time 1000 ms
        // gives ABC1000.
        logId = cuid + System.currentTimeMillis();
    }


    public String buildRequestParams(int actionType, String action, String download_app, int sequence) {
        StringBuilder builder = new StringBuilder();
        // Timestamp is in whole seconds, because the milliseconds are integer-divided by 1000.
        String timestamp = System.currentTimeMillis() / 1000 + "";
        builder.append("timestamp=" + nullToEmpty(timestamp));
        builder.append("&prev_timestamp=" + nullToEmpty(prevTimestamp));
        // Assigned after being written, so each call reports the previous call's timestamp and the
        // next call will report this one.
        prevTimestamp = timestamp;
        builder.append("&download_app_name=" + nullToEmpty(download_app));
        // actionType -1 omits both action_type and action; sequence -1 keeps the sequence key with
        // an empty value.
        if (actionType != -1) {
            builder.append("&action_type=" + actionType);
            builder.append("&action=" + nullToEmpty(action));
        }

        if (sequence != -1) {
            builder.append("&sequence=" + sequence);
        } else {
            builder.append("&sequence=");
        }

        networkType = getNetworkType(context);
        builder.append("&network=" + nullToEmpty(networkType));
        builder.append(baseParams);
        String result = builder.toString();
        try {
            // If UTF-8 encoding fails, result keeps the unencoded string.
            result = URLEncoder.encode(builder.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // After URL encoding the string is pure ASCII, so getBytes gives the same bytes under any
        // ASCII-compatible default charset.
        return new String(Base64Encoder.B64Encode(result.getBytes()));
    }

    public void recordAction(int actionType, String download_app_name, String pkg_name, String fileName, int status) {

    }


    public String getCuid() {

        // Returns the cached value once init has stored it; the call from init itself finds cuid
        // unset, fetches it from CommonParam and URL-encodes it.
        if (!TextUtils.isEmpty(cuid)) {
            return cuid;
        }

        String uid = CommonParam.getCUID(context);

        if (debug) {
            Log.d("BaiduParamManager", "new generated uid " + uid);
        }
        try {
            uid = URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return uid;
    }

    /**
     * Returns an empty string when context is null or no network is connected or connecting. Wifi
     * gives WF; any other type gets a generation label from its subtype, and subtypes not listed
     * stay 2G.
     */
    public String getNetworkType(Context context) {
        String netType = "";
        if (context != null) {
            ConnectivityManager conn = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info == null || !info.isConnectedOrConnecting()) {
                return netType;
            }
            // Lowercased with Locale.ROOT so the comparison does not depend on the device locale.
            String type = info.getTypeName().toLowerCase(Locale.ROOT);
            if (type.equals("wifi")) {
                netType = "WF";
            } else {
                netType = "2G";
                int subType = info.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:

                    case TelephonyManager.NETWORK_TYPE_EDGE:

                    case TelephonyManager.NETWORK_TYPE_GPRS:

                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:

                    case TelephonyManager.NETWORK_TYPE_HSUPA:

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:

                    case TelephonyManager.NETWORK_TYPE_EVDO_A:

                    case TelephonyManager.NETWORK_TYPE_EVDO_B:

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = "4G";
                        break;
                    default:
                        break;
                }
            }
        }
        return netType;
    }

}
