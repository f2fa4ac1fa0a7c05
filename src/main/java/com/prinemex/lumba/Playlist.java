package com.prinemex.lumba;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its texts and artwork, and its tracks. The playlist managers read
 * and write it with a {@link PlaylistLoader} and build a new one from string-array resources with
 * a {@link PlaylistExpander}.
 */
public class Playlist {
    public String id = "";
    public String name = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String category = "";
    public String artwork = "";
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist() {
    }

    /**
     * Reads a playlist file, or writes one. The file is JSON text; its timestamp is the time the
     * file was last written. A load is read(Context, String) and then, when the caller accepts
     * the timestamp, toPlaylist(Context). The managers set {@link #state} to CANCELLED from the
     * main thread while the worker thread reads, and a read that sees it stops.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * When the file read was last written, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private String text;

        /**
         * A loader for reading a playlist file.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader for writing the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file at the given absolute path. A missing file throws FileNotFoundException;
         * a cancelled read returns early and leaves the state CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            final File file = new File(filename);
            Reader in = null;
            try {
                in = new InputStreamReader(new FileInputStream(file), "UTF-8");
                timestamp = file.lastModified();
                final StringBuilder content = new StringBuilder();
                final char[] buffer = new char[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    content.append(buffer, 0, count);
                }
                text = content.toString();
                finish(LoaderState.DONE);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * Gives the playlist read, or the one this loader was made with. Text that is not a
         * playlist throws IOException.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            if (playlist == null) {
                if (text == null) {
                    throw new IOException("No playlist has been read");
                }
                try {
                    playlist = fromJson(new JSONObject(text));
                } catch (JSONException e) {
                    finish(LoaderState.FAILED);
                    throw new IOException("Not a playlist: " + e.getMessage());
                }
            }
            return playlist;
        }

        /**
         * Writes the whole playlist to the file at the given absolute path, replacing it.
         */
        public void write(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            // A save goes on after a cancel: the managers leave a write in progress to finish.
            start();
            Writer out = null;
            try {
                final String content = toJson(playlist).toString();
                out = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
                out.write(content);
                out.close();
                out = null;
                timestamp = new File(filename).lastModified();
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist: " + e.getMessage());
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Moves to RUNNING unless the loader was cancelled first.
         */
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * A cancel from another thread is never overwritten by the end state.
         */
        private void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            final JSONArray tracks = new JSONArray();
            if (playlist.tracks != null) {
                for (AudioItem item : playlist.tracks) {
                    final JSONObject track = new JSONObject();
                    track.put("key", item.key);
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("length", item.length);
                    track.put("type", item.type);
                    tracks.put(track);
                }
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = json.optString("id", "");
            playlist.name = json.optString("name", "");
            playlist.title = json.optString("title", "");
            playlist.author = json.optString("author", "");
            playlist.description = json.optString("description", "");
            playlist.category = json.optString("category", "");
            playlist.artwork = json.optString("artwork", "");
            final JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem();
                item.key = track.optString("key", "");
                item.url = track.optString("url", "");
                item.title = track.optString("title", "");
                item.description = track.optString("description", "");
                item.length = track.optLong("length", 0L);
                item.type = track.optString("type", "");
                playlist.tracks.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a new playlist with the given id and name from parallel arrays: one track per file,
     * with the title, description and type at the same index. cancel() may be called from
     * another thread; expand then stops and build gives null.
     */
    public static class PlaylistExpander {

        private enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String title = "";
        public String author = "";
        public String description = "";
        public String category = "";
        public String artwork = "";

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file. Where titles, descriptions or trackTypes is shorter than
         * files, the missing texts are blank.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    final AudioItem item = new AudioItem(files[i], textAt(titles, i));
                    item.description = textAt(descriptions, i);
                    item.type = textAt(trackTypes, i);
                    tracks.add(item);
                }
            }
            return this;
        }

        /**
         * Gives the new playlist, or null when it was cancelled or there are no tracks.
         */
        public Playlist build() {
            if (isCancelled() || tracks.isEmpty()) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        private static String textAt(String[] texts, int index) {
            return (texts != null && index < texts.length && texts[index] != null) ? texts[index] : "";
        }
    }
}
