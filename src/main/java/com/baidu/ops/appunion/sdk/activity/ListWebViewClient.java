package com.baidu.ops.appunion.sdk.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ListWebViewClient extends WebViewClient {
    final AppListActivity activity;

    ListWebViewClient(AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.progressDialog = ProgressDialog.show(activity, "", "正在加载...");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }
}
