package com.prinemex.lumba;

final class AudioPlayerActivity$18
        implements Runnable {
    final AudioPlayerActivity player;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity audioplayerActivity,
                           AudioItem audioitem) {
        player = audioplayerActivity;
        item = audioitem;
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
