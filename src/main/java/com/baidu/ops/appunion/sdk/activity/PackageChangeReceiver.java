/*
 * Reports installs and removals of downloaded apps back to the list page. On a package add or
 * remove broadcast it looks up that package's download record through the activity's
 * downloadHelper and rebuilds it with buildDownloadFromCursor. It then calls the page's JavaScript
 * downCheck function with a JSON result.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.ops.appunion.sdk.download.Download;

import org.json.JSONException;
import org.json.JSONObject;

class PackageChangeReceiver extends BroadcastReceiver {

    final AppListActivity activity;

    PackageChangeReceiver(AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // Strips the URI scheme, so "package:com.example.app" becomes "com.example.app".
            String packageName = intent.getDataString().replace("package:", "");
            Cursor cursor = activity.downloadHelper.queryByPackage(packageName);
            // Only the first matching row is used; if no record matches, nothing is sent to the
            // page.
            if (cursor != null && cursor.moveToFirst()) {
                Download download = activity.buildDownloadFromCursor(cursor);
                // Every occurrence of the package name is removed from the stored key; for
                // example, source key "com.x.yK1" with package "com.x.y" gives "K1".
                String installedKey = download.mSourceKey.replace(packageName, "");
                JSONObject result = new JSONObject();
                try {
                    // 1 for an install, 0 for a removal.
                    result.put("download_result", Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? 1 : 0);
                    result.put("app_key", installedKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON is placed inside a single-quoted JavaScript string literal passed to
                // downCheck.
                activity.webView.loadUrl("javascript:downCheck('" + result.toString() + "')");
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
