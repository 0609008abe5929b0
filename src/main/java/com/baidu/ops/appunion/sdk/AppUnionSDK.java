package com.baidu.ops.appunion.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * The host app's settings: its API key and the device's location.
 */
public final class AppUnionSDK {
    private static AppUnionSDK instance;

    private final Context context;

    private AppUnionSDK(Context context) {
        this.context = context;
    }

    /**
     * @return the one instance of the application
     */
    public static synchronized AppUnionSDK getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new AppUnionSDK(application);
        }
        return instance;
    }

    /**
     * @return the host's {@code appunion_api_key} meta-data, empty when absent
     */
    public String getApiKey() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("appunion_api_key") != null) {
                return String.valueOf(info.metaData.get("appunion_api_key"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @return the last known location as {@code longitude,latitude}, empty without a location permission or
     * a known location
     */
    public String getLocationString() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location.getLongitude() + "," + location.getLatitude();
            }
        }
        return "";
    }
}
