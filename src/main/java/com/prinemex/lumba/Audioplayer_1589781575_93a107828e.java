/*
 * Supplies PlayerScreen with the listener, callback and runnable objects for media loading and
 * track info, and holds the fields that these objects write. Each nested class keeps a reference
 * to the screen that created it and updates that screen's fields directly. A track-info result and
 * the fallback take the same steps in the same order: remove dialog 3, call
 * cancelTrackInfoTimeout, fill the track fields, rebuild trackInfoText, set the loaded flag,
 * refresh the views and show dialog 2. The timeout runnable only removes dialog 3 and shows a
 * toast.
 */
package com.prinemex.lumba;

import android.widget.Toast;

/**
 * A player screen (see PlayerScreen) with this family's listener, callbacks and track fields.
 */
public class Audioplayer_1589781575_93a107828e extends PlayerScreen {
    /**
     * Written only by MediaListener.onStatus, and nothing in this class clears it, so it keeps the
     * last recorded message across later statuses.
     */
    String errorMessage;
    /**
     * These fields stay empty until a track-info result or the fallback fills them. Until then,
     * formatTrackInfo joins six empty strings.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";
    /**
     * Set to true by both TrackInfoListener and TrackInfoFallback and never reset here.
     * TrackInfoTimeout leaves it unchanged.
     */
    boolean trackInfoLoaded;

    @Override
    MediaLoader.Listener newMediaListener(AudioItem item) {
        return new MediaListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout() {
        return new TrackInfoTimeout(this);
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackInfoLoaded;
    }

    @Override
    void formatTrackInfo() {
        // Reads the six track fields in a fixed order, so callers must assign every field before
        // calling this method.
        trackInfoText = join(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackUrl);
    }

    static final class MediaListener implements MediaLoader.Listener {
        final Audioplayer_1589781575_93a107828e outer;
        final AudioItem audioItem;

        MediaListener(Audioplayer_1589781575_93a107828e outer,
                AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(MediaResult result) {
            outer.handleMediaResult(audioItem, result);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Only statuses -3 and -1 record their message; all other values leave it unchanged.
            if (status == -3 ||
                    status == -1) {
                outer.errorMessage = message;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1589781575_93a107828e outer;
        final AudioItem audioItem;

        TrackInfoListener(Audioplayer_1589781575_93a107828e outer,
                AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.cancelTrackInfoTimeout();

            outer.trackTitle = audioItem.title;
            // With a null trackInfo, artist, album and genre become empty strings, which gives the
            // same fields as TrackInfoFallback sets.
            if (trackInfo != null) {
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackGenre = trackInfo.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            outer.trackComment = "";
            // The URL always comes from the AudioItem, never from trackInfo, so it is set even
            // when no track info arrived.
            outer.trackUrl = audioItem.url;
            outer.formatTrackInfo();

            outer.trackInfoLoaded = true;
            outer.updateTrackInfoViews();
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1589781575_93a107828e outer;
        final AudioItem audioItem;

        TrackInfoFallback(Audioplayer_1589781575_93a107828e outer,
                AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Takes the same steps as onTrackInfo when trackInfo is null. The title and URL come
            // from the item, and every other field is emptied.
            outer.removeDialog(3);
            outer.cancelTrackInfoTimeout();

            outer.trackTitle = audioItem.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackUrl = audioItem.url;
            outer.formatTrackInfo();

            // As in the track-info callback, the views are refreshed once the fields are reset and
            // the loaded flag is set.
            outer.trackInfoLoaded = true;
            outer.updateTrackInfoViews();
            outer.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1589781575_93a107828e outer;

        TrackInfoTimeout(Audioplayer_1589781575_93a107828e outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Leaves the track fields and trackInfoLoaded as they were, so isTrackInfoLoaded still
            // returns its earlier value after a timeout.
            outer.removeDialog(3);
            Toast.makeText(outer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
