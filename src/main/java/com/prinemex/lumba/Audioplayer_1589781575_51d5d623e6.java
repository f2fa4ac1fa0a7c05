package com.prinemex.lumba;

/**
 * A player screen (see PlayerScreen) with this family's listener, callbacks and track fields.
 */
public class Audioplayer_1589781575_51d5d623e6 extends PlayerScreen {
    String mediaInfoError;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    boolean showTrackInfo;

    @Override
    MediaLoader.Listener newMediaListener(AudioItem item) {
        return new Audioplayer_1589781575_51d5d623e6$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1589781575_51d5d623e6$17(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1589781575_51d5d623e6$18(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout() {
        return new Audioplayer_1589781575_51d5d623e6$19(this);
    }

    @Override
    boolean isTrackInfoLoaded() {
        return showTrackInfo;
    }

    @Override
    void formatTrackInfo() {
        trackInfoText = join(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoDescription);
    }
}
