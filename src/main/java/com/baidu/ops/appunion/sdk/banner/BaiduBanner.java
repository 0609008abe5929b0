/*
 * Builds a concrete banner on top of BaseBanner. Its constructor creates one BaiduBannerView and
 * hooks that view's close and show callbacks to listener objects that are given this banner. It
 * then adds the view to the inherited ViewSwitcher and picks the hyperspace transition.
 * setAnimationType maps each AnimationType to a matched pair of in and out animations from
 * AnimationUtil and installs both on the switcher.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationSet;

import com.baidu.ops.appunion.sdk.util.AnimationUtil;

public class BaiduBanner extends BaseBanner {
    private String tag = "BaiduBanner";

    Context context;

    private BaiduBannerView bannerView;

    private boolean initialized;

    private int mode = 1;

    public static int displayMode = 1;

    //让webview的关闭事件绑定banner关闭事件
    View.OnClickListener backListener = new BackClickListener(this);

    //让webview的展示事件绑定banner展现事件
    View.OnClickListener showListener = new ShowClickListener(this);

    /**
     * The one-argument form delegates to the two-argument constructor, so initView runs on both
     * paths and context is assigned either way.
     */
    public BaiduBanner(Context context) {
        this(context, null);
        this.context = context;
    }

    public BaiduBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Runs after the BaseBanner constructor has created viewSwitcher, which is why the switcher
     * can receive the banner view here.
     */
    private void initView() {
        setClickable(true);
        initialized = true;

        //add webview
        bannerView = new BaiduBannerView(getContext());
        //set listener
        bannerView.setOnCloseListener(backListener);
        bannerView.setOnShowListener(showListener);
        viewSwitcher.addView(bannerView);
        setAnimationType(AnimationType.ANIMATION_HYPERSPACE);
    }

    @Override
    public void refresh() {

    }

    @Override
    protected void onDetach() {
        if (bannerView != null) {
            bannerView.refreshView();
        }
    }


    /**
     * set animation type in the switch
     *
     * @param type AnimationType
     */
    public void setAnimationType(AnimationType type) {
        AnimationSet inAnimation = null;
        AnimationSet outAnimation = null;
        switch (type) {
            case ANIMATION_FADE:
                inAnimation = AnimationUtil.fadeIn();
                outAnimation = AnimationUtil.fadeOut();
                break;

            case ANIMATION_HYPERSPACE:
                inAnimation = AnimationUtil.hyperspaceIn();
                outAnimation = AnimationUtil.hyperspaceOut();
                break;

            case ANIMATION_PUSHLEFT:
                inAnimation = AnimationUtil.pushLeftIn(this.getContext());
                outAnimation = AnimationUtil.pushLeftOut(this.getContext());
                break;

            case ANIMATION_PUSHUP:
                // Push-up animations are sized from the view's shorter screen side and its derived
                // banner height, so bannerView must already be assigned when this case is chosen,
                // as it is by the time initView calls this method.
                inAnimation = AnimationUtil.pushUpIn(bannerView.getScreenSize(), bannerView.getBannerHeight());
                outAnimation = AnimationUtil.pushUpOut(bannerView.getScreenSize(), bannerView.getBannerHeight());
                break;

            default:
                break;
        }
        // The in and out animations are set together or not at all; the default branch leaves the
        // switcher's current pair unchanged.
        if ((null != inAnimation) && (null != outAnimation)) {
            viewSwitcher.setInAnimation(inAnimation);
            viewSwitcher.setOutAnimation(outAnimation);
        }
    }




    /**
     * Bound to the main looper, so the messages this handler receives are processed on the UI
     * thread.
     */
    Handler mainHandler = new BannerSwitchHandler(this, Looper.getMainLooper());
}
