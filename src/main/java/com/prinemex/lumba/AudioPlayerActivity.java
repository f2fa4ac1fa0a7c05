/*
 * Gives PlayerScreen factory objects that each hold this activity, and except the timeout one
 * AudioItem, and write their results back into its fields. Track info, or the fallback when none
 * arrives, clears dialog 3, cancels the timeout, fills the track fields, formats trackInfoText,
 * marks the track loaded, refreshes the views and shows dialog 2. The timeout only removes dialog
 * 3 and shows a toast.
 */
package com.prinemex.lumba;

import android.widget.Toast;

/**
 * A player screen (see PlayerScreen) with this family's listener, callbacks and track fields.
 */
public class AudioPlayerActivity extends PlayerScreen {
    String errorMessage;
    /**
     * TrackInfoListener and TrackInfoFallback both rewrite every field below, so nothing from an
     * earlier item survives, and both always reset coverUrl to an empty string.
     */
    String itemKey = "";
    String artist = "";
    String title = "";
    String album = "";
    String coverUrl = "";
    String itemUrl = "";
    /**
     * Starts false and is set true only by the track info callbacks. Nothing in this class sets it
     * back, and isTrackInfoLoaded returns it.
     */
    boolean trackLoaded;

    /**
     * Each factory returns a new object bound to this activity and the given item, so a late
     * result is still handled for the item it was requested for.
     */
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
        return trackLoaded;
    }

    @Override
    void formatTrackInfo() {
        // Joins title, artist, album and the item URL in that order. After the fallback, the first
        // three are empty strings.
        trackInfoText = join(title, artist, album, itemUrl);
    }

    /**
     * Hands media loader results for one item to the player activity.
     */
    static final class MediaListener
            implements MediaLoader.Listener {
        final AudioPlayerActivity player;
        final AudioItem item;

        MediaListener(AudioPlayerActivity activity,
                      AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(MediaResult result) {
            player.handleMediaResult(item, result);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Only statuses -3 and -1 record their message. Other statuses are ignored.
            if (status == -3 || status == -1) {
                player.errorMessage = message;
            }
        }
    }

    static final class TrackInfoListener
            implements TrackInfoCallback {
        final AudioPlayerActivity player;
        final AudioItem item;

        TrackInfoListener(AudioPlayerActivity activity,
                          AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            player.removeDialog(3);
            player.cancelTrackInfoTimeout();
            player.itemKey = item.key;
            // A null trackInfo leaves title, artist and album empty, just as TrackInfoFallback
            // does.
            if (trackInfo != null) {
                player.artist = trackInfo.artist;
                player.title = trackInfo.title;
                player.album = trackInfo.album;
            } else {
                player.artist = "";
                player.title = "";
                player.album = "";
            }
            player.coverUrl = "";
            player.itemUrl = item.url;
            // formatTrackInfo reads the fields set above, so those assignments must come before
            // it.
            player.formatTrackInfo();
            player.trackLoaded = true;
            player.updateTrackInfoViews();
            player.showDialog(2);
        }
    }

    static final class TrackInfoFallback
            implements Runnable {
        final AudioPlayerActivity player;
        final AudioItem item;

        TrackInfoFallback(AudioPlayerActivity activity,
                          AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            player.cancelTrackInfoTimeout();
            player.itemKey = item.key;
            player.artist = "";
            player.title = "";
            player.album = "";
            player.coverUrl = "";
            player.itemUrl = item.url;
            player.formatTrackInfo();
            player.trackLoaded = true;
            player.updateTrackInfoViews();
            player.showDialog(2);
        }
    }

    static final class TrackInfoTimeout
            implements Runnable {
        final AudioPlayerActivity player;

        TrackInfoTimeout(AudioPlayerActivity activity) {
            player = activity;
        }

        @Override
        public final void run() {
            // Leaves trackLoaded and the track fields unchanged, so isTrackInfoLoaded keeps its
            // earlier value after a timeout.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
