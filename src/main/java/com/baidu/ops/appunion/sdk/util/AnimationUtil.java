/*
 * Builds the banner switcher's enter and exit animations in code; each call returns a new set
 * lasting 500 ms, and each In method has an Out partner that plays the reverse motion.
 */
package com.baidu.ops.appunion.sdk.util;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * In and out animations of the banner's switcher, built in code.
 */
public final class AnimationUtil {

    private static final long DURATION = 500;

    private AnimationUtil() {
    }

    public static AnimationSet fadeIn() {
        return set(new AlphaAnimation(0f, 1f));
    }

    public static AnimationSet fadeOut() {
        return set(new AlphaAnimation(1f, 0f));
    }

    public static AnimationSet hyperspaceIn() {
        // Scale from nothing to full size and a turn from -180 to 0 degrees, both about the view's
        // centre, play together with a fade in.
        return set(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f),
                new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f),
                new AlphaAnimation(0f, 1f));
    }

    public static AnimationSet hyperspaceOut() {
        return set(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f),
                new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f),
                new AlphaAnimation(1f, 0f));
    }

    public static AnimationSet pushLeftIn(Context context) {
        // Starts one screen width to the right: on a 1080-pixel wide screen the view slides from x
        // 1080 to 0.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return set(new TranslateAnimation(width, 0f, 0f, 0f));
    }

    public static AnimationSet pushLeftOut(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Leaves by the same width to the left, from 0 to -1080 on that screen.
        return set(new TranslateAnimation(0f, -width, 0f, 0f));
    }

    /**
     * @param screenSize   the shorter side of the screen
     * @param bannerHeight the banner's height, the distance pushed
     */
    public static AnimationSet pushUpIn(int screenSize, int bannerHeight) {
        // Rises from one banner height below its place, for example from 100 to 0 pixels.
        return set(new TranslateAnimation(0f, 0f, bannerHeight, 0f));
    }

    public static AnimationSet pushUpOut(int screenSize, int bannerHeight) {
        return set(new TranslateAnimation(0f, 0f, 0f, -bannerHeight));
    }

    private static AnimationSet set(Animation... animations) {
        // true makes the children share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        for (Animation animation : animations) {
            set.addAnimation(animation);
        }
        // The set's duration applies to each child as well.
        set.setDuration(DURATION);
        return set;
    }
}
