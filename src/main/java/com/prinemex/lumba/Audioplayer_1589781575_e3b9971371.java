/*
 * Supplies a player screen with its own media listener, track-info callback, fallback and timeout
 * objects for an item, and keeps the title, album, genre, number, year and length fields that
 * formatTrackInfo joins into trackInfoText.
 */
package com.prinemex.lumba;

import android.text.format.DateUtils;

/**
 * A player screen (see PlayerScreen) with this family's listener, callbacks and track fields.
 */
public class Audioplayer_1589781575_e3b9971371 extends PlayerScreen {
    String errorMessage;
    String trackTitle = "";
    String albumTitle = "";
    String genre = "";
    String trackNumber = "";
    String year = "";
    /**
     * Read as milliseconds, since formatTrackInfo divides it by 1000 before formatting.
     */
    long trackLength;
    boolean trackInfoReady;

    @Override
    MediaLoader.Listener newMediaListener(AudioItem item) {
        return new AudioLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallbackTask(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackInfoReady;
    }

    @Override
    void formatTrackInfo() {
        // A positive length becomes elapsed time, so 185000 gives 185 seconds, shown as 03:05,
        // while zero or a negative value gives an empty string.
        trackInfoText = join(trackTitle, albumTitle, genre, trackNumber, year,
                trackLength > 0 ? DateUtils.formatElapsedTime(trackLength / 1000) : "");
    }
}
