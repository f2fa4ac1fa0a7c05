/*
 * Checks AudioCacheMap on its own, without the service: merging, saving to and reading from app
 * file storage, cancelling through a CancelSignal, the status listener, size-bounded eviction in
 * use order, and cache path naming. Robolectric supplies the Application whose files directory the
 * saves and reads use.
 */
package com.prinemex.lumba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.prinemex.lumba.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Where both maps share a key, mergeFrom takes the other map's values: "a" ends with "/new"
     * and cached. Keys only in this map stay, and keys only in the other map are added. The other
     * map is left without this map's keys ("b" is not tracked there).
     */
    @Test
    public void mergeLetsTheOtherMapWinAndKeepsBothMapsKeys() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("a", "/old");
        map.setFilePath("b", "/b");
        AudioCacheMap other = new AudioCacheMap();
        other.setFilePath("a", "/new");
        other.setCached("a", true);
        other.setItemState("c", CacheStatus.ERROR);

        map.mergeFrom(other);

        assertEquals("/new", map.getFilePath("a"));
        assertTrue(map.isCached("a"));
        assertEquals("/b", map.getFilePath("b"));
        assertEquals(CacheStatus.ERROR, map.getStatus("c"));
        assertFalse(other.isTracked("b"));
    }

    @Test
    public void savedMapReadsBackWithItsItemsAndUseOrder() throws IOException {
        // A map built with size 2 holds at most two entries, and reads count as uses.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setItemStateAt("old", 4, CacheStatus.DOWNLOADED);
        map.setFilePath("old", "/x/old.mp3");
        map.setCached("old", true);
        map.setItemSize("old", 1234);
        map.setItemState("newer", CacheStatus.QUEUED);
        map.isCached("old"); // used last, so "newer" is now the least recently used
        map.saveFile(app, "round", new CancelSignal());

        AudioCacheMap read = new AudioCacheMap(2, null);
        // "/stale" is set before the read to show that readFile replaces an entry already in the
        // map with the saved one.
        read.setFilePath("old", "/stale");
        read.readFile(app, "round", new CancelSignal());
        CacheItem item = read.getItem("old");
        assertEquals("/x/old.mp3", item.getFilePath());
        assertEquals(CacheStatus.DOWNLOADED, item.getStatus());
        assertTrue(item.isCached());
        assertEquals(1234, item.getSize());
        assertEquals(4, item.getPosition());
        // getCacheKey turns a file path back into its key, so reading rebuilds the lookup from
        // path to key as well.
        assertEquals("old", read.getCacheKey("/x/old.mp3"));

        // A third key pushes out the least recently used entry of the size-2 map. The read
        // restored the saved use order, so "newer" goes and "old" stays.
        read.setItemState("third", CacheStatus.READY);
        assertTrue(read.isTracked("old"));
        assertFalse(read.isTracked("newer"));
    }

    @Test
    public void missingAndUnreadableFilesAreToldApart() throws IOException {
        // A file that was never saved must throw FileNotFoundException. A file that exists but
        // cannot be parsed must throw another IOException. This lets a caller tell "no cache yet"
        // from "cache file broken".
        try {
            new AudioCacheMap().readFile(app, "never_saved", new CancelSignal());
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("garbage", 0)) {
            out.write(new byte[] {0, 0, 0, 9, 1});
        }
        try {
            new AudioCacheMap().readFile(app, "garbage", new CancelSignal());
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * A save under a cancelled signal must leave the earlier file as it was. A read under it must
     * add no entries.
     */
    @Test
    public void cancelledSaveKeepsThePreviousFileAndCancelledReadAddsNothing() throws IOException {
        AudioCacheMap first = new AudioCacheMap();
        first.setFilePath("k", "/first");
        first.saveFile(app, "cancel", new CancelSignal());

        AudioCacheMap second = new AudioCacheMap();
        second.setFilePath("k", "/second");
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        second.saveFile(app, "cancel", cancelled);

        AudioCacheMap read = new AudioCacheMap();
        read.readFile(app, "cancel", cancelled);
        assertFalse(read.isTracked("k"));
        read.readFile(app, "cancel", new CancelSignal());
        assertEquals("/first", read.getFilePath("k"));
        // Exactly one file remains in the files directory, so the cancelled save left nothing
        // beside "cancel".
        assertEquals(1, app.getFilesDir().list().length);
    }

    /**
     * The listener fires only when an entry's status changes. Traced: READY fires, the second
     * READY does not, setCached does not, and setItemStateAt with QUEUED fires. That gives two
     * calls.
     */
    @Test
    public void statusListenerHearsOnlyStatusChanges() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap();
        map.statusListener = (key, status) -> heard.add(key + "=" + status);
        map.setItemState("k", CacheStatus.READY);
        map.setItemState("k", CacheStatus.READY);
        map.setCached("k", true);
        map.setItemStateAt("k", 2, CacheStatus.QUEUED);
        assertEquals("[k=READY, k=QUEUED]", heard.toString());
    }

    /**
     * With size 1 and a callback, "queued" is pushed out by "other". It was never marked cached,
     * so its file must stay on disk and the callback must not be called.
     */
    @Test
    public void droppingAnUncachedEntryLeavesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(1, (from, to, ok) -> deleted.add(from));
        File partial = File.createTempFile("partial", ".mp3");
        map.setFilePath("queued", partial.getPath());
        map.setItemState("other", CacheStatus.READY);
        assertFalse(map.isTracked("queued"));
        assertTrue(partial.exists());
        assertTrue(deleted.isEmpty());
    }

    /**
     * newFilePath gives the same path for the same URL and lives directly in getCachePath(). It
     * keeps the extension of the URL's path even with a query after it, and gives another path for
     * another URL.
     */
    @Test
    public void newFilePathIsOneFilePerKeyInTheCacheFolderWithTheUrlsExtension() {
        AudioCacheMap map = new AudioCacheMap();
        String path = map.newFilePath("http://host/a/song.mp3?x=1");
        assertEquals(path, map.newFilePath("http://host/a/song.mp3?x=1"));
        assertEquals(map.getCachePath(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        assertNotEquals(path, map.newFilePath("http://host/b/song.mp3"));
    }
}
