/*
 * Refreshes the banner on a system configuration change such as a rotation or a new locale; the
 * action check ignores any other broadcast the receiver is given.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the banner when the configuration changes.
 */
class ConfigReceiver extends BroadcastReceiver {

    final BaseBanner banner;

    ConfigReceiver(BaseBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            banner.refresh();
        }
    }
}
