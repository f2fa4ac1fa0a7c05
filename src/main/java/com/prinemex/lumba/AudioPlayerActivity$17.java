package com.prinemex.lumba;

final class AudioPlayerActivity$17
        implements TrackInfoCallback {
    final AudioPlayerActivity player;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity audioplayerActivity,
                           AudioItem audioitem) {
        player = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        AudioPlayerActivity.access$5300(player);
        player.itemKey = item.key;
        if (trackinfo != null) {
            player.artist = trackinfo.artist;
            player.title = trackinfo.title;
            player.album = trackinfo.album;
        } else {
            player.artist = "";
            player.title = "";
            player.album = "";
        }
        player.coverUrl = "";
        player.itemUrl = item.url;
        AudioPlayerActivity.access$5100(player);
        player.trackLoaded = true;
        AudioPlayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
