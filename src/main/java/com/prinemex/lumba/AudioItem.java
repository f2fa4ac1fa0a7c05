package com.prinemex.lumba;

/**
 * One track: the cache key, the URL it plays from, its texts, its length in milliseconds and its
 * type (a MIME type or a track type name).
 */
public class AudioItem {
    public String key = "";
    public String url = "";
    public String title = "";
    public String description = "";
    public long length;
    public String type = "";

    public AudioItem() {
    }

    public AudioItem(String url, String title) {
        this.key = url;
        this.url = url;
        this.title = title;
    }
}
