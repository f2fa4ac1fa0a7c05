/*
 * Subclass of PlayerScreen whose factory methods hand it small listener and runnable objects, each
 * holding this activity and, except the timeout, the AudioItem it was made for. The track info
 * callback and the fallback both fill the six info fields, join them with formatTrackInfo, mark
 * the info as loaded and refresh the views, while the timeout only clears the dialog and shows a
 * toast. Media status messages are kept in mediaInfoError.
 */
package com.prinemex.lumba;

import android.widget.Toast;

/**
 * A player screen (see PlayerScreen) with this family's listener, callbacks and track fields.
 */
public class Audioplayer_1589781575_51d5d623e6 extends PlayerScreen {
    /**
     * Written only by MediaListener.onStatus and stays null until a status of -3 or -1 arrives; a
     * later one replaces the earlier message.
     */
    String mediaInfoError;
    /**
     * Both the callback and the fallback overwrite all six info fields, so nothing from an earlier
     * track carries over.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * False until the callback or the fallback has run; nothing in this class sets it back to
     * false.
     */
    boolean showTrackInfo;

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
        return showTrackInfo;
    }

    @Override
    void formatTrackInfo() {
        // The order of the arguments sets the order of the parts in trackInfoText: title, artist,
        // album, genre, comment, then description.
        trackInfoText = join(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoDescription);
    }

    static final class MediaListener
        implements MediaLoader.Listener {

        /**
         * The item is fixed at creation, so the result is handed to handleMediaResult with the
         * item this listener was made for.
         */
        MediaListener(final Audioplayer_1589781575_51d5d623e6 activity, final AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(MediaResult result) {
            owner.handleMediaResult(item, result);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Only these failure codes keep the message
            if(status == -3 || status == -1)
                owner.mediaInfoError = message;
        }
        final Audioplayer_1589781575_51d5d623e6 owner;
        final AudioItem item;
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1589781575_51d5d623e6 owner;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1589781575_51d5d623e6 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The timeout, the fallback and this callback all remove dialog 3.
            this.owner.removeDialog(3);
            this.owner.cancelTrackInfoTimeout();
            this.owner.infoTitle = this.item.title;
            // A null info blanks artist, album and genre and falls through to the same steps as a
            // real result.
            if(info != null) {
                this.owner.infoArtist = info.artist;
                this.owner.infoAlbum = info.album;
                this.owner.infoGenre = info.genre;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoGenre = "";
            }

            this.owner.infoComment = "";
            this.owner.infoDescription = this.item.description;
            // formatTrackInfo reads the fields, so it must come after they are all set and before
            // the views are updated.
            this.owner.formatTrackInfo();
            this.owner.showTrackInfo = true;
            this.owner.updateTrackInfoViews();
            this.owner.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1589781575_51d5d623e6 owner;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1589781575_51d5d623e6 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same steps as the track-info callback, but without track data.
            this.owner.removeDialog(3);
            this.owner.cancelTrackInfoTimeout();
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
            this.owner.infoComment = "";
            this.owner.infoDescription = this.item.description;
            this.owner.formatTrackInfo();
            this.owner.showTrackInfo = true;
            this.owner.updateTrackInfoViews();
            this.owner.showDialog(2);
        }
    }

    static final class TrackInfoTimeout
        implements Runnable {

        TrackInfoTimeout(final Audioplayer_1589781575_51d5d623e6 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            // Only the dialog and a toast; the info fields and showTrackInfo are left as they
            // were.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1589781575_51d5d623e6 owner;
    }
}
