/*
 * Hosts a WebView that loads the banner page and exposes this object to the page's JavaScript as
 * bd_ops_bt. Through it the page can close or show the banner, fetch request parameters, ask which
 * offered apps are installed, start downloads and launch apps. Request fields come from
 * ParamManager and AppUnionSDK, and each signature field is a hash of a fixed prefix joined with a
 * key. A package add/remove receiver is registered in the constructor, then unregistered and
 * registered again as the view leaves and rejoins a window; packageReceiverRegistered records
 * which state it is in. Screen size and banner height are computed once, in initWebView.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduBannerView extends RelativeLayout {
    Context context;
    WebView webView;

    View.OnClickListener onCloseListener;
    View.OnClickListener onShowListener;
    private int screenSize;
    private int bannerHeight;
    private WindowManager windowManager;
    public String mDetailUrl;
    DownloadHelper downloadHelper;

    int switchInterval = 2000;

    @SuppressWarnings("deprecation")
    public BaiduBannerView(Context context) {
        super(context);
        this.context = context;
        ParamManager.getInstance(context); // sets ParamManager.logId, which getParams and the bill request read first
        initWebView();
        // Listens for package installs and removals; the package data scheme is needed because
        // these broadcasts carry a package: URI.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");

        downloadHelper = new DownloadHelper(context);
        // The receiver is registered here and the flag starts true, so the first
        // onAttachedToWindow does not register it a second time.
        context.registerReceiver(packageReceiver, intentFilter);
    }

    /**
     * Copies one cursor row into a Download by looking each column up by name. It then replaces
     * the stored current_bytes with the actual size of the file at saved path plus file name.
     */
    Download buildDownload(Cursor cursor) {
        Download download = new Download();

        download.mId = cursor.getLong(cursor
                .getColumnIndex("_id"));
        download.mUrl = cursor.getString(cursor
                .getColumnIndex("uri"));
        download.mFileName = cursor
                .getString(cursor
                        .getColumnIndex("_data"));
        download.mSavedPath = cursor
                .getString(cursor
                        .getColumnIndex("saved_path_for_user"));
        download.mFileLength = cursor.getLong(cursor
                .getColumnIndex("total_bytes"));
        download.mCurrentLength = cursor.getLong(cursor
                .getColumnIndex("current_bytes"));

        //更新下载进度
        final File file = new File(download.mSavedPath + File.separator + download.mFileName);
        if (file.exists()) {
            download.mCurrentLength = file.length();
        } else {
            download.mCurrentLength = 0;
        }

        download.mState = DownloadState.getState(cursor.getInt(cursor
                .getColumnIndex("status")));
        download.mFailReason = cursor.getString(cursor
                .getColumnIndex("failreason"));
        download.mMimeType = cursor.getString(cursor
                .getColumnIndex("mimetype"));
        download.mETag = cursor
                .getString(cursor.getColumnIndex("etag"));
        download.mSourceKey = cursor.getString(cursor
                .getColumnIndex("saved_source_key_user"));

        // Flag columns hold integers; only the value 1 counts as true, so 0 or any other value
        // becomes false.
        int needNotification = cursor.getInt(cursor.getColumnIndex("notificationneeded"));
        download.mNeedNotification = (needNotification == 1);

        int notificationShowed = cursor.getInt(cursor.getColumnIndex("notificationshowed"));
        download.mNotificationShowed = (notificationShowed == 1);

        return download;
    }

    // get installed apps that have a launcher activity
    private String getInstalledPackageNames() {
        StringBuilder builder = new StringBuilder();

        final List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);// 获取所有包信息

        PackageManager pManager = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        int packageSize = pInfo.size();

        for (int i = 0; i < packageSize; i++) {
            PackageInfo packageInfo = pInfo.get(i);
            // The same Intent is reused, and setPackage replaces the previous package on each
            // pass, so only the current package is queried.
            launcherIntent.setPackage(packageInfo.packageName);
            if (hasLauncherActivity(pManager, context, launcherIntent)) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(packageInfo.packageName);
            }
        }

        return builder.toString();
    }

    /**
     * is app have launcher activity
     */
    private boolean hasLauncherActivity(PackageManager pManager, Context ctx, Intent launcherIntent) {
        // Returns true when the query yields at least one activity; a null or empty result gives
        // false.
        final List<ResolveInfo> apps = pManager.queryIntentActivities(launcherIntent, 0);
        if (null == apps) {
            return false;
        }
        final int appSize = apps.size();
        if (appSize < 1) {
            return false;
        }
        final Iterator<ResolveInfo> it = apps.iterator();
        if (it.hasNext()) {
            return true;
        } else {
            return false;
        }
    }


    private BroadcastReceiver packageReceiver = new PackageReceiver(this);
    private IntentFilter intentFilter;
    /**
     * Starts true because the constructor has already registered the receiver; the attach and
     * detach hooks flip it so register and unregister calls alternate.
     */
    private boolean packageReceiverRegistered = true;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!packageReceiverRegistered) {
            context.registerReceiver(packageReceiver, intentFilter);
            packageReceiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering only when the flag is set avoids the IllegalArgumentException Android
        // throws for a receiver that is not registered.
        if (packageReceiverRegistered) {
            context.unregisterReceiver(packageReceiver);
            packageReceiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    void refreshView() {

    }

    private void initWebView() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // The shorter side is used so the banner height comes out the same in portrait and
        // landscape.
        if (screenHeight < screenWidth) {
            // use the shorter screen side
            screenSize = screenHeight;
        } else {
            screenSize = screenWidth;
        }

        // Height is 15.625% of the shorter side; for example, 720 px gives 112.5, truncated to 112
        // px.
        bannerHeight = (int) (screenSize * 0.15625f);
        ViewGroup.LayoutParams params_root = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params_root);
        webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(DownloadConfig.BANNER_URL);
        // Each public method below that is marked @JavascriptInterface becomes callable from the
        // page as bd_ops_bt.methodName.
        webView.addJavascriptInterface(this, "bd_ops_bt");
        addView(webView, params_root);
    }

    /**
     * Close Banner
     */
    @JavascriptInterface
    public void goBack() {
        // Requires setOnCloseListener to have been called first; BaiduBanner sets it in initView.
        onCloseListener.onClick(this);
    }

    /**
     * Show Banner
     */
    @JavascriptInterface
    public void showBanner() {
        // Requires setOnShowListener to have been called first; BaiduBanner sets it in initView.
        onShowListener.onClick(this);
    }


    /**
     * Get params
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getParams() {

        // The secret is a hash of the fixed prefix joined with the API key; the bill and download
        // URLs use the same scheme with the app key instead.
        String secKey = "SECRET_SALT_PLACEHOLDER";
        String sec = secKey + AppUnionSDK.getInstance(context).getApiKey();
        String secret = HashUtil.hash(sec);
        JSONObject params = new JSONObject();
        try {
            params.put("platform", "android");
            params.put("secret", secret);
            // Reads the static logId, which the ParamManager.getInstance call in the constructor
            // has already set.
            params.put("log_id", ParamManager.logId);
            params.put("api_version", "1.1");
            params.put("api_key", AppUnionSDK.getInstance(this.context).getApiKey());
            params.put("cuid", ParamManager.getInstance(this.context).getCuid());

            // Sends the comma-joined list of launcher packages from getInstalledPackageNames.
            params.put("package_name", getInstalledPackageNames());

            // Action type 1 with action show_list, an empty app name and sequence -1, so the
            // encoded params carry an empty sequence field.
            params.put("params", ParamManager.getInstance(this.context).buildRequestParams(1, "show_list", "", -1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params.toString();
    }

    /**
     * Download app
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void startDownload(String app) {
        // Parses the app description sent by the page; fields missing from it take the opt
        // defaults, an empty string or 0.
        AppInfo appInfo = new AppInfo();
        int index = 0;
        try {
            JSONObject appJson = new JSONObject(app);
            String appKey = appJson.optString("app_key");
            appInfo.setAppkey(appKey);
            appInfo.setDownload_url(appJson.optString("download_url"));
            appInfo.setApp_name(appJson.optString("app_name"));

            appInfo.setApp_package(appJson.optString("app_package"));
            appInfo.setApp_file_size(appJson.optLong("app_file_size"));
            appInfo.setVersion_code(appJson.optInt("version_code"));
            // pos is the slot position, passed as the sequence to both the bill request and the
            // download parameters.
            index = appJson.optInt("pos");
            //send server bill request
            String billUrl = appJson.optString("bill_url");
            sendBillRequest(billUrl, appKey, appInfo.getApp_name(), index);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The download is started after the bill request has been issued.
        downloadApp(appInfo, index);
    }

    private void sendBillRequest(String billUrl, String appKey, String app_name, int sequence) {
        String secKey = "SECRET_SALT_PLACEHOLDER";
        String sec = secKey + appKey;
        String secret = HashUtil.hash(sec);

        // billUrl must already contain a query string, because every field is appended with a
        // leading &.
        String bill = billUrl
                + "&secret=" + secret
                + "&app_key=" + appKey
                + "&api_key=" + AppUnionSDK.getInstance(this.context).getApiKey()
                + "&log_id=" + ParamManager.logId
                + "&cuid=" + ParamManager.getInstance(this.context).getCuid()
                + "&params=" + ParamManager.getInstance(this.context).
                buildRequestParams(2, "download_list", app_name, sequence);

        BillResponseCallback callback = new BillResponseCallback(this);
        new AsyncHttpRequest().request(bill, null, callback);
    }

    /**
     * Synchronized on this view, so concurrent calls from the page build and start downloads one
     * at a time.
     */
    private synchronized void downloadApp(AppInfo appInfo, int sequence) {
        // With no network, a toast asks the user to check the network and retry, and nothing is
        // downloaded.
        if (!AppUtil.isNetworkAvailable(context)) {
            ToastUtil.show(context, "网络异常，请检查网络后重试");
            return;
        }

        String secKey = "SECRET_SALT_PLACEHOLDER";
        String sec = secKey + appInfo.getAppkey();
        String secret = HashUtil.hash(sec);
        String url = appInfo.getDownload_url()
                + "&secret=" + secret
                + "&log_id=" + ParamManager.logId
                + "&platform=android"

                + "&app_key=" + appInfo.getAppkey()
                + "&cuid=" + ParamManager.getInstance(this.context).getCuid()
                + "&api_key=" + AppUnionSDK.getInstance(this.context).getApiKey()
                + "&params=" + ParamManager.getInstance(this.context).
                buildRequestParams(2, "download_list", appInfo.getApp_name(), sequence);
        Download download = new Download();
        // The file name is the app name followed directly by the version code; name Foo with
        // version 12 gives Foo12.apk.
        download.mFileName = appInfo.getApp_name() + appInfo.getVersion_code() + ".apk";
        download.mSavedPath = "";
        download.mFileLength = appInfo.getApp_file_size();
        download.mUrl = url;
        download.mMimeType = "application/vnd.android.package-archive";
        download.mSourceKey = appInfo.getSourceKey();

        DownloadManager.getInstance(context).start(download);
    }


    /**
     * get installed key
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getInstalledKey(String list) {
        JSONArray keyArray = new JSONArray();
        // Membership is an exact string match against the comma-split launcher package list.
        List<String> packageNames = Arrays.asList(getInstalledPackageNames().split(","));
        try {
            JSONArray jsonArray = new JSONArray(list);
            if (null != jsonArray && jsonArray.length() > 0) {
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    // Builds a JSON array of the app_key values of input entries whose app_package
                    // is installed, kept in input order, for example ["k1"].
                    JSONObject app = (JSONObject) jsonArray.opt(i);
                    String pack = app.optString("app_package");
                    String key = app.optString("app_key");
                    if (packageNames != null && packageNames.contains(pack)) {
                        keyArray.put(key);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyArray.toString();
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void openApp(String appInfo) {
        try {
            JSONObject jsonObject = new JSONObject(appInfo);
            String packageName = jsonObject.optString("app_package");
            AppUtil.launchApp(this.context, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void setOnCloseListener(OnClickListener listener) {
        this.onCloseListener = listener;
    }

    void setOnShowListener(OnClickListener listener) {
        this.onShowListener = listener;
    }

    /**
     * get screen size
     */
    int getScreenSize() {
        return screenSize;
    }

    /**
     * get banner height
     */
    int getBannerHeight() {
        return bannerHeight;
    }


}
