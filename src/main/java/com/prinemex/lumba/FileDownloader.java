package com.prinemex.lumba;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * IntentService that downloads one URL to a file per intent on its worker thread. It reports
 * DOWNLOADING when it starts, PROGRESS while it reads, then DOWNLOADED, ERROR or CANCELLED, all as
 * local broadcasts carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    private static String channelId = "audio_cache";
    /**
     * Same channel id and notification id as AudioCacheService, whose progress updates then show
     * in this same notification slot.
     */
    private static int notificationId = R.id.audio_download_notification;

    /**
     * PROGRESS broadcasts are sent at most this often, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;

    private boolean isForeground;

    // reports the download progress and result to the UI
    private LocalBroadcastManager broadcastManager;

    /**
     * Guards the running download and the cancels. CANCEL arrives on the main thread while the
     * download runs on the worker.
     */
    private final Object lock = new Object();
    private CacheTask task;
    private String runningUri;
    private long runningTimestamp;
    /**
     * Latest cancel TIMESTAMP per FROM_URI. A download requested at or before it is cancelled when
     * its turn comes. The entry is dropped when the CANCEL intent itself reaches the queue's head,
     * since every download queued before it has been handled by then.
     */
    private final Map<String, Long> cancels = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A result broadcast that carries the request's extras.
     */
    private Intent result(String action, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        return broadcastIntent;
    }

    private void broadcast(String action, Intent intent) {
        broadcastManager.sendBroadcast(result(action, intent));
    }

    private void broadcastProgress(Intent intent, long progressBytes, long totalBytes) {
        broadcastManager.sendBroadcast(result("com.prinemex.lumba.FileDownloader.broadcast.PROGRESS", intent)
                .putExtra("com.prinemex.lumba.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.prinemex.lumba.extra.TOTAL_BYTES", totalBytes));
    }

    private void broadcastError(Intent intent, String message) {
        broadcastManager.sendBroadcast(result("com.prinemex.lumba.FileDownloader.broadcast.ERROR", intent)
                .putExtra("com.prinemex.lumba.extra.ERROR_MESSAGE", message));
    }

    /**
     * True when a cancel for this URI was sent at or after the time the download was requested.
     */
    private boolean isCancelRequested(String from, long timestamp) {
        Long cancelTime = cancels.get(from);
        return cancelTime != null && timestamp <= cancelTime;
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
        // Signals a download still in progress to stop before the service is torn down.
        synchronized (lock) {
            if (task != null) {
                task.cancel();
            }
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String from = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");
            long timestamp = intent.getLongExtra("com.prinemex.lumba.extra.TIMESTAMP", 0);

            if ("com.prinemex.lumba.FileDownloader.action.CANCEL".equals(action)) {
                // Every download queued before this cancel has been handled: drop its record,
                // unless a later cancel for the same URI replaced it.
                synchronized (lock) {
                    Long cancelTime = cancels.get(from);
                    if (cancelTime != null && cancelTime <= timestamp) {
                        cancels.remove(from);
                    }
                }
            } else {
                download(intent, from, timestamp);
            }
        }

        // The notification is dropped after each intent. The next start command raises it again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    private void download(Intent intent, String from, long timestamp) {
        String to = intent.getStringExtra("com.prinemex.lumba.extra.TO_PATH");
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }

        CacheTask current = new CancelSignal();
        synchronized (lock) {
            // A cancel that arrived while the download was queued ends it before it starts.
            if (isCancelRequested(from, timestamp)) {
                broadcast("com.prinemex.lumba.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            task = current;
            runningUri = from;
            runningTimestamp = timestamp;
        }

        File file = new File(to);
        try {
            boolean overwrite = intent.getBooleanExtra("com.prinemex.lumba.extra.OVERWRITE", false);
            // Without OVERWRITE a file already at the path is kept and counts as downloaded.
            if (!overwrite && file.exists()) {
                broadcast("com.prinemex.lumba.FileDownloader.broadcast.DOWNLOADED", intent);
                return;
            }

            broadcast("com.prinemex.lumba.FileDownloader.broadcast.DOWNLOADING", intent);

            boolean written = false;
            HttpURLConnection connection = null;
            try {
                URLConnection urlConnection = new URL(from).openConnection();
                if (!(urlConnection instanceof HttpURLConnection)) {
                    broadcastError(intent, "Not an HTTP(S) address: " + from);
                    return;
                }
                connection = (HttpURLConnection) urlConnection;
                String accept = intent.getStringExtra("com.prinemex.lumba.extra.ACCEPT_HEADER");
                if (accept != null && accept.length() > 0) {
                    connection.setRequestProperty("Accept", accept);
                }
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);

                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }

                String type = connection.getContentType();
                if (type != null) {
                    // Parameters such as "; charset=UTF-8" are not part of the type.
                    int n = type.indexOf(';');
                    String mimeType = (n >= 0 ? type.substring(0, n) : type).trim();
                    ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.prinemex.lumba.extra.UNACCEPTABLE_MIME_TYPES");
                    if (unacceptable != null) {
                        for (String u : unacceptable) {
                            if (u != null && u.trim().equalsIgnoreCase(mimeType)) {
                                broadcastError(intent, "Unacceptable content type: " + mimeType);
                                return;
                            }
                        }
                    }
                }

                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long lastProgress = 0;

                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(file);
                    written = true;
                    try {
                        byte[] buffer = new byte[16384];
                        int count;
                        while (!current.isCancelled() && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            progressBytes += count;

                            long now = SystemClock.elapsedRealtime();
                            if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL) {
                                lastProgress = now;
                                broadcastProgress(intent, progressBytes, totalBytes);
                            }
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }

                if (current.isCancelled()) {
                    file.delete();
                    broadcast("com.prinemex.lumba.FileDownloader.broadcast.CANCELLED", intent);
                } else {
                    broadcastProgress(intent, progressBytes, totalBytes);
                    broadcast("com.prinemex.lumba.FileDownloader.broadcast.DOWNLOADED", intent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // a partial file is removed
                if (written) {
                    file.delete();
                }
                if (current.isCancelled()) {
                    broadcast("com.prinemex.lumba.FileDownloader.broadcast.CANCELLED", intent);
                } else {
                    String message = e.getMessage();
                    broadcastError(intent, message != null && message.length() > 0 ? message : e.toString());
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } finally {
            synchronized (lock) {
                task = null;
                runningUri = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.status_downloading))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setShowWhen(false).build();

                // Set foreground
                isForeground=true;
                startForeground(notificationId, notification);
            }

            // Get the action from intent
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so CANCEL must act here on the running download. Other downloads keep
            // their place in the queue, so the service is not stopped.
            if(action != null && action.equals("com.prinemex.lumba.FileDownloader.action.CANCEL")) {
                String from = intent.getStringExtra("com.prinemex.lumba.extra.FROM_URI");
                if (from != null) {
                    // A cancel without TIMESTAMP is stamped now, so its record is dropped again
                    // when it reaches onHandleIntent.
                    if (!intent.hasExtra("com.prinemex.lumba.extra.TIMESTAMP")) {
                        intent.putExtra("com.prinemex.lumba.extra.TIMESTAMP", System.currentTimeMillis());
                    }
                    long timestamp = intent.getLongExtra("com.prinemex.lumba.extra.TIMESTAMP", 0);
                    synchronized (lock) {
                        Long cancelTime = cancels.get(from);
                        if (cancelTime == null || cancelTime < timestamp) {
                            cancels.put(from, timestamp);
                        }
                        // A download requested after this cancel is left running.
                        if (task != null && from.equals(runningUri) && runningTimestamp <= timestamp) {
                            task.cancel();
                        }
                    }
                }
            }
        }

        // The base class still queues every intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
