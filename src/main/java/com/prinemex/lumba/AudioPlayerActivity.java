package com.prinemex.lumba;

/**
 * A player screen (see PlayerScreen) with this family's listener, callbacks and track fields.
 */
public class AudioPlayerActivity extends PlayerScreen {
    String pendingPath;
    String itemKey = "";
    String artist = "";
    String title = "";
    String album = "";
    String coverUrl = "";
    String itemUrl = "";
    boolean trackLoaded;

    @Override
    MediaLoader.Listener newMediaListener(AudioItem item) {
        return new AudioPlayerActivity$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioPlayerActivity$17(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new AudioPlayerActivity$18(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout() {
        return new AudioPlayerActivity$19(this);
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackLoaded;
    }

    @Override
    void formatTrackInfo() {
        trackInfoText = join(title, artist, album, itemUrl);
    }
}
