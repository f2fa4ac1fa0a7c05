package com.prinemex.lumba;

/**
 * Receives the result of a track download and hands the downloaded media to the player.
 */
final class AudioLoadListener implements MediaLoader.Listener {
    AudioLoadListener(Audioplayer_1589781575_e3b9971371 lumba, AudioItem en) {
        outer = lumba;
        item = en;
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only statuses -3 and -1 store their message in errorMessage. All other statuses are
        // ignored.
        if((i == -3) || (i == -1)) {
            outer.errorMessage = s;
        }
    }

    @Override
    public final void onResult(MediaResult cachedfile) {
        // Plays the download for the item this listener was created with, not whatever item is
        // current.
        outer.handleMediaResult(item, cachedfile);
    }

    final AudioItem item;
    final Audioplayer_1589781575_e3b9971371 outer;
}
