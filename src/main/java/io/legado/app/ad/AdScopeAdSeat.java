/*
 * Adapts the SplashAd splash ad to the shared open-seat hooks in two steps. request loads an ad
 * sized to parentView, and only the loaded callback shows it there, so nothing is placed when
 * loading fails.
 */
package io.legado.app.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.beizi.fusion.AdListener;
import com.beizi.fusion.SplashAd;

public class AdScopeAdSeat {
    public static class OpenAdSeat extends SplashOpenAdSeat {
        /**
         * This is a field rather than a local so the listener can reach the ad it belongs to. It
         * is assigned before loadAd runs, so the loaded callback finds it set.
         */
        private SplashAd splashAd;

        @Override
        void request(Activity activity, final ViewGroup parentView, final int idx, final long bt) {
            splashAd = new SplashAd(activity, null, adid, new AdListener() {
                @Override
                public void onAdLoaded() {
                    onLoaded(idx);
                    splashAd.show(parentView);
                }

                @Override
                public void onAdShown() {
                    onPresent(idx, bt);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    onNoAd(idx, bt, errorCode);
                }

                @Override
                public void onAdClosed() {
                    onDismissed(idx);
                }

                @Override
                public void onAdClicked() {
                    onClick(idx);
                }
            }, timeout);
            // Width and height are read from parentView at this moment and are 0 if it has not
            // been laid out yet.
            splashAd.loadAd(parentView.getWidth(), parentView.getHeight());
        }
    }
}
