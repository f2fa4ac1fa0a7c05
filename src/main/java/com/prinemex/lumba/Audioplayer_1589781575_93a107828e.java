package com.prinemex.lumba;

/**
 * A player screen (see PlayerScreen) with this family's listener, callbacks and track fields.
 */
public class Audioplayer_1589781575_93a107828e extends PlayerScreen {
    String mediaType;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";
    boolean trackInfoLoaded;

    @Override
    MediaLoader.Listener newMediaListener(AudioItem item) {
        return new Audioplayer_1589781575_93a107828e$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1589781575_93a107828e$17(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1589781575_93a107828e$18(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout() {
        return new Audioplayer_1589781575_93a107828e$19(this);
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackInfoLoaded;
    }

    @Override
    void formatTrackInfo() {
        trackInfoText = join(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackUrl);
    }
}
