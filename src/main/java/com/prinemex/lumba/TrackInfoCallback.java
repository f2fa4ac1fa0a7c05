package com.prinemex.lumba;

/**
 * Receives the result of a track info lookup on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags found, or null when nothing was found
     */
    void onTrackInfo(TrackInfo info);
}
