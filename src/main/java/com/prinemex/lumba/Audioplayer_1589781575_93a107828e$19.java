package com.prinemex.lumba;

import android.widget.Toast;

final class Audioplayer_1589781575_93a107828e$19 implements Runnable {
	final Audioplayer_1589781575_93a107828e outer;

	Audioplayer_1589781575_93a107828e$19(Audioplayer_1589781575_93a107828e outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// This leaves trackInfoLoaded untouched and does not show dialog 2. outer is used as the
		// Context for the toast.
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
