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

/**
 * IntentService that reads one cache map from disk per intent on its worker thread and registers
 * it with AudioCacheService under its filename. It reports the outcome as a local broadcast,
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static String channelId = "audio_cache";
    /**
     * Same channel id and notification id as AudioCacheSaver and AudioCacheUpdater, so the cache
     * file services share one notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean isForeground;

    // reports the load result to the UI
    private LocalBroadcastManager broadcastManager;

    private volatile CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Carries the request's extras, MERGE_AND_DELETE among them, back with the result.
     */
    private void broadcastResult(String action, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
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
        // Signals a load still in progress to stop before the service is torn down.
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
        String action = intent != null ? intent.getAction() : null;
        // cancellation is handled in onStartCommand
        if (intent != null && !"com.prinemex.lumba.AudioCacheLoader.action.CANCEL".equals(action)) {
            // Get the cache file name
            String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                broadcastResult("com.prinemex.lumba.AudioCacheLoader.broadcast.ERROR", intent);
            } else {
                AudioCacheMap cache = new AudioCacheMap();
                CacheTask current = new CancelSignal();
                task = current;
                // FileNotFoundException must stay caught before IOException, its superclass.
                try {
                    // read file from disk
                    cache.readFile(this, filename, current);

                    if (current.isCancelled()) {
                        broadcastResult("com.prinemex.lumba.AudioCacheLoader.broadcast.CANCELLED", intent);
                    } else {
                        // The map is registered before LOADED goes out, so the service finds it
                        // under the filename when the broadcast arrives.
                        AudioCacheService.putCacheMap(filename, cache);
                        broadcastResult("com.prinemex.lumba.AudioCacheLoader.broadcast.LOADED", intent);
                    }
                } catch (FileNotFoundException e) {
                    broadcastResult("com.prinemex.lumba.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastResult("com.prinemex.lumba.AudioCacheLoader.broadcast.ERROR", intent);
                }
                task = null;
            }
        }

        // The notification is dropped after each intent. The next start command raises it again.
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
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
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
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so CANCEL must act here on the running task.
            if(action != null && action.equals("com.prinemex.lumba.AudioCacheLoader.action.CANCEL")) {
                CacheTask current = task;
                if(current!=null) {
                    current.cancel();
                }

                // Clear the service from foreground
                stopForeground(true);
                isForeground=false;
                stopSelf();
            }
        }

        // The base class still queues every intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
