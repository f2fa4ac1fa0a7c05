/*
 * Supplies a player screen with its own media listener, track-info callback, fallback and timeout
 * objects, each built for the given item, and keeps the track fields that formatTrackInfo joins
 * into trackInfoText.
 */
package com.prinemex.lumba;

/**
 * A player screen (see PlayerScreen) with this family's listener, callbacks and track fields.
 */
public class AudioplayerActivity extends PlayerScreen {
    String errorMessage;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackLocation = "";
    /**
     * Returned by isTrackInfoLoaded and false until something sets it.
     */
    boolean trackInfoReady;

    @Override
    MediaLoader.Listener newMediaListener(AudioItem item) {
        return new MediaLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackInfoReady;
    }

    @Override
    void formatTrackInfo() {
        // The order is title, artist, album, genre, comment, location, and every field starts as
        // an empty string rather than null.
        trackInfoText = join(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackLocation);
    }
}
