/*
 * Robolectric tests of how AppUnionSDK reads the API key from manifest meta-data and the location
 * from the last known fix.
 */
package com.baidu.ops.appunion.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUnionSDKTest {

    @Test
    public void apiKeyComesFromMetaDataOrIsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        // No meta-data yet, so the empty fallback.
        assertEquals("", AppUnionSDK.getInstance(app).getApiKey());
        Bundle metaData = new Bundle();
        // An int value: getApiKey's String.valueOf turns 12345 into the text 12345.
        metaData.putInt("appunion_api_key", 12345);
        // Edits the package info the shadow package manager hands out, which getApiKey reads on
        // each call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("12345", AppUnionSDK.getInstance(app).getApiKey());
    }

    @Test
    public void locationNeedsPermissionAndKnownLocation() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(116.5);
        location.setLatitude(39.5);
        // Enabled so that getProviders(true) lists gps.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Without either permission the method returns before asking for providers.
        assertEquals("", AppUnionSDK.getInstance(app).getLocationString());
        // Coarse alone is enough.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Longitude comes first.
        assertEquals("116.5,39.5", AppUnionSDK.getInstance(app).getLocationString());
    }
}
