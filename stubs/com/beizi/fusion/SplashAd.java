/*
 * Stand-in for the AdScope (BeiZi) ad SDK's splash ad (not served on Maven Central): no real ad,
 * see standin.SplashStandIn. loadAd reports loaded or no ad; show puts the ad in a container.
 */
package com.beizi.fusion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import standin.SplashStandIn;

public class SplashAd {
    private final String adUnitId;
    private final AdListener listener;

    public SplashAd(Context context, View adView, String adUnitId, AdListener listener, long totalTime) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void loadAd(int width, int height) {
        SplashStandIn.load(adUnitId, () -> listener.onAdFailedToLoad(SplashStandIn.NO_AD), listener::onAdLoaded);
    }

    public void show(ViewGroup container) {
        SplashStandIn.show(container, listener::onAdShown, listener::onAdClicked, listener::onAdClosed);
    }
}
