/*
 * Tests how AudioCacheService loads a named cache file and merges a second cache file into its
 * current map. It does this through the Host from FileDownloaderTest, which delivers started
 * services and local broadcasts by hand. Each test gets a new Host and closes it afterwards, so
 * receivers and services from one test do not reach the next.
 */
package com.prinemex.lumba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheLoaderTest {

    private FileDownloaderTest.Host h;

    @Before
    public void setUp() {
        h = new FileDownloaderTest.Host();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Writes a cache file holding one entry: the key, marked cached, with the path
     * "/sdcard/<key>.mp3". The file is saved through AudioCacheMap.saveFile into the app's file
     * storage, the same place the service reads from.
     */
    private void writeCacheFile(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(key, "/sdcard/" + key + ".mp3");
        map.setCached(key, true);
        map.saveFile(h.app, filename, new CancelSignal());
    }

    @Test
    public void loadCacheGivesErrorWhenMissingAndLoadedEntriesOnceSaved() throws Exception {
        // Naming a cache file that does not exist yet must end in an ERROR broadcast. The test
        // awaits that broadcast before the file is written.
        h.binder().setCacheFile("load.cache");
        h.await("com.prinemex.lumba.AudioCache.broadcast.ERROR");

        writeCacheFile("load.cache", "k1");
        h.start("com.prinemex.lumba.AudioCache.action.LOAD_CACHE", "FILENAME", "load.cache");

        Intent loaded = h.await("com.prinemex.lumba.AudioCache.broadcast.LOADED");
        assertEquals("load.cache", loaded.getStringExtra("com.prinemex.lumba.extra.FILENAME"));
        assertTrue(h.binder().isCached("k1"));
        assertEquals("/sdcard/k1.mp3", h.binder().getFilePath("k1"));
    }

    @Test
    public void mergeCacheFileAddsItsEntriesAndDeletesIt() throws Exception {
        AudioCacheService s = h.binder();
        s.setItemPinned("mine", true);
        writeCacheFile("other.cache", "theirs");
        File other = h.app.getFileStreamPath("other.cache");

        s.mergeCacheFile("other.cache");
        h.await("com.prinemex.lumba.AudioCache.broadcast.LOADED");
        // The other file may still exist when LOADED arrives. This loop keeps delivering starts
        // and idling the main looper until the file is gone, for up to 500 rounds of 10 ms.
        for (int n = 0; n < 500 && other.exists(); n++) {
            h.deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse(other.exists());
        assertTrue(s.isCached("mine"));
        assertTrue(s.isCached("theirs"));
    }
}
