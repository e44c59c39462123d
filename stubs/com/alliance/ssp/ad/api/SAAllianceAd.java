/*
 * Stand-in for the YouTui ad SDK's ad loader (not served on Maven Central): no real ad, see
 * standin.SplashStandIn.
 */
package com.alliance.ssp.ad.api;

import android.app.Activity;
import android.view.ViewGroup;

import standin.SplashStandIn;

public class SAAllianceAd {
    public SAAllianceAd(Activity activity) {
    }

    public void loadSASplashAd(String posId, ViewGroup container, int timeout, SASplashAdListener listener) {
        SplashStandIn.loadAndShow(posId, container, () -> listener.onError(SplashStandIn.NO_AD),
                listener::onSplashAdLoad, listener::onAdShow, listener::onAdClick, listener::onAdDismiss);
    }
}
