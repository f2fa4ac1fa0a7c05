package com.prinemex.lumba;

/**
 * Media that MediaLoader has made available locally: the path of the file and its MIME type.
 */
public class MediaResult {
    public String path = "";
    public String type = "";

    public MediaResult(String path, String type) {
        this.path = path;
        this.type = type;
    }
}
