package com.prinemex.lumba;

final class Audioplayer_1589781575_93a107828e$16 implements MediaLoader.Listener {
	final Audioplayer_1589781575_93a107828e outer;
	final AudioItem audioItem;

	Audioplayer_1589781575_93a107828e$16(Audioplayer_1589781575_93a107828e outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(MediaResult result) {
		outer.handleMediaResult(audioItem, result);
	}

	@Override
	public final void onStatus(String mediaType, int fileType) {
		// Only file types -3 and -1 record the media type; all other values leave it unchanged.
		if (fileType == -3 ||
				fileType == -1) {
			outer.mediaType = mediaType;
		}
	}
}
