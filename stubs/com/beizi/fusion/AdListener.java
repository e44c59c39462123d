/* Stand-in for the AdScope (BeiZi) ad SDK's listener (not served on Maven Central). */
package com.beizi.fusion;

public interface AdListener {
    void onAdLoaded();

    void onAdShown();

    void onAdFailedToLoad(int errorCode);

    void onAdClosed();

    void onAdClicked();
}
