package com.prinemex.lumba;

final class Audioplayer_1589781575_93a107828e$18 implements Runnable {
	final Audioplayer_1589781575_93a107828e outer;
	final AudioItem audioItem;

	Audioplayer_1589781575_93a107828e$18(Audioplayer_1589781575_93a107828e outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoTimeout();
		
		outer.trackTitle = audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = audioItem.url;
		outer.formatTrackInfo();

		// As in the track-info callback, the views are refreshed once the fields are reset and the
		// loaded flag is set.
		outer.trackInfoLoaded = true;
		outer.updateTrackInfoViews();
		outer.showDialog(2);
	}
}
