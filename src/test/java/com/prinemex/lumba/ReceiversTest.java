/*
 * Checks, for both receiver classes, that the package manager knows the receiver and that a PLAY
 * broadcast aimed at it starts no service.
 */
package com.prinemex.lumba;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both receivers are registered and ignore what they get. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Test
    public void receiversAreRegisteredAndIgnoreWhatTheyGet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends BroadcastReceiver> receiver
                : java.util.Arrays.asList(AudioIntentReceiver.class, SoundboardIntentReceiver.class)) {
            // getReceiverInfo throws NameNotFoundException for a component that is not registered,
            // which is why the test method declares throws Exception.
            assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, receiver), 0));
            // setClass makes the broadcast explicit, so only this receiver gets it.
            app.sendBroadcast(new Intent("com.prinemex.lumba.soundboard.action.PLAY").setClass(app, receiver));
            shadowOf(Looper.getMainLooper()).idle();
            // A null result means the receiver asked for no service start.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
