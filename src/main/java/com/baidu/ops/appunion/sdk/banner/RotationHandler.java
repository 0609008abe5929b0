/*
 * Rotates the banner: each 1001 message shows the switcher's next view and queues another 1001
 * after bannerInterval milliseconds, so one message starts a cycle that keeps itself going.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Switches the banner's view on message 1001, and again after each interval.
 */
class RotationHandler extends Handler {

    final BaseBanner banner;

    RotationHandler(BaseBanner banner, Looper looper) {
        super(looper);
        this.banner = banner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1001) {
            banner.viewSwitcher.showNext();
            sendEmptyMessageDelayed(1001, banner.bannerInterval);
        }
    }
}
