package com.prinemex.lumba;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.prinemex.lumba.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: for each key (the URL a file was downloaded from) its CacheItem, kept in least
 * recently used order. Past its size the least recently used entry is dropped, and a cached file of
 * that entry is deleted. The whole map is saved to and read from an app-private file.
 *
 * The services use one map from the main thread and from their worker threads, so every access
 * holds the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting the file of an entry dropped past the map's size.
     */
    public interface MapDeleteListener {
        void onDeleteResult(@NonNull String from, @NonNull String to, boolean success);
    }

    /**
     * A map that keeps nothing. AudioCacheService never attaches its listeners to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    CacheStatusListener statusListener;
    MapDeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int size, MapDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.size) {
                    dropped(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * A dropped entry whose file was downloaded into the cache takes its file with it.
     */
    private void dropped(String key, CacheItem item) {
        if (item.cached && item.filePath.length() > 0) {
            File file = new File(item.filePath);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, item.filePath, success);
                }
            }
        }
    }

    /**
     * The item of a key, added when the key is not tracked yet.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheStatus state, boolean added) {
        boolean changed = added || item.status != state;
        item.status = state;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.empty().status;
    }

    public synchronized void setItemState(String key, CacheStatus state) {
        boolean added = !items.containsKey(key);
        changeStatus(key, obtain(key), state, added);
    }

    public synchronized void setItemStateAt(String key, int pos, CacheStatus state) {
        boolean added = !items.containsKey(key);
        CacheItem item = obtain(key);
        item.position = pos;
        changeStatus(key, item, state, added);
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * A copy of the key's item, or CacheItem.empty() for a key that is not tracked.
     */
    @NonNull
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path != null ? path : "";
    }

    /**
     * The key whose file is at filePath, or null when no entry has that file.
     */
    @Nullable
    public synchronized String getCacheKey(String filePath) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (e.getValue().filePath.equals(filePath)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The folder downloads go to. The map has no Context, so it is a fixed folder on the device's
     * external storage.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "lumba/cache").getAbsolutePath();
    }

    /**
     * The file in the cache folder for a key: always the same name for the same key, with the
     * extension of the key's URL.
     */
    public String newFilePath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return new File(getCachePath(), name.toString()).getAbsolutePath();
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>(e.getKey(), new CacheItem(e.getValue())));
        }
        return list;
    }

    /**
     * Adds the other map's entries, least recently used first. For a key both maps track, the
     * other map's item wins. Merging adopts whole entries and calls no status listener; the
     * service marks the merged map changed itself.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Writes the whole map to the app-private file filename, through a temporary file that
     * replaces it only once complete, so a cancelled or failed save leaves the previous file.
     */
    public void saveFile(Context ctx, String filename, CacheTask task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        String tempName = filename + ".tmp";
        boolean complete = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ctx.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries) {
                if (task != null && task.isCancelled()) {
                    break;
                }
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
                out.writeInt(item.position);
            }
            out.flush();
            complete = task == null || !task.isCancelled();
        } finally {
            out.close();
            if (!complete) {
                ctx.getFileStreamPath(tempName).delete();
            }
        }
        if (complete && !ctx.getFileStreamPath(tempName).renameTo(ctx.getFileStreamPath(filename))) {
            ctx.getFileStreamPath(tempName).delete();
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * Reads the app-private file filename into this map; its entries win over tracked ones.
     * Nothing is added when the task is cancelled before the whole file is read.
     *
     * @throws java.io.FileNotFoundException when the file is missing
     * @throws IOException when it cannot be read
     */
    public void readFile(Context ctx, String filename, CacheTask task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(filename)));
        try {
            int version = in.readInt();
            if (version != FILE_VERSION) {
                throw new IOException("Unknown cache file version " + version);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                try {
                    item.status = CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache status in " + filename, e);
                }
                item.cached = in.readBoolean();
                item.size = in.readInt();
                item.position = in.readInt();
                entries.add(new AbstractMap.SimpleEntry<>(key, item));
            }
        } finally {
            in.close();
        }
        if (task != null && task.isCancelled()) {
            return;
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }
}
