/* Stand-in for the YouTui ad SDK's splash listener (not served on Maven Central). */
package com.alliance.ssp.ad.api;

public interface SASplashAdListener {
    void onError(int code);

    void onSplashAdLoad();

    void onAdShow();

    void onAdClick();

    void onAdDismiss();
}
