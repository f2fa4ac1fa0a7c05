package com.prinemex.lumba;

import android.widget.Toast;

final class AudioPlayerActivity$19
        implements Runnable {
    final AudioPlayerActivity player;

    AudioPlayerActivity$19(AudioPlayerActivity audioplayerActivity) {
        player = audioplayerActivity;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
