/*
 * Callback for the billing request that AppListActivity sends when a download starts; each of its
 * three overrides only delegates to the HttpCallback base implementation.
 */
package com.baidu.ops.appunion.sdk.activity;

import com.baidu.ops.appunion.sdk.net.HttpCallback;

class ListRequestCallback extends HttpCallback {

    final AppListActivity activity;

    ListRequestCallback(AppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFailure(Throwable t, String strMsg) {
        super.onFailure(t, strMsg);
    }

    @Override
    public void onSuccess(String t) {
        super.onSuccess(t);
    }
}
