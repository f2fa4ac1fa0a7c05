/*
 * A broadcast receiver whose onReceive ignores its context and intent.
 */
package com.prinemex.lumba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
