/*
 * Hosts a full-screen WebView that shows a remote app list page and lets the page drive native
 * actions: starting APK downloads, launching installed apps, and reading device details and which
 * listed apps are installed. onCreate builds the WebView, a DownloadHelper and a package
 * add/remove receiver, and onDestroy unregisters that receiver, so the two calls stay paired.
 * Download and billing URLs are built by appending a salted hash, keys, the CUID,
 * ParamManager.logId and request params to a URL the page supplies. The webView, progressDialog
 * and downloadHelper fields are package-visible so the web client and receiver in this package can
 * read and set them.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.baidu.ops.appunion.sdk.AppUnionSDK;
import com.baidu.ops.appunion.sdk.net.AsyncHttpRequest;
import com.baidu.ops.appunion.sdk.param.ParamManager;
import com.baidu.ops.appunion.sdk.util.HashUtil;
import com.baidu.ops.appunion.sdk.util.ToastUtil;
import com.baidu.ops.appunion.sdk.download.AppUtil;
import com.baidu.ops.appunion.sdk.download.Download;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;
import com.baidu.ops.appunion.sdk.download.DownloadHelper;
import com.baidu.ops.appunion.sdk.download.DownloadManager;
import com.baidu.ops.appunion.sdk.download.DownloadState;
import com.baidu.ops.appunion.sdk.model.AppInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListActivity extends Activity {
    WebView webView;
    ProgressDialog progressDialog;
    DownloadHelper downloadHelper;
    Context context;
    /**
     * Created along with the instance, so it already exists when onCreate registers it; it gets
     * this activity so it can call buildDownloadFromCursor and push results into webView.
     */
    private BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        webView = new WebView(this);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(webView);
        // Built before the receiver is registered, because the receiver queries through this
        // helper as soon as a package broadcast arrives.
        downloadHelper = new DownloadHelper(this);
        setupWebView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, and a filter without a matching data
        // scheme would not match them.
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);

    }

    /**
     * Maps the row at the cursor's current position into a Download; the caller must position the
     * cursor first and remains responsible for closing it.
     */
    final Download buildDownloadFromCursor(final Cursor cursor) {
        Download download = new Download();
        download.mId = cursor.getLong(cursor.getColumnIndex("_id"));
        download.mUrl = cursor.getString(cursor.getColumnIndex("uri"));
        download.mFileName = cursor.getString(cursor
                .getColumnIndex("_data"));
        download.mSavedPath = cursor.getString(cursor
                .getColumnIndex("saved_path_for_user"));
        download.mFileLength = cursor.getLong(cursor.getColumnIndex("total_bytes"));
        download.mCurrentLength = cursor.getLong(cursor.getColumnIndex("current_bytes"));
        // The stored byte count is replaced by the real file size. For example, saved path
        // "/sdcard/dl" and file "App3.apk" give "/sdcard/dl/App3.apk"; if that file is absent, the
        // progress is 0 whatever current_bytes says.
        File downloadFile = new File(download.mSavedPath + File.separator + download.mFileName);
        if (downloadFile.exists()) {
            download.mCurrentLength = downloadFile.length();
        } else {
            download.mCurrentLength = 0;
        }
        download.mState = DownloadState.getState(cursor.getInt(cursor
                .getColumnIndex("status")));
        download.mFailReason = cursor.getString(cursor.getColumnIndex("failreason"));
        download.mMimeType = cursor.getString(cursor
                .getColumnIndex("mimetype"));
        download.mETag = cursor.getString(cursor.getColumnIndex("etag"));
        download.mSourceKey = cursor.getString(cursor.getColumnIndex("saved_source_key_user"));
        // The flags are stored as integers, and only the exact value 1 counts as true.
        download.mNeedNotification = (cursor
                .getInt(cursor.getColumnIndex("notificationneeded")) == 1);
        download.mNotificationShowed = (cursor
                .getInt(cursor.getColumnIndex("notificationshowed")) == 1);

        return download;
    }

    @Override
    public void onBackPressed() {
        // Logs the back action before closing, so the list page is not left through the default
        // back handling.
        ParamManager.getInstance(this).recordAction(3, "back_list", "", "", -1);
        finish();
    }

    @Override
    public void onDestroy() {
        // Balances registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    private void setupWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript has to be on for the page to call the object registered under the name
        // "bd_ops_bt".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(DownloadConfig.APP_LIST_URL);
        webView.addJavascriptInterface(new ListJavascriptBridge(this), "bd_ops_bt");
        webView.setWebViewClient(new ListWebViewClient(this));
    }

    @JavascriptInterface
    public void goBack() {
        finish();
    }

    /**
     * Missing JSON keys fall back to "" or 0 through the opt getters. If the text is not valid
     * JSON, the bill request is skipped, but startAppDownload still runs with whatever fields were
     * set and pos 0.
     */
    @JavascriptInterface
    public void startDownload(String info) {
        AppInfo appInfo = new AppInfo();
        int pos = 0;
        try {
            JSONObject object = new JSONObject(info);
            String sourceKey = object.optString("app_key");
            appInfo.setAppkey(sourceKey);
            appInfo.setDownload_url(object.optString("download_url"));
            appInfo.setApp_name(object.optString("app_name"));
            appInfo.setApp_package(object.optString("app_package"));
            appInfo.setApp_file_size(object.optLong("app_file_size"));
            appInfo.setVersion_code(object.optInt("version_code"));
            pos = object.optInt("pos");
            String openurl = object.optString("bill_url");
            sendBillRequest(openurl, sourceKey, appInfo.getApp_name(), pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startAppDownload(appInfo, pos);
    }

    /**
     * The source argument receives the app name. The appended fields start with "&", so openUrl
     * must already carry a query string. The response goes to ListRequestCallback.
     */
    private void sendBillRequest(String openUrl, String appKey, String source, int pos) {
        String api_key = AppUnionSDK.getInstance(context).getApiKey();
        String secret = "YOUR_SECRET_SALT";
        String cuid = ParamManager.getInstance(context).getCuid();
        // The hash covers the salt followed by the app key, so the request secret differs for each
        // app.
        String requestSecret = HashUtil.hash(secret + appKey);
        String finalOpenUrl = openUrl + "&secret=" + requestSecret + "&app_key=" + appKey + "&api_key=" + api_key + "&log_id=" + ParamManager.logId + "&cuid=" + cuid + "&params=" + ParamManager.getInstance(context).buildRequestParams(2, "download_list", source, pos);
        AsyncHttpRequest requestHandler = new AsyncHttpRequest();
        requestHandler.request(finalOpenUrl, null, new ListRequestCallback(this));
    }

    @JavascriptInterface
    public void openApp(String appInfo) {
        try {
            JSONObject object = new JSONObject(appInfo);
            String packageName = object.optString("app_package");
            AppUtil.launchApp(context, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public String getFbParams() {
        JSONObject fb = new JSONObject();
        try {
            fb.put("os", "Android");
            fb.put("network_type", ParamManager.getInstance(context).getNetworkType(context));
            fb.put("os_version", Build.VERSION.RELEASE);
            fb.put("mobile_model", Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fb.toString();

    }


    @JavascriptInterface
    public String getInstalledKey(String pkgInfos) {
        JSONArray keyArray = new JSONArray();
        List<String> launcherPkgs = Arrays.asList(getLauncherPackages().split(","));
        try {
            JSONArray array = new JSONArray(pkgInfos);
            if (array != null && array.length() > 0) {
                for (int i = 0, count = array.length(); i < count; i++) {
                    JSONObject object = (JSONObject) array.opt(i);
                    String packageName = object.optString("app_package");
                    String appKey = object.optString("app_key");
                    if (launcherPkgs != null && launcherPkgs.contains(packageName)) {
                        keyArray.put(appKey);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyArray.toString();
    }

    // Context.getParams() since API 31: the page's getParams() reaches this through ListJavascriptBridge
    public String getPageParams() {
        String api_key = AppUnionSDK.getInstance(this).getApiKey();
        String secret = "YOUR_SECRET_SALT";
        String cuid = ParamManager.getInstance(this).getCuid();
        // Unlike the download and bill URLs, this secret hashes the salt with the api key, not
        // with an app key.
        String requestSecret = HashUtil.hash(secret + api_key);
        JSONObject params = new JSONObject();
        try {
            params.put("platform", "android");
            params.put("secret", requestSecret);
            params.put("log_id", ParamManager.logId);
            params.put("api_version", "1.1");
            params.put("api_key", AppUnionSDK.getInstance(this).getApiKey());
            params.put("cuid", cuid);
            // A comma-separated list of launchable installed packages, the same string that
            // getLauncherPackages builds.
            params.put("package_name", getLauncherPackages());
            params.put("params", ParamManager.getInstance(this).buildRequestParams(1, "show_list", "", -1));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }


    /**
     * Synchronized so that concurrent calls from the page cannot interleave. Without a network it
     * shows a toast and starts nothing.
     */
    private synchronized void startAppDownload(AppInfo info, int pos) {
        if (!AppUtil.isNetworkAvailable(context)) {
            ToastUtil.show(context, "网络异常，请检查网络后重试");
            return;
        }
        String api_key = AppUnionSDK.getInstance(context).getApiKey();
        String secret = "YOUR_SECRET_SALT";
        String cuid = ParamManager.getInstance(context).getCuid();
        String requestSecret = HashUtil.hash(secret + info.getAppkey());
        String url = info.getDownload_url() + "&secret=" + requestSecret + "&log_id=" + ParamManager.logId + "&platform=android&app_key=" + info.getAppkey() + "&cuid=" + cuid + "&api_key=" + api_key + "&params=" + ParamManager.getInstance(context).buildRequestParams(2, "download_list", info.getApp_name(), pos);
        Download download = new Download();
        // Name plus version code, for example "Foo" at version 12 becomes "Foo12.apk".
        download.mFileName = info.getApp_name() + info.getVersion_code() + ".apk";
        download.mSavedPath = "";
        download.mFileLength = info.getApp_file_size();
        download.mUrl = url;
        download.mMimeType = "application/vnd.android.package-archive";
        download.mSourceKey = info.getSourceKey();
        DownloadManager.getInstance(context).start(download);
    }

    /**
     * Reuses one MAIN/LAUNCHER intent and narrows it to each installed package in turn, keeping
     * the packages that resolve. Names are joined with commas and no trailing comma, for example
     * "a.b,c.d", and the result is "" when none match.
     */
    private String getLauncherPackages() {
        StringBuilder sb = new StringBuilder();
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        final PackageManager packageManager = getPackageManager();
        Intent it = new Intent(Intent.ACTION_MAIN, null);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        int size = packages.size();
        for (int i = 0; i < size; i++) {
            PackageInfo info = packages.get(i);
            it.setPackage(info.packageName);
            if (hasLauncherActivity(packageManager, this, it)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(info.packageName);
            }
        }
        return sb.toString();
    }

    /**
     * Returns true only when the query resolves at least one activity for the package-restricted
     * intent.
     */
    private static boolean hasLauncherActivity(final PackageManager packageManager, final Context context,
                                               final Intent componentIntent) {
        List<ResolveInfo> availableActivities =
                packageManager.queryIntentActivities(componentIntent, 0);
        if (availableActivities == null || availableActivities.size() < 1) {
            return false;
        } else {
            if (availableActivities.iterator().hasNext()) {
                return true;
            }
            return false;
        }
    }
}
