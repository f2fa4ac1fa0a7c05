/*
 * Receives fetched track info for an item and copies it into the owner activity's track fields. It
 * then removes dialog 3, cancels the timeout, formats and refreshes the views and shows dialog 2.
 */
package com.prinemex.lumba;

final class TrackInfoLoadListener implements TrackInfoCallback {

    final AudioplayerActivity owner;
    final AudioItem item;
    
    TrackInfoLoadListener(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.trackTitle = item.title;
        // A null info still completes the display, with artist, album and genre set to empty
        // strings instead of failing.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.url;
        owner.formatTrackInfo();
        owner.trackInfoReady = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }

}
