/*
 * Drives AudioCacheService directly on the Robolectric main looper. The saver, updater and loader
 * services it starts are never run by the system; the tests pick their intents from the recorded
 * started services, build them, and call onHandleIntent themselves. A receiver collects every
 * broadcast of the service, the saver and the updater into heard, which tests search by the end of
 * the action. putCacheMap hands the service a map for a filename, so a test controls what that
 * name resolves to. The service is created and bound before each test and destroyed after it.
 */
package com.prinemex.lumba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prinemex.lumba.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every extra name the service and its helpers use.
     */
    private static final String X = "com.prinemex.lumba.extra.";
    /**
     * Main key in these tests; its path ends in ".mp3", so newFilePath gives a file with that
     * extension.
     */
    private static final String URL = "http://127.0.0.1/a/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        IntentFilter f = new IntentFilter();
        // The broadcasts carry CATEGORY_DEFAULT. A filter matches an intent only if it lists every
        // category the intent has, which is why the category is added below.
        for (String a : new String[] {"SAVED", "DELETED", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE"}) {
            f.addAction("com.prinemex.lumba.AudioCache.broadcast." + a);
        }
        f.addAction("com.prinemex.lumba.AudioCacheSaver.broadcast.ERROR");
        f.addAction("com.prinemex.lumba.AudioCacheUpdater.broadcast.CANCELLED");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a LocalBinder, and getService gives the same service object the
        // controller created. The tests call that object directly.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes recorded started-service intents off the list until one targets cls. Any intents
     * passed on the way are dropped. Returns null once the list is empty.
     */
    private Intent started(Class<?> cls) {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !cls.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /**
     * Returns the first collected broadcast whose action ends with the given text, or null if
     * there is none. A suffix such as "Saver.broadcast.ERROR" tells apart actions that share a
     * last part.
     */
    private Intent heard(String action) {
        for (Intent i : heard) {
            if (i.getAction().endsWith(action)) {
                return i;
            }
        }
        return null;
    }

    /** A cached download of URL, current in the service under the given cache filename. */
    private File cachedFile(AudioCacheMap map, String filename) throws Exception {
        File file = new File(map.newFilePath(URL));
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so this fails when a file from
        // earlier work would be reused.
        assertTrue(file.createNewFile());
        map.setFilePath(URL, file.getPath());
        map.setCached(URL, true);
        // The map is put under the filename before setCacheFile, so the service takes this map as
        // current rather than loading one.
        AudioCacheService.putCacheMap(filename, map);
        service.setCacheFile(filename);
        return file;
    }

    /** The downloader reports URL downloaded for the given cache file, and the updater it starts runs. */
    private void downloadEndsFor(String cacheFile) {
        // Sends the broadcast FileDownloader would send when a download ends. The service answers
        // it by starting AudioCacheUpdater, which is then built from that start and run at once on
        // the test thread.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.prinemex.lumba.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(X + "AUDIO_CACHE_FILENAME", cacheFile)
                        .putExtra(X + "FROM_URI", URL)
                        .putExtra(X + "TO_PATH", "/cache/song.mp3"));
        idle();
        Intent update = started(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
    }

    @Test
    public void saveCacheWritesTheCurrentMapAndReportsSaved() throws Exception {
        service.setItemState(URL, CacheStatus.QUEUED);
        // SAVE_CACHE makes the service start an AudioCacheSaver with the filename. Running that
        // saver writes the current map and broadcasts SAVED.
        service.onStartCommand(new Intent("com.prinemex.lumba.AudioCache.action.SAVE_CACHE")
                .putExtra(X + "FILENAME", "saved_cache"), 0, 1);
        Intent save = started(AudioCacheSaver.class);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        saver.onHandleIntent(save);
        idle();
        assertEquals("saved_cache", heard("SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheMap read = new AudioCacheMap();
        read.readFile(app, "saved_cache", new CancelSignal());
        assertEquals(CacheStatus.QUEUED, read.getStatus(URL));

        // An empty filename is reported as a saver ERROR instead of being written. Together with
        // the CANCEL below, this gives the count of 2.
        saver.onHandleIntent(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", ""));
        // The queued CANCEL carries no extras and reports ERROR too.
        saver.onHandleIntent(new Intent("com.prinemex.lumba.AudioCacheSaver.action.CANCEL"));
        idle();
        assertEquals(2, heard.stream().filter(i -> i.getAction().endsWith("Saver.broadcast.ERROR")).count());
    }

    /**
     * Entries recorded while no cache file is named are kept in the map that becomes current for
     * the first file.
     */
    @Test
    public void entriesRecordedBeforeTheFirstCacheFileCarryIntoIt() {
        service.setItemState(URL, CacheStatus.QUEUED);
        service.setCacheFile("first_cache");
        assertEquals(CacheStatus.QUEUED, service.getItem(URL).getStatus());
    }

    @Test
    public void cancelWhileTheUpdaterSavesReportsCancelled() throws Exception {
        AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
        // The override lets the test step in after SET_DOWNLOADED has been handled but before the
        // map is written. The updater must then broadcast CANCELLED with the key and leave no file
        // under the name.
        AudioCacheService.putCacheMap("cancelled_cache", new AudioCacheMap() {
            @Override
            public void saveFile(Context ctx, String filename, CacheTask task) throws IOException {
                // CANCEL reaches the main thread during the save, and the stopped service is destroyed.
                updater.onStartCommand(new Intent("com.prinemex.lumba.AudioCacheUpdater.action.CANCEL"), 0, 2);
                updater.onDestroy();
                super.saveFile(ctx, filename, task);
            }
        });
        updater.onHandleIntent(new Intent("com.prinemex.lumba.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "cancelled_cache")
                .putExtra(X + "KEY", URL).putExtra(X + "PATH", "/cache/song.mp3"));
        idle();
        assertEquals(URL, heard("Updater.broadcast.CANCELLED").getStringExtra(X + "KEY"));
        assertFalse(app.getFileStreamPath("cancelled_cache").exists());
    }

    /**
     * "other_cache" is not current, so the updater writes the finished download into that file on
     * disk. The service passes DOWNLOADED on with TO_PATH, and its own current map does not gain
     * the URL.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFileByTheUpdater() throws Exception {
        downloadEndsFor("other_cache");
        idle();

        AudioCacheMap other = new AudioCacheMap();
        other.readFile(app, "other_cache", new CancelSignal());
        assertTrue(other.isCached(URL));
        assertEquals(CacheStatus.DOWNLOADED, other.getStatus(URL));
        assertEquals("/cache/song.mp3", other.getFilePath(URL));
        assertEquals("/cache/song.mp3", heard("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertFalse(service.isTracked(URL));
    }

    @Test
    public void requestForACachedUrlAnswersAlreadyInCacheWithoutRaisingTheNotification() throws Exception {
        File file = cachedFile(new AudioCacheMap(), "already_cache");
        // A URL already cached makes downloadFile return true at once. It answers ALREADY_IN_CACHE
        // with the cached file's path and never raises a foreground notification.
        assertTrue(service.downloadFile(URL, false, false, null));
        idle();
        assertEquals(file.getPath(), heard("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadEndingAfterASwitchShowsWhenItsFileIsCurrentAgainAndIsSaved() throws Exception {
        // Moving from switch_a to switch_b starts a saver, captured here and run only at the end.
        // The download then ends for switch_a while switch_b is current. Going back to switch_a
        // must show the download, and the captured saver must write it into switch_a.
        AudioCacheService.putCacheMap("switch_a", new AudioCacheMap());
        service.setCacheFile("switch_a");
        service.setItemState(URL, CacheStatus.DOWNLOADING);
        service.setCacheFile("switch_b");
        Intent save = started(AudioCacheSaver.class);
        downloadEndsFor("switch_a");

        service.setCacheFile("switch_a");
        assertTrue(service.isCached(URL));
        assertEquals("/cache/song.mp3", service.getFilePath(URL));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(URL).getStatus());
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        AudioCacheMap saved = new AudioCacheMap();
        saved.readFile(app, "switch_a", new CancelSignal());
        assertTrue(saved.isCached(URL));
    }

    /**
     * LOAD_CACHE for a file that is not current must start a loader each time it is asked. If the
     * second request started none, started() would return null and the test would fail on it.
     */
    @Test
    public void loadCacheOfAFileThatIsNotCurrentCanBeAskedForAgain() throws Exception {
        new AudioCacheMap().saveFile(app, "not_current", new CancelSignal());
        for (int n = 0; n < 2; n++) {
            service.onStartCommand(new Intent("com.prinemex.lumba.AudioCache.action.LOAD_CACHE")
                    .putExtra(X + "FILENAME", "not_current"), 0, 1);
            Intent load = started(AudioCacheLoader.class);
            assertEquals("not_current", load.getStringExtra(X + "FILENAME"));
            Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
            idle();
        }
    }

    @Test
    public void deleteRemovesTheCachedFileButNotWithoutNetwork() throws Exception {
        File file = cachedFile(new AudioCacheMap(), "delete_cache");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, deleteCachedFile refuses and returns false. The shadow's earlier
        // network info is restored afterwards for the DELETE that follows.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.deleteCachedFile(URL));
        shadowOf(cm).setActiveNetworkInfo(network);

        service.onStartCommand(new Intent("com.prinemex.lumba.AudioCache.action.DELETE")
                .putExtra(X + "FROM_URI", URL), 0, 1);
        // DELETE does not finish within the start call, so the test polls, running the main
        // looper, for up to 500 rounds of 10 ms until DELETED is heard.
        for (int i = 0; i < 500 && heard("DELETED") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(file.exists());
        assertEquals(file.getPath(), heard("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(service.isCached(URL));
        // Once the file is deleted and the entry is no longer cached, a second delete returns
        // false.
        assertFalse(service.deleteCachedFile(URL));
    }

    @Test
    public void binderAnswersFromTheCurrentMapAndReportsStatusChanges() throws Exception {
        // All binder queries answer from the current map. An unknown path gives a null key. An
        // unknown URL still gives an item, with READY status.
        File file = cachedFile(new AudioCacheMap(), "query_cache");
        assertTrue(service.isTracked(URL));
        assertTrue(service.isCached(URL));
        assertEquals(file.getPath(), service.getFilePath(URL));
        assertEquals(URL, service.getCacheKey(file.getPath()));
        assertEquals(file.getParent(), service.getCachePath());
        assertNull(service.getCacheKey("/nowhere"));
        assertEquals(CacheStatus.READY, service.getItem("http://unknown").getStatus());

        // setItemStateAt stores the position (7 here) and, after the main looper runs, sends
        // STATUS_CHANGE with the status name in STATUS and the key in FILE.
        service.setItemStateAt(URL, 7, CacheStatus.DOWNLOADING);
        idle();
        assertEquals(7, service.getItem(URL).getPosition());
        Intent change = heard("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(X + "STATUS"));
        assertEquals(URL, change.getStringExtra(X + "FILE"));
    }

    @Test
    public void evictionPastTheSizeDeletesTheOldestDownloadedFile() throws Exception {
        // The map holds two entries. URL and b fill it, and c then pushes out URL as the least
        // recently used. Because URL is cached, its file is deleted and DELETED carries URL in
        // FROM_URI.
        File file = cachedFile(new AudioCacheMap(2, null), "evict_cache");
        service.setItemState("http://127.0.0.1/b.mp3", CacheStatus.READY);
        assertTrue(file.exists());
        service.setItemState("http://127.0.0.1/c.mp3", CacheStatus.READY);
        idle();
        assertFalse(file.exists());
        assertFalse(service.isTracked(URL));
        assertEquals(URL, heard("DELETED").getStringExtra(X + "FROM_URI"));
    }
}
