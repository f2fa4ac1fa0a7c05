/*
 * Fills the owner activity's track fields from the item alone, with artist, album, genre and
 * comment left blank. It then removes dialog 3, cancels the timeout, refreshes the views and shows
 * dialog 2.
 */
package com.prinemex.lumba;

final class ShowTrackInfoRunnable implements Runnable {
    
    final AudioplayerActivity owner;
    final AudioItem item;

    ShowTrackInfoRunnable(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = item.url;
        owner.formatTrackInfo();
        owner.trackInfoReady = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }

}
