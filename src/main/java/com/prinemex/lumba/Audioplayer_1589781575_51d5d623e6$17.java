package com.prinemex.lumba;

final class Audioplayer_1589781575_51d5d623e6$17 implements TrackInfoCallback {
   final Audioplayer_1589781575_51d5d623e6 owner;
   final AudioItem item;

   Audioplayer_1589781575_51d5d623e6$17(Audioplayer_1589781575_51d5d623e6 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.owner.removeDialog(3);
      this.owner.cancelTrackInfoTimeout();
      this.owner.infoTitle = this.item.title;
      // A null info gives empty strings, never nulls, for artist, album and genre.
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoGenre = info.genre;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoGenre = "";
      }

      // The comment field is always cleared, whatever info holds.
      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      this.owner.formatTrackInfo();
      this.owner.showTrackInfo = true;
      // Runs after the fields are filled and before the dialog is shown.
      this.owner.updateTrackInfoViews();
      this.owner.showDialog(2);
   }
}
