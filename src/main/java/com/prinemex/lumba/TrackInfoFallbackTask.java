/*
 * Fills the activity's track details from the AudioItem alone, leaving album, genre, track number
 * and year empty. It first removes dialog 3 and cancels the track-info timeout, then formats the
 * info, marks it ready, refreshes the views and shows dialog 2.
 */
package com.prinemex.lumba;

final class TrackInfoFallbackTask implements Runnable {
    TrackInfoFallbackTask(Audioplayer_1589781575_e3b9971371 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.trackTitle = item.title;
        outer.albumTitle = "";
        outer.genre = "";
        outer.trackNumber = "";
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
