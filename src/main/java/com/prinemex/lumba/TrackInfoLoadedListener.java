/*
 * Copies the album, genre and track number from a looked-up TrackInfo into the activity, falling
 * back to empty strings when the TrackInfo is null. The title and length always come from the
 * AudioItem, and the year is always cleared. Beforehand it removes dialog 3 and cancels the
 * timeout; afterwards it formats the info, marks it ready, refreshes the views and shows dialog 2.
 */
package com.prinemex.lumba;

/**
 * Fills in the track details once the track info has been looked up and shows them.
 */
final class TrackInfoLoadedListener implements TrackInfoCallback {

    TrackInfoLoadedListener(Audioplayer_1589781575_e3b9971371 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.trackTitle = item.title;
        if(trackInfo != null) {
            outer.albumTitle = trackInfo.album;
            outer.genre = trackInfo.genre;
            outer.trackNumber = trackInfo.trackNumber;
        }
        else {
            outer.albumTitle = "";
            outer.genre = "";
            outer.trackNumber = "";
        }
        outer.year = "";
        outer.trackLength = item.length;
        outer.formatTrackInfo();

        outer.trackInfoReady = true;
        outer.updateTrackInfoViews();

        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1589781575_e3b9971371 outer;
}
