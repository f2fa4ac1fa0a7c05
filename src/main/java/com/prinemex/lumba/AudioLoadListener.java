package com.prinemex.lumba;

/**
 * Receives the result of a track download and hands the downloaded media to the player.
 */
final class AudioLoadListener implements MediaLoader.Listener {
    AudioLoadListener(Audioplayer_1589781575_e3b9971371 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only statuses -3 and -1 store their message in errorMessage. All other statuses are
        // ignored.
        if((status == -3) || (status == -1)) {
            outer.errorMessage = message;
        }
    }

    @Override
    public final void onResult(MediaResult result) {
        // Plays the download for the item this listener was created with, not whatever item is
        // current.
        outer.handleMediaResult(item, result);
    }

    final AudioItem item;
    final Audioplayer_1589781575_e3b9971371 outer;
}
