package com.baidu.ops.appunion.sdk.banner;

/**
 * animation type enum
 */
public enum AnimationType {

    /**
     * Push left animation.
     */
    ANIMATION_PUSHLEFT, /**
     * Push up animation.
     */
    ANIMATION_PUSHUP, /**
     * Fade in and out animation.
     */
    ANIMATION_FADE, /**
     * Hyperspace animation.
     */
    ANIMATION_HYPERSPACE

}
