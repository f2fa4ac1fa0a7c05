package com.prinemex.lumba;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes the media of an item available locally and reads its tags. The work runs on one worker
 * thread; the answers are delivered on the main thread.
 */
public class MediaLoader {

    /**
     * Receives the outcome of {@link #load}.
     */
    public interface Listener {
        /** The media was loaded and is audio. */
        void onResult(MediaResult result);

        /**
         * The media was not loaded: status -3 with the MIME type when it is not audio, -1 with
         * the error message when loading failed.
         */
        void onStatus(String message, int status);
    }

    /**
     * A single thread runs the tasks one at a time in the order they were queued, so a
     * loadTrackInfo queued after a load runs after it. The daemon flag means the thread does not
     * keep the process's VM alive.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MediaLoader");
        thread.setDaemon(true);
        return thread;
    });

    private MediaLoader() {
    }

    /**
     * Loads the item's URL: an http(s) URL is downloaded into the cache folder, a content URI
     * copied there, and a file URL used as it is.
     */
    public static void load(Context context, final AudioItem item, final Listener listener) {
        // The queued task keeps the application context rather than the caller's, so an Activity
        // is not held while the task waits.
        final Context appContext = context.getApplicationContext();
        worker.execute(() -> {
            final MediaResult result;
            try {
                result = fetch(appContext, item);
            } catch (IOException | RuntimeException e) {
                // Some exceptions carry no message, so toString is used to give the listener at
                // least the exception class.
                final String message = e.getMessage() != null ? e.getMessage() : e.toString();
                post(() -> listener.onStatus(message, -1));
                return;
            }
            // A missing type also counts as not audio. For example, "video/mp4" gives
            // onStatus("video/mp4", -3), and a null type gives onStatus(null, -3).
            if (result.type == null || !result.type.startsWith("audio/")) {
                post(() -> listener.onStatus(result.type, -3));
            } else {
                post(() -> listener.onResult(result));
            }
        });
    }

    /**
     * Reads the tags of the loaded media; the callback gets null when none was found.
     */
    public static void loadTrackInfo(final MediaResult result, final TrackInfoCallback callback) {
        worker.execute(() -> {
            final TrackInfo info = readTags(result.path);
            post(() -> callback.onTrackInfo(info));
        });
    }

    private static void post(Runnable runnable) {
        // Posting to the main looper makes every listener and callback method run on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static MediaResult fetch(Context context, AudioItem item) throws IOException {
        Uri uri = Uri.parse(item.url);
        // A URL with no scheme, such as "/sdcard/a.mp3", falls through to the plain file branch.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "file";
        // The last segment supplies the extension for the cache file name and for the type guess.
        // It is empty when the URI has no path segments.
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
        if (scheme.equals("http") || scheme.equals("https")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // getResponseCode sends the request. Any code other than 200 fails the load,
                // including a redirect that was not followed.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.url);
                }
                // Every load of the same key writes to the same cache file and replaces what an
                // earlier load left there.
                File file = cacheFile(context, item, name);
                copy(connection.getInputStream(), file);
                String type = connection.getContentType();
                // This strips parameters from the type, so "audio/mpeg; charset=x" becomes
                // "audio/mpeg".
                if (type != null && type.indexOf(';') >= 0) {
                    type = type.substring(0, type.indexOf(';')).trim();
                }
                return new MediaResult(file.getPath(), type != null ? type : typeOf(name));
            } finally {
                connection.disconnect();
            }
        }
        if (scheme.equals("content")) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(item.url);
            }
            File file = cacheFile(context, item, name);
            copy(in, file);
            String type = context.getContentResolver().getType(uri);
            return new MediaResult(file.getPath(), type != null ? type : typeOf(name));
        }
        File file = new File(uri.getPath() != null ? uri.getPath() : item.url);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath() + " not found");
        }
        return new MediaResult(file.getPath(), typeOf(file.getName()));
    }

    private static File cacheFile(Context context, AudioItem item, String name) {
        // The original extension is kept so the type guess and the retriever can see it. For
        // example, "song.MP3" gives "media_" plus the hex hash of the key plus ".MP3".
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(context.getCacheDir(),
                "media_" + Integer.toHexString(item.key.hashCode()) + extension);
    }

    /**
     * Both streams are closed even when the copy fails. The output stream is closed first, and the
     * input stream is closed even if the output file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The extension map is tried first with a lower-cased extension, so "Track.OGG" is looked up
     * as "ogg". The JDK name guess is the fallback. The result can still be null.
     */
    private static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return type != null ? type : URLConnection.guessContentTypeFromName(name);
    }

    /**
     * Returns null when setDataSource or extraction throws, and also when none of the five tags is
     * present.
     */
    private static TrackInfo readTags(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String number = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            // This check runs before any field is filled, so a file with no tags at all gives null
            // rather than an all-blank TrackInfo.
            if (artist == null && title == null && album == null && genre == null
                    && number == null) {
                return null;
            }
            // Once at least one tag exists, each missing tag becomes an empty string, so the
            // caller never sees null fields.
            info.artist = artist != null ? artist : "";
            info.title = title != null ? title : "";
            info.album = album != null ? album : "";
            info.genre = genre != null ? genre : "";
            info.trackNumber = number != null ? number : "";
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, including the early null return and the
                // exception path.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
