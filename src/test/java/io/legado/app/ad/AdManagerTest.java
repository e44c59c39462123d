/*
 * Tests AdManager under Robolectric. freshManager undoes what an earlier test left on the
 * singleton, palform and config build the JSON that init reads, seatNames lists the open seats
 * init built, and stat finds a sent analytics event in the log. The tests cover platform start-up,
 * channel exclusion, create-time gating, the default config, the remote config, the foreground
 * rule, event names with their duration buckets, and toasts.
 */
package io.legado.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.alliance.ssp.ad.api.SAAllianceAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Application app;
    private AdManager mgr;

    /** The singleton outlives a test: put back what a test relies on. */
    static AdManager freshManager(Application app) {
        // getInstance hands back the same object in every test, so each field a test can change is
        // reset by hand. The defaults are an 8 s open timeout, 60 s background time, times of 100,
        // an empty platform filter, and no default config, debug or toast.
        AdManager mgr = AdManager.getInstance(app);
        mgr.app = app;
        mgr.isinit = false;
        mgr.lastInitTime = 0;
        mgr.openTimeOut = 8000;
        mgr.openBackGroundTime = 60 * 1000;
        mgr.times = 100;
        mgr.setAdPalforms(new HashSet<>());
        return mgr.setDefConfig("").setDebug(false).setUseDefConfig(false).setToast(false);
    }

    /** A platform entry with one enabled open seat. */
    static String palform(String name, String appid, String adid) {
        // Each seat has weight 1 and a 3000 ms timeout. ShowOpenAdTest passes an empty adid to
        // make a seat's request fail.
        return "{\"name\":\"" + name + "\",\"appid\":\"" + appid + "\",\"enable\":true,\"adsets\":"
                + "[{\"type\":\"open\",\"enable\":true,\"weight\":1,\"timeout\":3000,\"adid\":\"" + adid + "\"}]}";
    }

    /** An enabled config: extra fields (each ending in a comma) and the platform entries. */
    static String config(String extra, String... palforms) {
        return "{\"enable\":true," + extra + "\"palforms\":[" + String.join(",", palforms) + "]}";
    }

    static List<String> seatNames(AdManager mgr) {
        List<String> names = new ArrayList<>();
        // Seats are read in list order, so the assertions also check that seats keep the config's
        // platform order.
        for (AdManager.AdSeat seat : mgr.openManager.listAdSeat) {
            names.add(seat.adPlform.strName);
        }
        return names;
    }

    static boolean stat(String event) {
        // A match must be the whole log message, so asking for ad_open_gdt_req does not match
        // ad_open_gdt_reqsuc.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MobclickAgent.TAG)) {
            if (item.msg.equals(event)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        mgr = freshManager(app);
    }

    private void setChannel(String channel) {
        Bundle metaData = new Bundle();
        if (channel != null) {
            metaData.putString(ADUtils.KEY_CHANNEL, channel);
        }
        // Replaces the installed package's whole meta-data bundle, so a null channel leaves no
        // KEY_CHANNEL and getAPKChannel returns the empty string.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    private List<String> seatsAfterInit(String config) {
        // Clears isinit so this init reads the new config instead of keeping the previous one.
        mgr.isinit = false;
        mgr.init(app, config);
        return seatNames(mgr);
    }

    @Test
    public void initStartsEachConfiguredPlatform() {
        // GDTAdSdk.appId and SAAllianceAdSdk.appId show which app id each platform was started
        // with.
        mgr.init(app, config("", palform("gdt", "gdt-app", "g1"), palform("youtui", "youtui-app", "y1")));
        assertTrue(mgr.isInitatlize());
        assertEquals("gdt-app", GDTAdSdk.appId);
        assertEquals("youtui-app", SAAllianceAdSdk.appId);
        assertEquals(List.of("gdt", "youtui"), seatNames(mgr));
    }

    @Test
    public void initExcludesTheConfiguredChannels() {
        String gdt = palform("gdt", "a", "g1");
        // Each check expects the pattern list either to remove the only seat or to leave it; here
        // * matches xiaomi.
        setChannel("xiaomi");
        assertEquals(List.of(), seatsAfterInit(config("\"excludeChannel\":[\"*\"],", gdt)));
        // With the channel now huawei_store, xiao* and XIAOMI still match, so the channel the app
        // first had still counts and case is ignored. _sto* also matches, so a pattern need not
        // start the name. huawei alone does not match.
        setChannel("huawei_store");
        assertEquals(List.of(), seatsAfterInit(config("\"excludeChannel\":[\"xiao*\"],", gdt)));
        assertEquals(List.of(), seatsAfterInit(config("\"excludeChannel\":[\"_sto*\"],", gdt)));
        assertEquals(List.of(), seatsAfterInit(config("\"excludeChannel\":[\"XIAOMI\"],", gdt)));
        assertEquals(List.of(), seatsAfterInit(config("\"excludeChannel\":[\"HUAWEI_STORE\"],", gdt)));
        assertEquals(List.of("gdt"), seatsAfterInit(config("\"excludeChannel\":[\"huawei\",\"vivo*\"],", gdt)));
        setChannel(null);
        // With no channel at all, even * removes nothing.
        assertEquals(List.of("gdt"), seatsAfterInit(config("\"excludeChannel\":[\"*\"],", gdt)));
    }

    @Test
    public void initGatesPlatformsByTheirCreateTime() {
        // Each platform carries a createtime and a second enable key with a fixed suffix. gdt,
        // whose createtime equals that suffix, and adscope, which is later, follow the suffixed
        // key: gdt is dropped although enable is true, and adscope is kept although enable is
        // false. youtui, one earlier, follows plain enable.
        String gatedOff = "{\"name\":\"gdt\",\"enable\":true,\"enable20240123\":false,\"createtime\":20240123,"
                + "\"adsets\":[{\"type\":\"open\",\"enable\":true,\"weight\":1,\"adid\":\"g\"}]}";
        String gatedOn = "{\"name\":\"adscope\",\"enable\":false,\"enable20240123\":true,\"createtime\":20240201,"
                + "\"adsets\":[{\"type\":\"open\",\"enable\":true,\"weight\":1,\"adid\":\"s\"}]}";
        String old = "{\"name\":\"youtui\",\"enable\":true,\"enable20240123\":false,\"createtime\":20240122,"
                + "\"adsets\":[{\"type\":\"open\",\"enable\":true,\"weight\":1,\"adid\":\"y\"}]}";
        assertEquals(List.of("adscope", "youtui"), seatsAfterInit(config("", gatedOff, gatedOn, old)));
    }

    @Test
    public void useDefConfigTakesTheDefaultOverTheArgument() {
        mgr.setDefConfig(config("", palform("gdt", "a", "g1"))).setUseDefConfig(true);
        // The argument names youtui, yet only gdt from the default config gets a seat.
        assertEquals(List.of("gdt"), seatsAfterInit(config("", palform("youtui", "b", "y1"))));
    }

    @Test
    public void syncADCfgKeepsAGoodConfigForALaterInit() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // A JSON array is not a config object, so the first sync must save nothing.
            server.enqueue(new MockResponse().setBody("[1,2]"));
            server.enqueue(new MockResponse().setBody(config("", palform("adfunlink", "f", "f1"))));
            mgr.syncADCfg(server.url("/bad").toString());
            server.takeRequest(10, TimeUnit.SECONDS);
            // takeRequest only proves the request arrived. The sleep gives the response handler
            // time to run before checking that nothing was saved.
            Thread.sleep(300);
            assertNull(app.getSharedPreferences("adcfg", 0).getString("adcfg", null));
            mgr.syncADCfg(server.url("/good").toString());
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (app.getSharedPreferences("adcfg", 0).getString("adcfg", null) == null && System.nanoTime() < end) {
                Thread.sleep(20);
            }
        }
        // A null config makes init use the config saved by the good sync, so adfunlink is the only
        // seat.
        mgr.init(app, null);
        assertEquals(List.of("adfunlink"), seatNames(mgr));
    }

    @Test
    public void foregroundRuleFollowsOpenBackgroundTime() {
        // The rule is strictly greater than: 60000 ms in the background, the default limit, shows
        // no ad, but 60001 does.
        assertFalse(mgr.needShowAdWhenForceground(60000));
        assertTrue(mgr.needShowAdWhenForceground(60001));
        // A disabled config still sets the background time to 5000 but leaves times at 100. Only
        // the enabled config below changes times to 3.
        mgr.init(app, "{\"enable\":false,\"openbackgroundtime\":5000,\"times\":3}");
        assertFalse(mgr.needShowAdWhenForceground(5000));
        assertTrue(mgr.needShowAdWhenForceground(5001));
        assertEquals(100, mgr.getTimes());
        mgr.isinit = false;
        mgr.init(app, config("\"times\":3,"));
        assertEquals(3, mgr.getTimes());
    }

    @Test
    public void statStrSendsTheEventWithItsDurationBucket() {
        // The event name joins ad, the type name, the platform and the event with underscores,
        // then appends the bucket for 1200 ms, tc1000_1500. The call returns the name it sent.
        assertEquals("ad_open_gdt_showtc1000_1500", mgr.StatStr(AdManager.AD_TYPE.AD_TYPE_OPEN, "gdt", "show", 1200));
        assertTrue(stat("ad_open_gdt_showtc1000_1500"));
        assertEquals("ad_stream_exp", mgr.StatStr(AdManager.AD_TYPE.AD_TYPE_STREAM, "exp"));
        assertTrue(stat("ad_stream_exp"));
    }

    @Test
    public void durationBucketsIncludeTheLowerBound() {
        // Each bucket includes its lower bound: 500 gives tc500_1000, not tc0_500. Anything below
        // 0 gives tc0, and 5000 or more gives tc5000.
        long[] bounds = {-1, 0, 499, 500, 999, 1000, 1500, 2000, 2999, 3000, 4999, 5000};
        String[] buckets = {"tc0", "tc0_500", "tc0_500", "tc500_1000", "tc500_1000", "tc1000_1500",
                "tc1500_2000", "tc2000_3000", "tc2000_3000", "tc3000_5000", "tc3000_5000", "tc5000"};
        for (int i = 0; i < bounds.length; i++) {
            assertEquals(buckets[i], mgr.GetTcStr(bounds[i]));
        }
    }

    @Test
    public void adTypeNamesRoundTrip() {
        for (AdManager.AD_TYPE type : AdManager.AD_TYPE.values()) {
            assertEquals(type, AdManager.GetAdTypeByString(AdManager.GetAdTypeString(type)));
        }
        assertEquals(AdManager.AD_TYPE.AD_TYPE_INVALID, AdManager.GetAdTypeByString("banner"));
    }

    @Test
    public void toastShortLogsWhenDebugAndToastsOnTheMainThread() throws Exception {
        // With debug on and toasts off, the parts are joined with spaces and logged under Reader,
        // and no toast is shown.
        mgr.setDebug(true).toastShort("gdt", "init", "begin");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gdt init begin", ShadowLog.getLogsForTag("Reader").get(0).msg);
        assertEquals(0, ShadowToast.shownToastCount());

        mgr.setDebug(false).setToast(true);
        // A call from a worker thread shows its toast only once the main looper runs. With debug
        // off it adds no log line, so the count stays at 1.
        Thread worker = new Thread(() -> mgr.toastShort("from a worker"));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from a worker", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowLog.getLogsForTag("Reader").size());
    }
}
