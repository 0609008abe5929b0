package com.baidu.ops.appunion.sdk.banner;

import android.view.View;

/**
 * The page's showBanner(): asks the main thread to show the banner.
 */
class ShowClickListener implements View.OnClickListener {

    final BaiduBanner banner;

    ShowClickListener(BaiduBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onClick(View v) {
        banner.mainHandler.sendEmptyMessage(BannerSwitchHandler.SHOW);
    }
}
