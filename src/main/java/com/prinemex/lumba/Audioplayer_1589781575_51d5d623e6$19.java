package com.prinemex.lumba;

import android.widget.Toast;

final class Audioplayer_1589781575_51d5d623e6$19
    implements Runnable
{

    Audioplayer_1589781575_51d5d623e6$19( final Audioplayer_1589781575_51d5d623e6 owner1)
    {
        owner=owner1;
    }

    @Override
    public final void run()
    {
        // The dialog is removed first, then the toast is shown.
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1589781575_51d5d623e6 owner;
}
