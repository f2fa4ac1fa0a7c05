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
        player.cancelTrackInfoTimeout();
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
        player.formatTrackInfo();
        player.trackLoaded = true;
        player.updateTrackInfoViews();
        player.showDialog(2);
    }
}
