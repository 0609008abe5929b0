/*
 * Web client for the list page: while a page loads it shows a loading dialog kept in the
 * activity's progressDialog field. Addresses with the list page's scheme and authority load inside
 * the WebView, and any other address is handed to an external ACTION_VIEW handler.
 */
package com.baidu.ops.appunion.sdk.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.ops.appunion.sdk.download.DownloadConfig;

class ListWebViewClient extends WebViewClient {
    final AppListActivity activity;

    ListWebViewClient(AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A new dialog is created only when none is showing, so repeated starts from redirects do
        // not stack dialogs.
        if (activity.progressDialog == null || !activity.progressDialog.isShowing()) {
            activity.progressDialog = ProgressDialog.show(activity, "", "正在加载...");
        }
    }

    // only the list page's own site gets the bridge; other addresses open outside
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri page = Uri.parse(DownloadConfig.APP_LIST_URL);
        Uri target = Uri.parse(url);
        if (TextUtils.equals(page.getScheme(), target.getScheme())
                && TextUtils.equals(page.getEncodedAuthority(), target.getEncodedAuthority())) {
            // Returning false lets the WebView load the address itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException e) {
            // When no app can handle the address, the error is swallowed; true is still returned,
            // so nothing loads.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Relies on onPageStarted having set progressDialog before the page finishes.
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }
}
