/*
 * Carries show and close requests to the banner on the looper given at construction, so the
 * visibility changes on that thread whatever thread sent SHOW or CLOSE.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Shows or closes the banner on the main thread.
 */
class BannerSwitchHandler extends Handler {
    static final int SHOW = 1;
    static final int CLOSE = 2;

    final BaiduBanner banner;

    BannerSwitchHandler(BaiduBanner banner, Looper looper) {
        super(looper);
        this.banner = banner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == SHOW) {
            banner.setVisibility(View.VISIBLE);
        } else if (msg.what == CLOSE) {
            // GONE also frees the banner's layout space.
            banner.setVisibility(View.GONE);
        }
    }
}
