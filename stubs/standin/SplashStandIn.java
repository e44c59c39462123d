/*
 * Shared by the splash stand-ins of the four ad SDKs in stubs/ (no real ad, no network): an empty
 * ad id gets no ad; any other shows a plain solid-colour view in the container for a short time.
 * Every callback comes on the main looper, as the real SDKs call back.
 */
package standin;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

public final class SplashStandIn {
    public static final int NO_AD = 404;
    public static final long DISPLAY_MS = 1000;

    private SplashStandIn() {
    }

    /** Posts noAd for an empty ad id, else loaded. */
    public static void load(String adid, Runnable noAd, Runnable loaded) {
        new Handler(Looper.getMainLooper()).post(TextUtils.isEmpty(adid) ? noAd : loaded);
    }

    /** Puts the ad view into the container, then reports present, and dismissed after DISPLAY_MS. */
    public static void show(final ViewGroup container, final Runnable present, final Runnable click, final Runnable dismissed) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            final View ad = new View(container.getContext());
            ad.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
            ad.setOnClickListener(v -> click.run());
            container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            present.run();
            main.postDelayed(() -> {
                container.removeView(ad);
                dismissed.run();
            }, DISPLAY_MS);
        });
    }

    /** load, then show once loaded. */
    public static void loadAndShow(String adid, ViewGroup container, Runnable noAd, final Runnable loaded,
                                   Runnable present, Runnable click, Runnable dismissed) {
        load(adid, noAd, () -> {
            loaded.run();
            show(container, present, click, dismissed);
        });
    }
}
