/*
 * Runs showOpenAD under Robolectric in a real Activity, with a FrameLayout as the ad container,
 * and records the listener's calls in events. Each show entry carries the container's child count,
 * so show:1 proves the ad view was in place when onShow came. The tests cover fallback past a
 * failing seat, a seat that shows, every seat failing, no seat at all, the debug platform filter,
 * the open timeout, and a click.
 */
package io.legado.app.ad;

import static io.legado.app.ad.AdManagerTest.config;
import static io.legado.app.ad.AdManagerTest.freshManager;
import static io.legado.app.ad.AdManagerTest.palform;
import static io.legado.app.ad.AdManagerTest.stat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowOpenAdTest {
    private Activity activity;
    private FrameLayout container;
    private AdManager mgr;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // freshManager resets the shared singleton, so settings from another test class do not
        // leak in.
        mgr = freshManager(activity.getApplication());
    }

    /**
     * Inits with the config and shows the open ad; lagMillis of wall-clock time (which AdManager
     * reads) pass before the SDKs' first callbacks, then wait passes on the main looper.
     */
    private void show(String config, long lagMillis, Duration wait) throws InterruptedException {
        mgr.init(activity.getApplication(), config);
        mgr.showOpenAD(activity, container, new AdManager.OpenAdListener() {
            @Override
            public void onShow() {
                events.add("show:" + container.getChildCount());
            }

            @Override
            public void onExit() {
                events.add("exit");
            }
        });
        // Thread.sleep moves the real clock, which idling the looper does not.
        Thread.sleep(lagMillis);
        shadowOf(Looper.getMainLooper()).idleFor(wait);
    }

    @Test
    public void anEmptySeatFallsBackToOneThatShows() throws Exception {
        // gdt's empty adid fails, so adscope decides the result. adscope may be tried first or
        // second, so either try index is accepted.
        show(config("", palform("gdt", "g", ""), palform("adscope", "s", "s1")), 0, Duration.ofSeconds(3));
        assertEquals(List.of("show:1", "exit"), events);
        assertTrue(stat("ad_open_adscope_show"));
        assertTrue(stat("ad_open_adscope_r0onsuc") || stat("ad_open_adscope_r1onsuc"));
    }

    @Test
    public void aGdtSeatFetchesThenShowsItsAd() throws Exception {
        show(config("", palform("gdt", "g", "g1")), 0, Duration.ofSeconds(3));
        assertEquals(List.of("show:1", "exit"), events);
        assertTrue(stat("ad_open_gdt_reqsuc"));
    }

    @Test
    public void everySeatFailingExitsWithTheTryCount() throws Exception {
        // Both adids are empty, so each seat fails, the manager exits once, and trycnt_2 counts
        // both tries.
        show(config("", palform("youtui", "y", ""), palform("adfunlink", "f", "")), 0, Duration.ZERO);
        assertEquals(List.of("exit"), events);
        assertTrue(stat("ad_open_failed_noad"));
        assertTrue(stat("ad_open_failed_trycnt_2"));
    }

    @Test
    public void noSeatLeftExitsAtOnce() throws Exception {
        // A disabled config leaves the manager initialised with no open seat. The later init with
        // null adds none, so showOpenAD exits with trycnt_0.
        mgr.init(activity.getApplication(), "{\"enable\":false,\"palforms\":[" + palform("gdt", "g", "g1") + "]}");
        assertTrue(mgr.isInitatlize());
        show(null, 0, Duration.ZERO);
        assertEquals(List.of("exit"), events);
        assertTrue(stat("ad_open_failed_trycnt_0"));
    }

    @Test
    public void theDebugFilterKeepsOnlyTheNamedPlatforms() throws Exception {
        // While debug is on, setAdPalforms keeps only youtui. youtui's empty adid fails after one
        // try, and gdt is never requested.
        mgr.setDebug(true).setAdPalforms(new HashSet<>(Set.of("youtui")));
        show(config("", palform("gdt", "g", "g1"), palform("youtui", "y", "")), 0, Duration.ofSeconds(3));
        assertEquals(List.of("exit"), events);
        assertTrue(stat("ad_open_failed_trycnt_1"));
        assertFalse(stat("ad_open_gdt_req"));
    }

    @Test
    public void aPassedDeadlineStopsTheFallback() throws Exception {
        // opentimeout is 50 ms and 100 ms pass before the first seat fails, so the second seat is
        // never tried. The result is a timeout after one try.
        show(config("\"opentimeout\":50,", palform("gdt", "g", ""), palform("adfunlink", "f", "")), 100, Duration.ZERO);
        assertEquals(List.of("exit"), events);
        assertTrue(stat("ad_open_failed_timeout"));
        assertTrue(stat("ad_open_failed_trycnt_1"));
    }

    @Test
    public void aShownAdReportsItsClick() throws Exception {
        show(config("", palform("adfunlink", "f", "f1")), 0, Duration.ZERO);
        // The ad view is the container's only child, and clicking it reports a click with try
        // index 0.
        container.getChildAt(0).performClick();
        assertTrue(stat("ad_open_adfunlink_l0click"));
    }
}
