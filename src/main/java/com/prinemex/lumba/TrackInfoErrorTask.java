/*
 * Removes dialog 3 from the activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.prinemex.lumba;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    TrackInfoErrorTask(Audioplayer_1589781575_e3b9971371 activity) {
        outer = activity;
    }
    final Audioplayer_1589781575_e3b9971371 outer;
}
