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
        AudioPlayerActivity.access$5300(player);
        AudioPlayerActivity.access$5500(player);
        player.itemKey = item.key;
        player.artist = "";
        player.title = "";
        player.album = "";
        player.coverUrl = "";
        player.itemUrl = item.url;
        AudioPlayerActivity.access$5100(player);
        player.trackLoaded = true;
        player.showDialog(2);
    }
}
