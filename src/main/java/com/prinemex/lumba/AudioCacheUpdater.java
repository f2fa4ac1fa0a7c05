/*
 * Marks one entry of an audio cache map as downloaded and writes the map back to disk, on the
 * IntentService worker thread. A SET_DOWNLOADED intent must carry non-empty filename, key and path
 * extras. The map comes from AudioCacheService or starts empty, is refreshed from the file, has
 * the key's path, cached flag and DOWNLOADED state set, and is then saved. The read and the save
 * each get their own cancel signal, published in the volatile task field, which onStartCommand
 * trips on the main thread for a CANCEL action. Results go out as CANCELLED, SAVED or ERROR local
 * broadcasts.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The saver service uses the same channel id and notification id, so the two services share
     * one channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean isForeground;

    // reports the update result to the UI
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread reads it in onStartCommand and onDestroy while the worker
     * assigns it; it holds the signal of the read or the save in progress.
     */
    private volatile CacheTask task;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The request's extras are copied over, so the broadcast carries the same filename, key and
     * path the request did.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.lumba.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the other broadcasts, this copies extras only when they are present, because it is
     * also reached for requests with missing extras.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.lumba.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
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
        // Trips the signal of a read or save the worker may still be running, so that phase can
        // see the cancel.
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

        // Each break handled skips the remaining steps and jumps to the foreground cleanup at the
        // end, so an early failure still drops the notification.
        handled:
        if (intent != null) {
            String action = intent.getAction();

            // Calling equals on the constant copes with a null action, which then matches neither
            // branch.
            if ("com.prinemex.lumba.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                // Get key & metadata
                String filename = intent.getStringExtra("com.prinemex.lumba.extra.AUDIO_CACHE_FILENAME");

                // Each required extra is checked in turn, and the first missing or empty one sends
                // ERROR before anything is read or written; for example, a path of "" stops the
                // request even when the filename and key are valid.
                if (filename == null || filename.length() == 0) {
                    broadcastError(intent);
                    break handled;
                }

                String key = intent.getStringExtra("com.prinemex.lumba.extra.KEY");

                if (key == null || key.length() == 0) {
                    broadcastError(intent);
                    break handled;
                }

                String path = intent.getStringExtra("com.prinemex.lumba.extra.PATH");

                if (path == null || path.length() == 0) {
                    broadcastError(intent);
                    break handled;
                }

                // find the cache service map, or a new one when the service holds none
                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                if (cache == null) {
                    // When the service holds no map, the update works on a fresh map filled only
                    // by the read below.
                    cache = new AudioCacheMap();
                }

                // onDestroy may clear the field while the worker runs, so the worker keeps its own.
                CacheTask readTask = task = new CancelSignal();
                // FileNotFoundException must stay caught before IOException, its superclass. A
                // missing file lets the update go ahead on the map found above instead of failing.
                try {
                    cache.readFile(this, filename, readTask);

                    // Cancelling during the read stops before any entry change, so nothing is
                    // written.
                    if (readTask.isCancelled()) {
                        broadcastCancelled(intent);
                        task = null;
                        break handled;
                    }
                    // Once the field is cleared after the read, a CANCEL that arrives before the
                    // save starts finds no task to cancel.
                    task = null;

                } catch (FileNotFoundException e) {
                    // a missing cache file is not an error
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    task = null;
                    break handled;
                }

                // set path, pinned and downloaded state
                cache.setFilePath(key, path);
                cache.setCached(key, true);
                cache.setItemState(key, CacheItem.CacheStatus.DOWNLOADED);

                // Save changes to disk.
                if (filename != null && filename.length() > 0) {
                    // Publishes a new signal for the save phase, so a CANCEL arriving from now on
                    // can stop the save.
                    CacheTask saveTask = task = new CancelSignal();
                    try {
                        // save file to disk
                        cache.saveFile(this, filename, saveTask);

                        // A cancel during the save is reported as CANCELLED, whatever saveFile
                        // wrote before it returned.
                        if (saveTask.isCancelled()) {
                            broadcastCancelled(intent);
                            break handled;
                        }
                        task = null;

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.prinemex.lumba.AudioCacheUpdater.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcastIntent.putExtras(intent.getExtras());
                        }
                        // Report file saved to the UI thread
                        broadcastManager.sendBroadcast(broadcastIntent);
                        break handled;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when saveFile throws an IOException, because every other path
                // breaks out of the block earlier.
                broadcastError(intent);
            } else if ("com.prinemex.lumba.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Foreground is dropped after each intent, and the next start command raises it again.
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
            if(action != null && action.equals("com.prinemex.lumba.AudioCacheUpdater.action.CANCEL")) {
                // Copying the field once makes the null check and cancel() use the same object,
                // even if the worker clears the field in between.
                CacheTask running = task;
                if(running!=null) {
                    running.cancel();
                }

                // Clear the service from foreground
                stopForeground(true);
                isForeground=false;
                stopSelf();
            }
        }

        // The base class queues every intent, so a CANCEL also passes through onHandleIntent,
        // where its branch only leads to the cleanup.
        return super.onStartCommand(intent, flags, startId);
    }
}
