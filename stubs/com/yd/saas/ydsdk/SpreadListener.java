/* Stand-in for the AdFunLink (YD) ad SDK's splash (spread) listener (not served on Maven Central). */
package com.yd.saas.ydsdk;

public interface SpreadListener {
    void onAdFailed(int code);

    void onAdLoaded();

    void onAdDisplay();

    void onAdClick();

    void onAdClose();
}
