package com.prinemex.lumba;

/**
 * Hands media loader results for one item to the player activity.
 */
final class AudioPlayerActivity$16
        implements MediaLoader.Listener {
    final AudioPlayerActivity player;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity audioplayerActivity,
                           AudioItem audioitem) {
        player = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onResult(MediaResult mediaresult) {
        player.handleMediaResult(item, mediaresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only statuses -3 and -1 record the path as pending. Other statuses are ignored.
        if (i == -3 || i == -1) {
            player.pendingPath = s;
        }
    }
}
