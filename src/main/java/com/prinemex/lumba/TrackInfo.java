package com.prinemex.lumba;

/**
 * The tags read from a track; a tag that is missing is an empty string.
 */
public class TrackInfo {
    public String artist = "";
    public String title = "";
    public String album = "";
    public String genre = "";
    public String trackNumber = "";
}
