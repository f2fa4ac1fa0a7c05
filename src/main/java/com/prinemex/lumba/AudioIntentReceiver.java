/*
 * Declares a broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.prinemex.lumba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
