/*
 * Stand-in for the GDT ad SDK's splash ad (not served on Maven Central): no real ad, see
 * standin.SplashStandIn.
 */
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import standin.SplashStandIn;

public class SplashAD {
    private final String adid;
    private final SplashADListener listener;
    private final int timeout;

    public SplashAD(Context context, String adid, SplashADListener listener, int timeout) {
        this.adid = adid;
        this.listener = listener;
        this.timeout = timeout;
    }

    /** Fetches the full-screen ad, then shows it in the container. */
    public void fetchFullScreenAndShowIn(ViewGroup container) {
        SplashStandIn.loadAndShow(adid, container,
                () -> listener.onNoAD(new AdError(SplashStandIn.NO_AD)),
                () -> listener.onADLoaded(System.currentTimeMillis() + timeout),
                listener::onADPresent, listener::onADClicked, listener::onADDismissed);
    }
}
