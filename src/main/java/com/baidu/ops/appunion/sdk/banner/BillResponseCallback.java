/*
 * Answers a banner's bill request; each override only calls HttpCallback's version, which does
 * nothing, so neither the body nor a failure changes any state here.
 */
package com.baidu.ops.appunion.sdk.banner;

import com.baidu.ops.appunion.sdk.net.HttpCallback;

class BillResponseCallback extends HttpCallback {

    final BaiduBannerView bannerView;

    BillResponseCallback(BaiduBannerView bannerView) {
        this.bannerView = bannerView;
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
