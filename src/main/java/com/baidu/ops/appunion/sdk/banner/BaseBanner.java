/*
 * Abstract FrameLayout that holds a ViewSwitcher for subclasses to fill. It ties rotation and a
 * configuration-change receiver to window visibility. When the window becomes visible it registers
 * the receiver and starts rotation; otherwise it stops rotation and unregisters the receiver.
 * Rotation is driven by message 1001 on a main-looper handler. startRotation posts that message
 * only if none is queued, so repeated calls do not stack messages.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

public abstract class BaseBanner extends FrameLayout {
    public ViewSwitcher viewSwitcher;
    public long bannerInterval;

    //获取配置信息的receiver
    protected ConfigReceiver configReceiver;
    //是否已经注册了configReceiver
    private boolean isReceiverRegistered = false;

    private boolean isAttached = false;
    Handler handler = new RotationHandler(this, Looper.getMainLooper());

    public BaseBanner(Context context) {
        this(context, null);
    }

    public void setBannerInterval(int i) {
        this.bannerInterval = i;
    }

    public BaseBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewSwitcher = new ViewSwitcher(context);
        // The default rotation interval is 5 * 1000; setBannerInterval replaces it.
        bannerInterval = 5 * 1000;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        addView(viewSwitcher, params);
        super.onAttachedToWindow();
        isAttached = true;
        // Starts GONE, so the banner is not shown until its visibility is changed.
        this.setVisibility(GONE);
    }

    public abstract void refresh();

    protected abstract void onDetach();

    /**
     * 停止轮播
     */
    public void stopRotation() {
        handler.removeMessages(1001);
    }

    /**
     * 开始轮播
     */
    public void startRotation() {
        if (!handler.hasMessages(1001)) {
            handler.sendEmptyMessage(1001);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            registerConfigReceiver(getContext());
            if (isAttached) {
                isAttached = false;
            }
            this.startRotation();
        } else {
            this.stopRotation();
            unregisterConfigReceiver(getContext());
        }
    }

    /**
     * 注册configReceiver
     */
    private synchronized void registerConfigReceiver(Context context) {
        // The receiver object is created once and reused across register and unregister cycles;
        // the flag prevents a second registration when VISIBLE is reported repeatedly.
        if (configReceiver == null) {
            configReceiver = new ConfigReceiver(this);
        }
        try {
            if (!isReceiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                context.registerReceiver(configReceiver, filter);
                isReceiverRegistered = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * 注销configReceiver
     */
    private synchronized void unregisterConfigReceiver(Context context) {
        // Both methods are synchronized on this banner so they cannot interleave; the flag keeps a
        // hide without a prior register from calling unregisterReceiver.
        if (configReceiver != null && isReceiverRegistered) {
            context.unregisterReceiver(configReceiver);
            isReceiverRegistered = false;
        }
    }

}
