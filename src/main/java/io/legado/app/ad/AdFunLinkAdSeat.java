/*
 * Adapts the YdSpread splash ad to the shared open-seat hooks. For each show, request builds a new
 * YdSpread with this seat's adid and timeout, maps each of its callbacks onto the matching
 * SplashOpenAdSeat hook with the same try index and start time, and starts it with requestSpread.
 */
package io.legado.app.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.yd.saas.ydsdk.SpreadListener;
import com.yd.saas.ydsdk.YdSpread;

public class AdFunLinkAdSeat {
    public static class OpenAdSeat extends SplashOpenAdSeat {
        @Override
        void request(Activity activity, ViewGroup parentView, final int idx, final long bt) {
            new YdSpread(activity, adid, parentView, (int) timeout, new SpreadListener() {
                @Override
                public void onAdFailed(int code) {
                    // The code reaches onNoAd only to be shown in the failure toast; no statistics
                    // event records it.
                    onNoAd(idx, bt, code);
                }

                @Override
                public void onAdLoaded() {
                    onLoaded(idx);
                }

                @Override
                public void onAdDisplay() {
                    onPresent(idx, bt);
                }

                @Override
                public void onAdClick() {
                    onClick(idx);
                }

                @Override
                public void onAdClose() {
                    onDismissed(idx);
                }
            }).requestSpread();
        }
    }
}
