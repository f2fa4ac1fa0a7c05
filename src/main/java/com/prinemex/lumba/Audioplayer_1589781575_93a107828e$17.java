package com.prinemex.lumba;

final class Audioplayer_1589781575_93a107828e$17 implements TrackInfoCallback {
	final Audioplayer_1589781575_93a107828e outer;
	final AudioItem audioItem;

	Audioplayer_1589781575_93a107828e$17(Audioplayer_1589781575_93a107828e outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The timeout is cancelled first. Title and URL always come from the audio item.
		outer.removeDialog(3);
		outer.cancelTrackInfoTimeout();
		
		outer.trackTitle = audioItem.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = audioItem.url;
		outer.formatTrackInfo();
		
		// The loaded flag is set before the views are refreshed, so the refresh sees it.
		outer.trackInfoLoaded = true;
		outer.updateTrackInfoViews();
		outer.showDialog(2);
	}
}
