package com.baidu.ops.appunion.sdk.net;

/**
 * Callback of {@link AsyncHttpRequest}; each method runs on the main looper and does nothing by default.
 */
public class HttpCallback {

    public void onStart() {
    }

    public void onSuccess(String t) {
    }

    public void onFailure(Throwable t, String strMsg) {
    }
}
