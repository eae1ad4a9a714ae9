/*
 * Robolectric tests for the file downloader, the ad switch files MainActivity reads, the persisted
 * ad-load counter and the splash request flow. A local HttpServer answers the downloads, and the
 * gate latch holds every response until a test opens it, so a test can check the values read from
 * cached files before the downloaded ones land. setUp clears the static state these classes keep
 * between tests, and freshCounter builds a new counter so persisted values are read back.
 */
package com.qualevio.telescope;

import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.qualevio.telescope.ad.AdChangeFileUtil;
import com.qualevio.telescope.ad.AdControlFileUtil;
import com.qualevio.telescope.ad.AdCountControl;
import com.qualevio.telescope.ad.AdShowFileUtil;
import com.qualevio.telescope.ad.DYSplashAd;
import com.qualevio.telescope.ui.MainActivity;
import com.qualevio.telescope.ui.StartActivity;
import com.qualevio.telescope.util.DownloadUtil;
import com.qualevio.telescope.util.UiUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ad files' hosts are placeholders: the surefire argLine proxies them to 127.0.0.1:18780, served here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.sdk.openadsdk", shadows = AdTest.SlotIds.class)
public class AdTest {

    /** Records each ad slot's code id on its way to the stand-in. */
    @Implements(AdSlot.Builder.class)
    public static class SlotIds {
        /**
         * Static because each builder gets its own shadow while the tests read one list across all
         * of them; setUp clears it.
         */
        static final List<String> ids = new ArrayList<>();
        @RealObject AdSlot.Builder real;

        @Implementation
        public AdSlot.Builder setCodeId(String id) {
            ids.add(id);
            return real;
        }
    }

    private Application app;
    private HttpServer server;
    private final Map<String, String> served = new HashMap<>();
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() {
        app = Host.prepare();
        // Dropping the singleton field means no counter state from an earlier test is reused.
        ReflectionHelpers.setStaticField(AdCountControl.class, "adCountControl", null);
        AdShowFileUtil.isShow = null;
        AdControlFileUtil.limitDate = null;
        // Five known fields give getADChange defined values before any file is read; the second
        // test expects the -2 to survive a file that is too short.
        AdChangeFileUtil.adChange = new String[]{"-2", "0", "0", "0", "0"};
        SlotIds.ids.clear();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop does not end an executor the caller supplied; shutdownNow also interrupts
            // handler threads still waiting on the gate.
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    /** Once gate opens, answers the served paths (a body starting with "C" breaks off after 3 bytes), else 404. */
    private void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18780), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                // Waits at most ten seconds, after which the response goes out even if the gate
                // stayed shut.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = served.getOrDefault(ex.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // A path not in served gives an empty body, answered as 404 with length -1, which
            // means no body at all.
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            if (body.length > 0) out.write(body, 0, body[0] == 'C' ? 3 : body.length);
            out.close(); // a short body throws here, and the server drops the connection
        });
        server.start();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, then asserts the condition.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private static AdCountControl freshCounter() {
        ReflectionHelpers.setStaticField(AdCountControl.class, "adCountControl", null);
        return AdCountControl.get();
    }

    @Test
    public void downloadReportsProgressAndReplacesTheFileOnlyOnSuccess() throws Exception {
        String big = "x".repeat(50000);
        served.put("/a.txt", big);
        served.put("/cut.txt", "CUT" + big);
        // Opened before serving, so responses in this test go out at once.
        gate.countDown();
        serve();
        File dir = app.getCacheDir();
        List<Object> events = new CopyOnWriteArrayList<>();
        DownloadUtil.OnDownloadListener listener = new DownloadUtil.OnDownloadListener() {
            public void onDownloadSuccess(File file) { events.add(file); events.add(Thread.currentThread()); }
            public void onDownloading(int progress) { events.add(progress); }
            public void onDownloadFailed(Exception e) { events.add(e); }
        };
        new DownloadUtil().download("http://files.example/a.txt", dir.getPath(), "f.txt", listener);
        // Success adds the file and then the calling thread, so a Thread as the last event marks
        // the end.
        await(() -> events.size() > 1 && events.get(events.size() - 1) instanceof Thread);
        assertEquals(new File(dir, "f.txt"), events.get(events.size() - 2));
        // The success callback runs on a thread other than the test's.
        assertNotSame(Thread.currentThread(), events.get(events.size() - 1));
        // The progress event just before success is 100.
        assertEquals(100, events.get(events.size() - 3));
        assertTrue(big.equals(Files.readString(new File(dir, "f.txt").toPath())));

        events.clear();
        new DownloadUtil().download("http://files.example/cut.txt", dir.getPath(), "f.txt", listener);
        new DownloadUtil().download("http://files.example/none.txt", dir.getPath(), "f.txt", listener);
        // The truncated body and the 404 each produce one IOException failure.
        await(() -> events.stream().filter(e -> e instanceof IOException).count() == 2);
        // Neither failure touches the earlier f.txt, and the listing shows no partial or temporary
        // file beside it.
        assertTrue(big.equals(Files.readString(new File(dir, "f.txt").toPath())));
        assertArrayEquals(new String[]{"f.txt"}, dir.list());
    }

    @Test
    public void mainActivityReadsTheCachedSwitchesAtOnceThenTheDownloadedOnes() throws Exception {
        String sd = UiUtil.getSdPath(app);
        // Cached switch files are written before the activity starts: show flag off, a limit date,
        // and a change file with only two fields.
        Files.writeString(Path.of(sd, ".symconf_tl"), "0");
        Files.writeString(Path.of(sd, ".symconf_telescope"), "2026-01-01");
        Files.writeString(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toPath().resolve(".symadfile4"), "5|5");
        served.put("/telescope/telescope_contrl_show.txt", "1\n");
        served.put("/telescope/telescope_contrl_ad5.txt", "2026-12-31\nsecond line");
        served.put("/telescope/telescope_change_ad.txt", "1|0|0|3|0");
        serve();
        Myapp.mSettings.edit().putBoolean(Myapp.AGREE_PROTOCO_KEY, true).commit();
        // never destroyed: MainActivity.onDestroy ends the JVM
        Robolectric.buildActivity(MainActivity.class).setup();

        // The gate is still shut, so these values can only come from the cached files.
        assertFalse(AdShowFileUtil.isShowAd());
        assertEquals("2026-01-01", AdControlFileUtil.limitDate);
        assertEquals(-2, AdChangeFileUtil.getADChange(0)); // fewer than five fields: defaults kept
        // Opening the gate lets the three downloads complete; await then sees the served values
        // replace the cached ones.
        gate.countDown();
        await(() -> AdShowFileUtil.isShowAd() && "2026-12-31".equals(AdControlFileUtil.limitDate)
                && AdChangeFileUtil.getADChange(3) == 3);
        // two seconds after the start the share image is written out
        File share = new File(sd + "/telescope/share/", "shareimg");
        assertFalse(share.exists());
        // Advances the main looper two seconds to run the delayed share-image step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(BitmapFactory.decodeFile(share.getPath()).getWidth() > 0);
        assertTrue(Myapp.mSettings.getLong(Myapp.COPY_TIME, 0) > 0);
    }

    @Test
    public void adCounterAllowsUpToMaxLoadsAndPersists() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdCountControl counter = freshCounter();
        // MAX_COUNT saves still allow a load; the next save goes past the limit.
        for (int i = 0; i < AdCountControl.MAX_COUNT; i++) counter.saveCount();
        assertTrue(counter.isLoadAd(activity));
        counter.saveCount();
        counter.writeDate(123456789L);
        assertFalse(counter.isLoadAd(activity)); // asks the network time, which fails quietly here

        counter = freshCounter();
        // A rebuilt counter reads back the count and the date, so both outlive the instance.
        assertEquals(AdCountControl.MAX_COUNT + 1, counter.getCount());
        assertEquals(123456789L, counter.getDate());
        // The count is also checked in the .system_confl file under the storage root.
        assertEquals("11", Files.readString(Path.of(UiUtil.getSdPath(app), ".system_confl")));
        counter.refreshCount();
        counter.getNetTime(activity); // counts a shown ad and asks the network time
        // The sleep gives the background time request time to end; idle then runs whatever it
        // posted to the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        counter = freshCounter();
        assertEquals(1, counter.getCount());
        // The count restarts at the one shown ad, and the stored date stays unchanged because the
        // time request does not succeed.
        assertEquals(123456789L, counter.getDate());
    }

    private StartActivity startAgreed() {
        Myapp.mSettings.edit().putBoolean(Myapp.AGREE_PROTOCO_KEY, true).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Five seconds of main-looper time let the splash flow finish and start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        return start;
    }

    @Test
    public void splashRetriesOnceWithTheOtherCodeIdThenCountsDownToMain() {
        DYSplashAd.count = 5;
        startAgreed();
        // count falls from 5 to 1, and two different code ids were requested, meaning one retry
        // with the other id.
        assertEquals(1, DYSplashAd.count);
        assertEquals(2, SlotIds.ids.size());
        assertEquals(2, SlotIds.ids.stream().distinct().count());
    }

    @Test
    public void splashIsNotAskedOnceTheCounterPassedMax() throws Exception {
        // With the counter file already past the limit, no ad slot is built and count stays 0.
        Files.writeString(Path.of(UiUtil.getSdPath(app), ".system_confl"), "11");
        startAgreed();
        assertEquals(0, SlotIds.ids.size());
        assertEquals(0, DYSplashAd.count);
    }
}
