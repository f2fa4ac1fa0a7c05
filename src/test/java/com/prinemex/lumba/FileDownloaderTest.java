/*
 * Runs real downloads through AudioCacheService against a local HttpServer, with Host playing
 * Android's part of delivering started services and broadcasts. The server counts each request in
 * hits. It sends fixed audio bytes as audio/mpeg, answers "/page" paths as text/html, and streams
 * "/slow" paths slowly so a cancel can arrive mid-download. A new server and Host are built per
 * test and closed afterwards. AudioCacheLoaderTest reuses Host.
 */
package com.prinemex.lumba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /** Plays the system's part: delivers started services and local broadcasts, and records results. */
    static class Host {
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Holds one service per class name, created on first start and reused after that, as with
         * a running Android service. The AudioCacheService built here is put in first, so starts
         * for it reach cache.
         */
        final Map<String, Service> services = new HashMap<>();
        /**
         * Broadcasts heard but not yet taken by await. await removes what it returns, so waiting
         * twice for one action needs two broadcasts.
         */
        final List<Intent> received = new ArrayList<>();
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        /**
         * Raised before each delivered start, so start ids are distinct and begin at 1.
         */
        int startId;

        Host() {
            services.put(AudioCacheService.class.getName(), cache);
            IntentFilter f = new IntentFilter();
            for (String a : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING",
                    "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                    "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
                f.addAction("com.prinemex.lumba." + a);
            }
            f.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
        }

        @SuppressWarnings("unchecked")
        AudioCacheService binder() {
            return ((LocalBinder<AudioCacheService>) cache.onBind(new Intent(app, AudioCacheService.class))).getService();
        }

        /**
         * Only records a start of AudioCacheService with the action and one extra. Nothing runs
         * until deliver is called, usually inside await.
         */
        void start(String action, String extra, String value) {
            app.startService(new Intent(action, null, app, AudioCacheService.class)
                    .putExtra("com.prinemex.lumba.extra." + extra, value));
        }

        /** Delivers every recorded start to its service, as Android would, on the main thread. */
        void deliver() throws Exception {
            Intent i;
            // The loop runs until no recorded start is left, so starts made by services during
            // delivery are delivered in the same call.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                Service s = services.get(name);
                if (s == null) {
                    // Built with the start's intent and created but not started. onStartCommand
                    // below performs the start.
                    s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get();
                    services.put(name, s);
                }
                s.onStartCommand(i, 0, ++startId);
            }
        }

        /** Waits (bounded) for a broadcast with this action and takes it off the list. */
        Intent await(String action) throws Exception {
            // Each of up to 1000 rounds delivers starts, runs the main looper, and checks the
            // list, then sleeps 10 ms. That allows about 10 s of sleep before the test fails.
            // Removing inside the for-each is followed at once by return, so iteration never
            // continues after the change.
            for (int n = 0; n < 1000; n++) {
                deliver();
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent i : received) {
                    if (action.equals(i.getAction())) {
                        received.remove(i);
                        return i;
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no " + action);
        }

        /**
         * Unregisters the receiver and destroys every service Host knows, cache included. It also
         * clears starts still recorded, so none carry into the next test.
         */
        void close() {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            for (Service s : services.values()) {
                s.onDestroy();
            }
            shadowOf(app).clearStartedServices();
        }
    }

    /**
     * The body of every non-slow, non-page answer. downloadStoresServedBytesAndSavesMap compares
     * the stored file against it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 pretend audio bytes".getBytes();
    /**
     * Counts every request the server gets. Tests use it to show that a cached URL, or a download
     * cancelled while queued, made no request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private Host h;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. base is then built from the port the server
        // actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // The declared length of 1 << 20 = 1048576 bytes is more than the 400 × 1024 =
                    // 409600 bytes the loop writes, so the body is never complete on the client
                    // side.
                    exchange.sendResponseHeaders(200, 1 << 20);
                    // sends 1 KB every 20 ms until the client goes away (at most 8 s)
                    for (int n = 0; n < 400; n++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    out.write(AUDIO);
                }
            } catch (Exception e) {
                // the client cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        h = new Host();
    }

    @After
    public void tearDown() {
        h.close();
        server.stop(0);
    }

    @Test
    public void downloadStoresServedBytesAndSavesMap() throws Exception {
        // The cache file is named first, so the finished download is saved into dl.cache and SAVED
        // follows DOWNLOADED.
        h.binder().setCacheFile("dl.cache");
        h.start("com.prinemex.lumba.AudioCache.action.DOWNLOAD", "FROM_URI", base + "a.mp3");

        Intent done = h.await("com.prinemex.lumba.AudioCache.broadcast.DOWNLOADED");
        h.await("com.prinemex.lumba.AudioCache.broadcast.SAVED");

        String to = done.getStringExtra("com.prinemex.lumba.extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(to).toPath()));
        assertTrue(h.binder().isCached(base + "a.mp3"));
        assertTrue(h.app.getFileStreamPath("dl.cache").exists());
    }

    @Test
    public void cachedUrlIsNotFetchedAgain() throws Exception {
        assertTrue(h.binder().download(base + "a.mp3"));
        h.await("com.prinemex.lumba.AudioCache.broadcast.DOWNLOADED");

        // The second request for the same URL answers ALREADY_IN_CACHE. hits staying at 1 shows it
        // made no request.
        assertTrue(h.binder().download(base + "a.mp3"));
        h.await("com.prinemex.lumba.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(1, hits.get());
    }

    @Test
    public void cancelReachesRunningAndQueuedDownloads() throws Exception {
        AudioCacheService s = h.binder();
        s.download(base + "slow.mp3");
        s.download(base + "queued.mp3");
        // Waiting for DOWNLOADING makes sure the slow download is running, and the second one
        // waits behind it, before the cancels.
        h.await("com.prinemex.lumba.AudioCache.broadcast.DOWNLOADING");

        // The queued download is cancelled first, then the running one. Each gives its own
        // CANCELLED, hence the two awaits.
        s.cancelDownload(base + "queued.mp3");
        s.cancelDownload(base + "slow.mp3");
        h.await("com.prinemex.lumba.FileDownloader.broadcast.CANCELLED");
        h.await("com.prinemex.lumba.FileDownloader.broadcast.CANCELLED");

        // hits of 1 shows the queued download never reached the server. The slow download's
        // partial file is removed, and the service stopped being in the foreground.
        assertEquals(1, hits.get());
        assertFalse(new File(s.getFilePath(base + "slow.mp3")).exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, s.getItem(base + "queued.mp3").getStatus());
        assertTrue(shadowOf(h.cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        // A "/page" URL answers with text/html, which must end in a FileDownloader ERROR whose
        // message names that type. The file at TO_PATH must not exist, an AudioCache ERROR must
        // follow, and the URL must stay uncached.
        h.start("com.prinemex.lumba.AudioCache.action.DOWNLOAD", "FROM_URI", base + "page.mp3");

        Intent e = h.await("com.prinemex.lumba.FileDownloader.broadcast.ERROR");
        h.await("com.prinemex.lumba.AudioCache.broadcast.ERROR");

        assertTrue(e.getStringExtra("com.prinemex.lumba.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(e.getStringExtra("com.prinemex.lumba.extra.TO_PATH")).exists());
        assertFalse(h.binder().isCached(base + "page.mp3"));
    }
}
