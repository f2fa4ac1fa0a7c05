/*
 * Saves an audio cache map to disk on the IntentService worker thread and reports the outcome to
 * the app through local broadcasts. onStartCommand runs first, on the main thread. On Android O
 * and later it puts the service in the foreground with a silent notification, and for a CANCEL
 * action it trips the running task. It then hands the intent to the base class queue.
 * onHandleIntent looks up the map AudioCacheService holds for the FILENAME extra and calls
 * saveFile with a fresh cancel signal published in the volatile task field. It ends in a
 * CANCELLED, SAVED or ERROR broadcast.
 */
package com.prinemex.lumba;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * The updater service uses the same channel id and notification id, so both show under one
     * channel and share one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean isForeground;

    // reports the save result to the UI
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent assigns it on the worker; calling cancel() on it is how the main thread stops
     * a save in progress.
     */
    private volatile CacheTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Trips the cancel signal of the last save the worker started, so a save still inside
        // saveFile can see it.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the cache file name
        String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");

        // find the cache service map
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        boolean success = false;
        // A missing map, a null filename or an empty filename skips the save and leaves success
        // false, which leads to the ERROR broadcast below.
        if (cache != null && filename != null && filename.length() > 0) {
            // onDestroy may clear the field while the worker saves, so the worker keeps its own.
            CacheTask saveTask = task = new CancelSignal();

            try {
                // save file to disk
                cache.saveFile(this, filename, saveTask);

                // The flag is read only after saveFile returns, so a cancel that arrives during
                // the save is reported as CANCELLED rather than SAVED; both outcomes set success,
                // so no ERROR follows.
                if(saveTask.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.prinemex.lumba.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    // Report cancellation to the UI thread
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.prinemex.lumba.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    // Report file saved to the UI thread
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                success = true;
            } catch (IOException e) {
                // Only an IOException from saveFile leaves success false at this point; it is
                // printed here and reported as ERROR below.
                e.printStackTrace();
            }
        }

        if(!success) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.prinemex.lumba.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            // Report error to the UI thread
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        // Foreground is dropped after each intent, and the next start command raises it again
        // before its intent is queued.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();

                // Set foreground
                isForeground=true;
                startForeground(notificationId, notification);
            }

            // Get the action from intent
            String action = intent.getAction();
            // This runs on the main thread, so it can reach a save the worker is running right
            // now; the CANCEL intent itself still goes to the queue through the call below.
            if(action != null && action.equals("com.prinemex.lumba.AudioCacheSaver.action.CANCEL")) {
                if(task!=null) {
                    task.cancel();
                }

                // Clear the service from foreground
                stopForeground(true);
                isForeground=false;
                stopSelf();
            }
        }

        // The base class queues the intent for onHandleIntent, which handles one intent at a time
        // on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
