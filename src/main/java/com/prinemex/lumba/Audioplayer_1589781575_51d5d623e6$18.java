package com.prinemex.lumba;

final class Audioplayer_1589781575_51d5d623e6$18 implements Runnable {
   final Audioplayer_1589781575_51d5d623e6 owner;
   final AudioItem item;

   Audioplayer_1589781575_51d5d623e6$18(Audioplayer_1589781575_51d5d623e6 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Same steps as the track-info callback, but without track data.
      this.owner.removeDialog(3);
      this.owner.cancelTrackInfoTimeout();
      this.owner.infoTitle = this.item.title;
      // All track fields are blanked, so nothing from a previous item shows.
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      this.owner.formatTrackInfo();
      this.owner.showTrackInfo = true;
      this.owner.updateTrackInfoViews();
      this.owner.showDialog(2);
   }
}
