/*
 * Tests CfgSyncUtils under Robolectric against a local MockWebServer. Every test starts from a new
 * singleton and a client that sends every mirror's request to that one server, so the queued
 * responses go to the mirrors in the order their requests arrive. The tests cover a first sync, a
 * sync when already initialised, and values written and read back through the getters.
 */
package io.legado.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CfgSyncUtilsTest {
    private final MockWebServer server = new MockWebServer();
    private CfgSyncUtils utils;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test: drop it so this test's Application is used.
        Field instance = CfgSyncUtils.class.getDeclaredField("utils");
        instance.setAccessible(true);
        instance.set(null, null);
        utils = CfgSyncUtils.getInstance(RuntimeEnvironment.getApplication());
        server.start();
        // Each mirror's request goes to the local server; the mirror that builds its own client
        // meets the closed local https proxy that the test JVM is given.
        utils.okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(server.url("/cfg")).build()))
                .build();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void syncCfgStoresTheMirrorsKeysAndCallsBackOnce() throws Exception {
        // One mirror gets this body and the other a 500, whichever asks first. The test holds
        // either way: one good mirror is enough, and the failing one must not call back a second
        // time.
        server.enqueue(new MockResponse().setBody("{\"updateurl\":\"http://update\",\"umeng\":\"key1\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        utils.syncCfg(() -> {
            calls.incrementAndGet();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Waits for both mirror requests so the 500 has been served before the counts are checked.
        // The returned requests are not inspected, so a missing one only costs the wait.
        server.takeRequest(10, TimeUnit.SECONDS);
        server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("http://update", utils.getUpdateURL());
        assertEquals("key1", utils.getUmengKey());
        assertTrue(utils.isInit());
        assertEquals(1, calls.get());
    }

    @Test
    public void syncCfgCallsBackAtOnceWhenInitedAndStillRefreshes() throws Exception {
        // Marking the config as already initialised makes syncCfg call back before any response
        // arrives.
        utils.setValue(CfgSyncUtils.KEY_INIT, "1");
        // The poll below shows that the loadSource4 key in a mirror's response is what
        // getLoadSource returns.
        server.enqueue(new MockResponse().setBody("{\"loadSource4\":\"fresh\"}"));
        server.enqueue(new MockResponse().setResponseCode(404));
        AtomicInteger calls = new AtomicInteger();
        utils.syncCfg(calls::incrementAndGet);
        assertEquals(1, calls.get());
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!utils.getLoadSource().equals("fresh") && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        // The extra wait lets the other mirror's 404 finish, so the last check shows that neither
        // the refresh nor the failure adds a callback.
        Thread.sleep(200);
        assertEquals("fresh", utils.getLoadSource());
        assertEquals(1, calls.get());
    }

    @Test
    public void storedConfigReadsBackWhatWasWritten() {
        utils.setUpdateURL("http://u");
        utils.setLoadSource("source");
        utils.setUmengKey("umeng");
        // Pushed numbers are kept as text, so count reads back as "5", and an init of "1" in
        // pushed data is what isInit reports.
        utils.pushdata("{\"adcfgurl\":\"http://ad\",\"count\":5,\"init\":\"1\"}");
        // Input that is not JSON is dropped without touching any value stored so far.
        utils.pushdata("not json");
        assertEquals("http://u", utils.getUpdateURL());
        assertEquals("source", utils.getLoadSource());
        assertEquals("umeng", utils.getUmengKey());
        assertEquals("http://ad", utils.getValue(CfgSyncUtils.KEY_ADCFGURL));
        assertEquals("5", utils.getValue("count"));
        assertEquals("", utils.getValue("missing"));
        assertEquals("d", utils.getValue("missing", "d"));
        // An int default comes back as its text.
        assertEquals("3", utils.getValue("missing", 3));
        assertTrue(utils.isInit());
    }
}
