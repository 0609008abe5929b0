package com.baidu.ops.appunion.sdk.banner;

import android.view.View;

/**
 * The page's goBack(): asks the main thread to close the banner.
 */
class BackClickListener implements View.OnClickListener {

    final BaiduBanner banner;

    BackClickListener(BaiduBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onClick(View v) {
        banner.mainHandler.sendEmptyMessage(BannerSwitchHandler.CLOSE);
    }
}
