package com.prinemex.lumba;

/**
 * One entry of an AudioCacheMap: the file path of its key's download, its status, whether the file
 * is cached (pinned), its size and its position.
 */
public class CacheItem {

    /**
     * The names go out in the STATUS_CHANGE broadcast.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath = "";
    CacheStatus status = CacheStatus.READY;
    boolean cached;
    int size;
    int position = -1;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        filePath = other.filePath;
        status = other.status;
        cached = other.cached;
        size = other.size;
        position = other.position;
    }

    /**
     * The item answered for a key that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFilePath() {
        return filePath;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isCached() {
        return cached;
    }

    public int getSize() {
        return size;
    }

    public int getPosition() {
        return position;
    }
}
