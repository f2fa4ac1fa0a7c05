/*
 * Keeps an in-memory audio cache map for one named cache file and hands the actual work to other
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * cache files, and AudioCacheUpdater records downloads into a cache file that is no longer
 * current. Four inner receivers take their local broadcasts, update the current map and re-send
 * the results as AudioCache broadcasts for the rest of the app. The pending-download set and the
 * activeDownloads counter keep the foreground notification up while counted downloads run. When
 * the last one ends, the service saves any changes and leaves the foreground. A static registry
 * keyed by cache filename lets a map be handed to the saver and loader by name alone. setCacheFile
 * saves the old map before switching, and a LOADED reply makes the loaded map current.
 */
package com.prinemex.lumba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.prinemex.lumba.AudioCacheMap.MapDeleteListener;
import com.prinemex.lumba.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Registry of maps by cache filename, created on first put. Because it is static, registered
     * maps stay reachable after a service instance is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service waits on. Entries come from downloadFile and from DOWNLOADING
     * broadcasts for tracked keys. The set is reset to null whenever it empties, so null means
     * none.
     */
    private Set<String> pendingDownloads;

    /**
     * Filename of the cache file that currentMap belongs to. It stays empty until the first
     * setCacheFile. Downloads are tagged with it so that replies can be matched against it later.
     */
    private String currentKey = "";
    /**
     * A file to load once the running save reports back. The saver replies start it, and
     * startLoading or a LOADED reply for that file clear it.
     */
    private String queuedFileName = "";
    /**
     * The three timestamps below come from System.currentTimeMillis. hasPendingChanges compares
     * the last change against the start time of the last successful save.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    private long savingStartTime;
    /**
     * Name of the cache file whose save is running. startSaving refuses a second save of the same
     * name, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    private CacheStatusListener statusListener;
    /**
     * Counts foreground starts made by downloadFile. Completion, cancellation or error of a
     * counted download lowers it, and it is clamped at zero so it never goes negative.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the loader is reading. It blocks a repeated load of the same file, and
     * loader CANCELLED and ERROR replies are only acted on when they match it.
     */
    private String loadingFileName;

    /**
     * Each call reuses the same notification id, so repeated starts update one notification while
     * the counter records how many downloads asked for it.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * AudioCacheMap reports deletions it performs through this listener. Success becomes a DELETED
     * broadcast, and failure becomes an ERROR broadcast with a message naming the target path.
     */
    private MapDeleteListener mapDeleteListener = new MapDeleteListener() {
        @Override
        public void onDeleteResult(@NonNull String from, @NonNull String to, boolean success) {
            if(success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from,getString(R.string.unable_to_delete_file, to));
            }
        }

    };

    /**
     * Every map created by this service is built with this size.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * mapDeleteListener is declared above, so it is already set when this field initializer runs.
     * The status listener is declared further down and is only attached in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

    /**
     * Null or empty names are ignored. A null map removes the name, and a non-null map replaces
     * any map already registered under it.
     */
    public static void putCacheMap(@NonNull String filename, @Nullable AudioCacheMap map) {
        if(filename != null && filename.length()>0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unregistered name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(@NonNull String filename)
    {
        return (filename != null && filename.length()>0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores a "notfound_" + filename flag in the private "AudioCacheService" preferences.
     * mergeCacheFile reads the flag and skips files that carry it. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context ctx, String filename) {

        if(filename != null && filename.length()>0) {
            SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor se = sp.edit();
                if (se != null) {
                        String key = "notfound_" + filename;
                        se.putBoolean(key, true);
                        se.apply();
                }
            }
        }


    }

    /**
     * The saver receives only the filename, so the map is registered under that name before the
     * saver starts. savingStartTime is taken here and later becomes lastSavedTime on SAVED. Until
     * a saver reply clears savingFileName, further saves of the same name are skipped.
     */
    private void startSaving(@NonNull String filename, @NonNull AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            saverIntent.putExtra("com.prinemex.lumba.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * If no map is registered for the file, an empty map becomes current at once and the loader is
     * started. When LOADED arrives, setCurrentFile runs again with merging on. Entries recorded in
     * the interim map meanwhile are then merged into the loaded one instead of being lost. With
     * merging on, the interim map starts with the entries of the map that was current.
     */
    private void setCurrentFile(@NonNull String filename, boolean mergeExistingCache) {
        // A map is found here when it was registered before, for example by an earlier save or by
        // the loader.
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            AudioCacheMap previous = currentMap;
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            if(mergeExistingCache) {
                currentMap.mergeFrom(previous);
            }
            // The new map got its delete listener from the constructor, so only the status
            // listener is missing.
            currentMap.statusListener = mapStatusListener;
            AudioCacheService.putCacheMap(filename, currentMap);
            startLoading(filename);
        } else {
            // A map registered from elsewhere may have no listeners, so both are attached before
            // it becomes current.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // The identity check keeps a map from being merged into itself when it is already
            // current.
            if(mergeExistingCache && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // The key is updated only after currentMap, so both name the same file from here on.
        currentKey = filename;
    }

    /**
     * Every status change stamps lastChangeTime, which makes hasPendingChanges true until a later
     * save starts. The listener also broadcasts STATUS_CHANGE with the status name and the key,
     * and passes the change on to statusListener when one is set.
     */
    private CacheStatusListener mapStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(@NonNull String key, @NonNull CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.prinemex.lumba.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.prinemex.lumba.extra.STATUS", status.name())
                    .putExtra("com.prinemex.lumba.extra.FILE", key));

            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves the current map under currentKey only when something changed. An empty currentKey is
     * ignored by startSaving.
     */
    private void saveIfChanged() {
        if(hasPendingChanges()) {
            startSaving(currentKey, currentMap);
        }
    }

    final void broadcastDeleted(String from, String path) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.prinemex.lumba.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prinemex.lumba.extra.FROM_URI", from)
                .putExtra("com.prinemex.lumba.extra.TO_PATH", path));

    }

    /**
     * Sent by downloadFile when the file already exists and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String from, String path) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.prinemex.lumba.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prinemex.lumba.extra.FROM_URI", from)
                .putExtra("com.prinemex.lumba.extra.TO_PATH", path));

    }

    final void broadcastErrorMessage(String from, String message) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.prinemex.lumba.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prinemex.lumba.extra.ERROR_MESSAGE", message)
                .putExtra("com.prinemex.lumba.extra.FILE", from));

    }

    /**
     * This ERROR carries an empty FILE and no message, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.prinemex.lumba.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prinemex.lumba.extra.FILE", ""));
    }

    /**
     * Example: a save started at time 1000 and was confirmed, so lastSavedTime is 1000. A change
     * at 1500 makes this true. A last change at 1000 or earlier makes it false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and then reused. downloadFile and the PROGRESS handler change its text and
     * progress in place, so each build shows the values set last. The "audio_cache" channel id
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    final void broadcastDownloaded(String from, String to) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.prinemex.lumba.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prinemex.lumba.extra.FROM_URI", from)
                .putExtra("com.prinemex.lumba.extra.TO_PATH", to)
        );
    }

    /**
     * ArraySet ignores duplicates, so adding a key twice still needs only one removal.
     */
    private void addPending(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles FileDownloader broadcasts. An event is acted on only when it was started for the
     * current cache file, or when the current map already tracks its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.prinemex.lumba.extra.AUDIO_CACHE_FILENAME");

            // downloadFile tags every request with currentKey. A mismatch therefore means the
            // cache file was switched after the download started.
            boolean currentFile = filename != null && filename.equals(currentKey);

            if("com.prinemex.lumba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");
                // Marking the key pending here also covers downloads that were not started by
                // downloadFile but whose key the current map tracks.
                if(from != null && from.length() > 0 && (currentFile || currentMap.isTracked(from)))
                {
                    String to = intent.getStringExtra("com.prinemex.lumba.extra.TO_PATH");

                    currentMap.setItemState(from, CacheStatus.DOWNLOADING);
                    addPending(from);

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.prinemex.lumba.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.prinemex.lumba.extra.FROM_URI", from)
                            .putExtra("com.prinemex.lumba.extra.TO_PATH", to)
                    );
                }
            }
            if("com.prinemex.lumba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    // A tracked download for another cache file passes both this block and the one
                    // below it. The current map is updated here, and the updater also records the
                    // file in the other cache file.
                    if(currentFile || currentMap.isTracked(from)) {

                        String to = intent.getStringExtra("com.prinemex.lumba.extra.TO_PATH");

                        currentMap.setCached(from, true);
                        currentMap.setItemState(from, CacheStatus.DOWNLOADED);

                        // Autoplay is fired through the PendingIntent carried back by the
                        // downloader. A PendingIntent that was cancelled is ignored.
                        if (intent.getBooleanExtra("com.prinemex.lumba.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.prinemex.lumba.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) { /* IGNORED **/ }
                            }
                        }

                        // Computed before the key is removed from pendingDownloads, because
                        // isPending would return false once it is gone.
                        boolean countedDownload = currentFile || isPending(from);

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // Only counted downloads change the counter. When the last one ends, any
                        // changes are saved and stopForeground(true) removes the notification.
                        if(countedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!currentFile) {
                        // Download belongs to another cache file: let the updater record it there
                        String to = intent.getStringExtra("com.prinemex.lumba.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {

                            Intent i = new Intent("com.prinemex.lumba.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copying every extra of the downloader broadcast passes the autoplay
                            // extras on to the updater. The explicit extras below then overwrite
                            // any keys with the same names.
                            if(intent != null) {
                                i.putExtras(intent.getExtras());
                            }

                            i.putExtra("com.prinemex.lumba.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.prinemex.lumba.extra.KEY", from);
                            i.putExtra("com.prinemex.lumba.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if("com.prinemex.lumba.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");
                // Progress goes only to the notification; no broadcast is sent for it.
                if(from != null && from.length()>0 && (currentFile || currentMap.isTracked(from))) {
                    long progressBytes = intent.getLongExtra("com.prinemex.lumba.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.prinemex.lumba.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.prinemex.lumba.extra.TO_PATH");
                    // The text is the part after the last '/' or, failing that, after the last
                    // '\'. For example, "/a/b/song.mp3" gives "song.mp3", and a path with neither
                    // separator is shown whole.
                    String fname = "";
                    if (path != null) {
                        fname = path;
                        int n = fname.lastIndexOf('/');
                        if (n < 0) {
                            n = fname.lastIndexOf('\\');
                        }
                        if (n >= 0) {
                            fname = fname.substring(n + 1);
                        }
                    }
                    // The casts to int keep only the low 32 bits, so byte counts are shown
                    // correctly only below 2^31.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fname)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as the foreground notification, so the running notification
                    // is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.prinemex.lumba.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");
                if(from != null && from.length() > 0 && (currentFile || currentMap.isTracked(from))) {

                    currentMap.setItemState(from, CacheStatus.CANCELLED);

                    // Counted the same way as a completed download: the key leaves the pending
                    // set, and the last ending saves changes and leaves the foreground.
                    if(currentFile || isPending(from)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            } else if("com.prinemex.lumba.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");
                if(from != null && from.length() > 0 && (currentFile || currentMap.isTracked(from))) {

                    currentMap.setItemState(from, CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.prinemex.lumba.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on. Otherwise the generic ERROR
                    // without a file is sent.
                    if (message != null && message.length() > 0) {
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.prinemex.lumba.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.prinemex.lumba.extra.ERROR_MESSAGE", message)
                                .putExtra("com.prinemex.lumba.extra.FILE", from));
                    } else {
                        broadcastError();
                    }

                    if(currentFile || isPending(from)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Saver replies are matched against savingFileName. onCreate clears that field, so replies to
     * saves started before it are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.prinemex.lumba.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // lastSavedTime is when the save started, so a change stamped while it ran stays
                    // pending for the next save.
                    lastSavedTime = savingStartTime;

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.prinemex.lumba.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.prinemex.lumba.extra.FILENAME", filename)
                    );

                    // Clearing the name lets the next startSaving of the same file go ahead.
                    savingFileName = "";

                    // A load waiting behind this save starts now that the save has finished.
                    if(queuedFileName != null && queuedFileName.length()>0) {

                        startLoading(queuedFileName);

                        queuedFileName = "";
                    }
                }
            } else if("com.prinemex.lumba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");
                // On cancellation lastSavedTime is not advanced, so the changes stay pending for
                // the next save.
                if(filename != null && filename.equals(savingFileName)) {

                    broadcastCancelled(filename);
                    savingFileName = "";

                    if(queuedFileName != null && queuedFileName.length()>0) {

                        startLoading(queuedFileName);

                        queuedFileName = "";
                    }

                }
            } else if("com.prinemex.lumba.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");
                // On error, as on cancellation, the changes stay pending.
                if(filename != null && filename.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";

                    if(queuedFileName != null && queuedFileName.length()>0) {

                        startLoading(queuedFileName);

                        queuedFileName = "";
                    }

                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Plain loads are matched against currentKey and
     * loadingFileName. Replies with MERGE_AND_DELETE come from mergeCacheFile and fold another
     * cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.prinemex.lumba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.lumba.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Example: the current file is "a" and "b" is merged. Afterwards
                        // currentMap is the map loaded from "b" with the entries of "a" merged in,
                        // and it is registered as "a". The name "b", its stored file and future
                        // merges of it are removed.
                        if (!filename.equals(currentKey)) {
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null) {
                                // Merge the current entries into the loaded map, then drop its file
                                loaded.deleteListener = mapDeleteListener;
                                loaded.statusListener = mapStatusListener;
                                if (loaded != currentMap && currentMap != null) {
                                    loaded.mergeFrom(currentMap);
                                }
                                currentMap = loaded;
                                putCacheMap(currentKey, currentMap);

                                // getFileStreamPath points into the app's private files directory,
                                // where the cache file is looked up. The result of the delete is
                                // ignored.
                                File file = getFileStreamPath(filename);

                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // Flagging the file keeps mergeCacheFile from asking for it again,
                                // even if the delete fails.
                                markNotFound(AudioCacheService.this, filename);
                                putCacheMap(filename, null);

                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under currentKey.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentKey)) {
                        // The loader has registered the loaded map by now, so the existing-map
                        // branch of setCurrentFile merges the interim entries into it.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // The merged result has never been saved, so it is marked as changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }else if("com.prinemex.lumba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }

            } else if ("com.prinemex.lumba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.lumba.extra.MERGE_AND_DELETE", false);
                // Merge requests for missing files are flagged and not reported. Plain loads
                // report an error only when they match loadingFileName.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if("com.prinemex.lumba.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.lumba.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are not reported.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that the receiver above passed on because
     * their cache file was no longer current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.prinemex.lumba.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.lumba.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.prinemex.lumba.extra.PATH");

                    if(intent.getBooleanExtra("com.prinemex.lumba.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.prinemex.lumba.extra.AUTOPLAY_INTENT");
                        if(pi != null) {
                            try {
                                pi.send();
                            } catch(PendingIntent.CanceledException ce) {
                                /* Ignore */
                            }
                        }
                    }

                    // Counted only if the key is still pending. In both cases DOWNLOADED is
                    // broadcast with the path the updater reports.
                    boolean countedDownload = isPending(key);

                    if(countedDownload) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.prinemex.lumba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.lumba.extra.KEY");
                if(key != null && key.length() > 0) {

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.prinemex.lumba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.lumba.extra.KEY");
                if(key != null && key.length() > 0) {

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A repeated request for a file that is already loading is dropped. loadingFileName is set
     * before the loader starts, so its replies can be matched.
     */
    final void startLoading(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.prinemex.lumba.extra.FILENAME", filename);

            loadingFileName = filename;

            startService(loaderIntent);

            if(filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.prinemex.lumba.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prinemex.lumba.extra.FILENAME", filename)
        );
    }

    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.prinemex.lumba.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.prinemex.lumba.extra.FILENAME", filename)
        );
    }

    public void setItemSize(@NonNull String key, int size)
    {
        if(currentMap != null) {
            currentMap.setItemSize(key, size);
        }
    }

    public void setItemStateAt(@NonNull String key, int pos, @NonNull CacheStatus state) {
        if(currentMap != null) {
            currentMap.setItemStateAt(key, pos, state);
        }
    }

    public void setItemState(@NonNull String key, @NonNull CacheStatus state) {
        if(currentMap != null) {
            currentMap.setItemState(key, state);
        }
    }

    /**
     * Pinning is stored as the map's cached flag.
     */
    public void setItemPinned(@NonNull String key, boolean pinned) {
        if(currentMap != null) {
            currentMap.setCached(key, pinned);
        }
    }

    /**
     * Returns true when the key is already pending, when an existing cached file is reused, or
     * when a download starts. It returns false for a null or empty key, when there is no map, or
     * when no network is available, and then nothing is changed. A cached key whose file is
     * missing is downloaded again.
     */
    @Override
    public boolean downloadFile(@NonNull String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if(isPending(from))
            return true;

        if (currentMap != null && from != null && from.length() > 0) {

            if(!overwrite && currentMap.isCached(from)) {

                String to = currentMap.getFilePath(from);
                if(new File(to).exists()) {

                    currentMap.setItemState(from, CacheStatus.READY);
                    broadcastAlreadyInCache(from, to);

                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                // The foreground notification and counter are raised only for a download that starts.
                Notification startNotification = getNotificationBuilder().setContentText("").build();
                this.startForegroundNotification(startNotification);
                currentMap.setItemState(from, CacheStatus.QUEUED);

                // The cache directory is created if needed. Its result is ignored because an
                // existing directory is also fine.
                new File(currentMap.getCachePath()).mkdirs();

                // A fresh path is recorded before the intent is built, so the intent's TO_PATH is
                // the new path.
                String to = currentMap.newFilePath(from);

                currentMap.setFilePath(from, to);

                Intent downloaderIntent = new Intent(
                        this,
                        FileDownloader.class
                );
                downloaderIntent.putExtra("com.prinemex.lumba.extra.FROM_URI", from);
                downloaderIntent.putExtra("com.prinemex.lumba.extra.TO_PATH", currentMap.getFilePath(from));
                downloaderIntent.putExtra("com.prinemex.lumba.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.prinemex.lumba.extra.AUTOPLAY", autoplay);
                // The receivers compare this tag with currentKey to decide whether the reply
                // belongs to the current file.
                downloaderIntent.putExtra("com.prinemex.lumba.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloaderIntent.putExtra("com.prinemex.lumba.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.prinemex.lumba.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.prinemex.lumba.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is listed as a type the downloader should not accept.
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.prinemex.lumba.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloaderIntent);

                // The key is marked pending only after the downloader has been started. A repeat
                // call for it then returns true early.
                addPending(from);

                return true;
            }
        }
        return false;
    }

    @Override
    public String getCachePath() {
        return currentMap != null ? currentMap.getCachePath() : "";
    }

    /**
     * Asks the loader to merge the given cache file into the current one and delete it afterwards,
     * unless it was already reported as missing.
     */
    public void mergeCacheFile(@NonNull String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
            // The current file is skipped, because merging it would fold the map into itself. The
            // reply is handled by the MERGE_AND_DELETE branch of the loader receiver.
            if(!notFound && !filename.equals(currentKey)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.prinemex.lumba.extra.FILENAME", filename);
                loaderIntent.putExtra("com.prinemex.lumba.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Switching from "a" to "b" registers and saves the map for "a" first. "b" then becomes
     * current without merging, so entries of "a" do not leak into it.
     */
    public void setCacheFile(@NonNull String filename) {
        if(filename.length() > 0) {
            if(currentMap != null) {
                if(filename.equals(currentKey)) {
                    return;
                }
                // On the first switch there is no old file to save, so entries made before any
                // file was chosen are merged into the new one.
                if(currentKey == null || currentKey.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(currentKey, currentMap);
                startSaving(currentKey, currentMap);
            }
            // With no current map, as after onDestroy, the switch happens directly without a save.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Only queued or running downloads are cancelled. Pending state and the counter change later,
     * when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String key)
    {
        if(currentMap != null && key != null && key.length()>0) {

            CacheStatus cs = currentMap.getStatus(key);
            if (cs == CacheStatus.QUEUED || cs == CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent("com.prinemex.lumba.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prinemex.lumba.extra.FROM_URI", key);
                intent.putExtra("com.prinemex.lumba.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.prinemex.lumba.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    @Override
    public boolean download(@NonNull String fromUri) { return downloadFile(fromUri, false, false, null); }

    @Override
    public boolean deleteCachedFile(String key)
    {
        // Deletion is only tried when the network is available, as checked here.
        if(currentMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()) {

            if (currentMap.isCached(key)) {

                String path = currentMap.getFilePath(key);

                // Any cached key returns true, even one with an empty path, where nothing is
                // changed.
                if(path != null && path.length()>0) {

                    File file = new File(path);
                    // An existing file is deleted in the background, and the captured map is
                    // updated in the callback.
                    if (file.exists()) {
                        final AudioCacheMap map = currentMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                // The callback runs after the task completes and acts on the map
                                // the deletion was asked of, even if another is current by then.
                                if (success) {
                                    map.setCached(key, false);
                                    map.setItemState(key, CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A missing file is only marked as not cached, at once, and no DELETED
                        // broadcast is sent.
                        currentMap.setCached(key, false);
                        currentMap.setItemState(key, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @NonNull
    public CacheItem getItem(String key) {
        // Without a map an empty item is returned instead of null.
        return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean isTracked(@NonNull String key) {
        return (currentMap != null) ?  currentMap.isTracked(key) : false;
    }

    @Override
    public boolean isCached(@NonNull String key) {
        return (currentMap != null) ? currentMap.isCached(key) : false;
    }

    @Override
    public String getFilePath(@NonNull String key) {
        return currentMap != null ? currentMap.getFilePath(key) : "";
    }

    @Nullable
    @Override
    public String getCacheKey(@NonNull String filePath) {
        // Returns an empty string, not null, when there is no map.
        return currentMap != null ? currentMap.getCacheKey(filePath) : "";
    }

    /**
     * Return the communication channel to the service.
     *
     * @param intent The Intent that was used to bind to this service.
     * @return Return an IBinder through which clients can call on to the
     * service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service instance.
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set before any receiver or map listener can fire, since
        // they all send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NetworkChecker.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id matches the one used in
        // getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY instance with a new one.
        if(currentMap == null ||currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        // The field initializer runs before mapStatusListener is assigned, so the status listener
        // is attached here.
        currentMap.statusListener = mapStatusListener;

        if(downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prinemex.lumba.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prinemex.lumba.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prinemex.lumba.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prinemex.lumba.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prinemex.lumba.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prinemex.lumba.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.prinemex.lumba.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prinemex.lumba.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the saving name makes sure no stale name can block startSaving.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prinemex.lumba.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prinemex.lumba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prinemex.lumba.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prinemex.lumba.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clearing the loading name makes sure no stale name can block startLoading.
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prinemex.lumba.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.prinemex.lumba.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prinemex.lumba.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * Do not call this method directly.
     */
    @Override
    public void onDestroy() {

        // Receivers are removed first, so no broadcast reaches the service while it is being torn
        // down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // The save starts after the saver receiver is gone, so its reply is no longer received
        // here.
        saveIfChanged();

        // The map may stay in the static registry, so its listeners are detached to stop it from
        // calling into this destroyed service.
        if(currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    /**
     * Called when the overall system is running low on memory, and would like
     * actively running processes to tighten their belts.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Callback called when a client calls {@link Context#startService(Intent)}.
     *
     * @param intent  The Intent passed by the client starting the service.
     * @param flags   Additional info about the start request.
     * @param startId A unique integer representing this specific request to
     *                start.
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM are accepted but do nothing.
        final String action = intent.getAction();

        if (action.equals("com.prinemex.lumba.AudioCache.action.START")) {

        } else if (action.equals("com.prinemex.lumba.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");
            // A missing or empty filename falls back to currentKey. The current map is saved under
            // whichever name results.
            if((filename == null || filename.length()==0) && currentKey != null && currentKey.length() >0) {
                filename = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.prinemex.lumba.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when there are unsaved changes. Without it
            // the save always runs.
            if(!onlyIfChanged || hasPendingChanges()) {
                startSaving(filename, currentMap);
            }
        } else if (action.equals("com.prinemex.lumba.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.prinemex.lumba.extra.FILENAME");
            if((filename == null || filename.length()==0) && currentKey != null && currentKey.length() >0) {
                filename = currentKey;
            }

            startLoading(filename);
        }else if (action.equals("com.prinemex.lumba.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.prinemex.lumba.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prinemex.lumba.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prinemex.lumba.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.prinemex.lumba.extra.AUTOPLAY_INTENT");
            downloadFile(from, overwrite, autoplay, pi);

        } else if (action.equals("com.prinemex.lumba.AudioCache.action.DELETE")) {

            String key = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");

            deleteCachedFile(key);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless a
        // new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * This is called if the service is currently running and the user has
     * removed a task that comes from the service's application.  If you have
     * set {@link ServiceInfo#FLAG_STOP_WITH_TASK ServiceInfo.FLAG_STOP_WITH_TASK}
     * then you will not receive this callback; instead, the service will simply
     * be stopped.
     *
     * @param rootIntent The original root Intent that was used to launch
     *                   the task that is being removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when all clients have disconnected. Returns true so that the
     * service's {@link #onRebind} method is called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
