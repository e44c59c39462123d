/*
 * Stand-in for the AdFunLink (YD) ad SDK's splash (spread) ad (not served on Maven Central): no
 * real ad, see standin.SplashStandIn.
 */
package com.yd.saas.ydsdk;

import android.content.Context;
import android.view.ViewGroup;

import standin.SplashStandIn;

public class YdSpread {
    private final String key;
    private final ViewGroup container;
    private final SpreadListener listener;

    public YdSpread(Context context, String key, ViewGroup container, int timeout, SpreadListener listener) {
        this.key = key;
        this.container = container;
        this.listener = listener;
    }

    public void requestSpread() {
        SplashStandIn.loadAndShow(key, container, () -> listener.onAdFailed(SplashStandIn.NO_AD),
                listener::onAdLoaded, listener::onAdDisplay, listener::onAdClick, listener::onAdClose);
    }
}
