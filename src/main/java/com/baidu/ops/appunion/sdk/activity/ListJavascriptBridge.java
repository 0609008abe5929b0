package com.baidu.ops.appunion.sdk.activity;

import android.webkit.JavascriptInterface;

/**
 * The list page's bridge {@code bd_ops_bt}. An activity can't hold the page's {@code String getParams()}, as
 * {@code Context.getParams()} has another return type, so the bridge is this object, which hands each call on.
 */
class ListJavascriptBridge {

    final AppListActivity activity;

    ListJavascriptBridge(AppListActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void goBack() {
        activity.goBack();
    }

    @JavascriptInterface
    public void startDownload(String info) {
        activity.startDownload(info);
    }

    @JavascriptInterface
    public void openApp(String appInfo) {
        activity.openApp(appInfo);
    }

    @JavascriptInterface
    public String getFbParams() {
        return activity.getFbParams();
    }

    @JavascriptInterface
    public String getInstalledKey(String pkgInfos) {
        return activity.getInstalledKey(pkgInfos);
    }

    @JavascriptInterface
    public String getParams() {
        return activity.getPageParams();
    }
}
