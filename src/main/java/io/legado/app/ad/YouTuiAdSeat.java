/*
 * Adapts the SAAllianceAd splash ad to the shared open-seat hooks. For each show, request makes a
 * new loader that loads the ad straight into parentView with this seat's adid and timeout. Its
 * error, load, show, click and dismiss callbacks map onto the SplashOpenAdSeat hooks with the same
 * try index and start time.
 */
package io.legado.app.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.alliance.ssp.ad.api.SAAllianceAd;
import com.alliance.ssp.ad.api.SASplashAdListener;

public class YouTuiAdSeat {
    public static class OpenAdSeat extends SplashOpenAdSeat {
        @Override
        void request(Activity activity, ViewGroup parentView, final int idx, final long bt) {
            new SAAllianceAd(activity).loadSASplashAd(adid, parentView, (int) timeout, new SASplashAdListener() {
                @Override
                public void onError(int code) {
                    onNoAd(idx, bt, code);
                }

                @Override
                public void onSplashAdLoad() {
                    onLoaded(idx);
                }

                @Override
                public void onAdShow() {
                    onPresent(idx, bt);
                }

                @Override
                public void onAdClick() {
                    onClick(idx);
                }

                @Override
                public void onAdDismiss() {
                    onDismissed(idx);
                }
            });
        }
    }
}
