/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus through
 * setStatus, which also commits it to shared preferences so that the static readStatus and is...()
 * helpers can query progress from elsewhere. A load fills the static currentPlaylist. An expand
 * replaces it with a playlist built from string-array resources and may save it, and a save writes
 * it to a file, so expand and save both depend on an earlier load. Cancel requests are caught on
 * the main thread in onStartCommand, which sets volatile flags that the worker checks after its
 * steps.
 */
package com.prinemex.lumba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1589781575_93a107828e_PlaylistManager extends IntentService {
    /**
     * Creates an intent that asks this service to load the playlist stored in the given file.
     *
     * @return The resultant intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589781575_93a107828e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The max age is set to 0, which loadPlaylist treats as no age limit. Loads started with
        // this intent are therefore never reported STALE, and the one-day default does not apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist at the given filename provided.
     *
     * @return A playlist object if successfully read. Null otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A new loader is made for each call and kept in the field so that onStartCommand and
        // onDestroy can mark it cancelled from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist p = null;

        if (playlistLoader != null) {
            try {
                // This moment is taken before the read and is compared below with the timestamp
                // the loader holds after reading.
                final long now = System.currentTimeMillis();

                playlistLoader.read(this, filename);
                // On cancel or failure this returns null. A failure reports ERROR_LOADING, and
                // onHandleIntent reports a cancel from the cancel flags.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return p;
                }

                // Example: maxAgeMillis is one day (86,400,000) and the timestamp is 36 hours old.
                // Then age is 129,600,000, which exceeds the limit, so the status is STALE and
                // null is returned. A negative age, meaning a timestamp later than now, is also
                // STALE. A maxAgeMillis of 0 or less skips the check entirely.
                final long age = now - playlistLoader.timestamp;

                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                } else {
                    // A playlist is returned only from this branch: the status becomes FRESH and
                    // AudioService is told before onHandleIntent broadcasts the result.
                    p = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the general one for a missing file to be reported as NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private static final String PREFS_NAME =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Reads the current status.
     *
     * @return The current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status was ever stored. Otherwise the stored name is turned back
        // into an enum with valueOf, so every value saveStatus writes must be a PlaylistStatus
        // constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Holds the last status set on this instance. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread. broadcastError copies it
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Static, so the loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty. Expand and save both work on this value.
     */
    private static Playlist currentPlaylist;

    /** local broadcast manager, which is cached in onCreate() */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Updates the field and the persisted copy together. The persisted copy is what readStatus and
     * the is...() helpers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit() writes synchronously, so on the worker thread the status is stored
                // before the broadcast that follows it is sent.
                ed.commit();
            }
        }
    }

    /**
     * Broadcast that new playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must also list
        // that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller has just set, which is why each caller runs setStatus
        // before this. The filename and playlist id are added only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * setter for current play list.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * getter for current play list.
     *
     * @return The current play list object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Used to determine if the playlist is currently in the process of expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1589781575_93a107828e_PlaylistManager.readStatus(context)
                == PlaylistStatus.EXPANDING;
    }

    /**
     * Used to determine if the playlist is currently in the process of either expanding or loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Each of these helpers rereads the persisted status, so it reflects the most recent
        // setStatus call.
        final PlaylistStatus status = Audioplayer_1589781575_93a107828e_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Used to determine if the playlist is currently in the process of either saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1589781575_93a107828e_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The worker thread assigns this and the expander below, while onStartCommand and onDestroy
     * read and cancel them on the main thread; hence both are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel request in onStartCommand. The load and expand paths check it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1589781575_93a107828e_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audioplayer_1589781575_93a107828e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through playlistLoader, so the loader is left alone while the status is
        // SAVING. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) { // don't interrupt a save
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here because onHandleIntent takes requests in order on the worker
            // thread and would reach this one only after the current job finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed to super, so it is also queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Handles the load, expand and save actions and broadcasts the outcome of each.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the read so that isLoadingOrExpanding returns true
                // while the read runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the intent has no max-age extra, the limit is DEFAULT_MAX_AGE_MILLISECS.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // A cancel takes priority over a returned playlist. In that case the playlist
                    // is not broadcast, and the outcome is reported as CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        final Intent i = new Intent();
                        i.setAction(BCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast goes out, so a receiver
                        // can fetch it with getCurrentPlaylist.
                        currentPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        // Here p is null after a STALE, NOT_FOUND or ERROR_LOADING outcome, and
                        // the status extra tells receivers which one occurred.
                        final Intent i = new Intent();
                        i.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by an earlier load or expand. Without one, the
                // request ends as ERROR_EXPANDING with neither a filename nor an id.
                final Playlist p = currentPlaylist;

                if (p != null) {
                    final String playlistId = p.id;

                    // Each resource-id extra defaults to 0 when absent, and 0 names no resource,
                    // so callers must supply all four ids.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename leaves it on,
                    // and savePlaylist then ends with ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expanded;

                    // A cancel received before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);

                        return;
                    } else if (p != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The id and name go to the constructor, and the remaining metadata is
                            // copied from the current playlist below.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(p.id, p.name);

                            if (playlistExpander != null) {
                                final String[] audioFiles = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                playlistExpander.description = p.description;
                                playlistExpander.author = p.author;
                                playlistExpander.artwork = p.artwork;
                                playlistExpander.category = p.category;
                                // The four arrays are passed as read from resources, and build()
                                // then produces the new playlist.
                                expanded = playlistExpander
                                        .expand(audioFiles, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    // This is checked even when expanded was built, so a cancel that arrives during
                    // expand discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        final Intent i = new Intent();
                        i.setAction(BCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later SAVE request writes the expanded
                        // version.
                        currentPlaylist = expanded;
                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(i);

                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // error broadcast.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Writes whatever currentPlaylist holds when the request is handled.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Writes the given playlist to the given file and broadcasts the outcome.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader, which does the writing. Keeping it in
            // playlistLoader is what the SAVING check in onDestroy protects.
            playlistLoader = new Playlist.PlaylistLoader(p);

            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.write(this, filename);
                    // SAVED is set only when write returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);

                    return;
                }
            }
        }
    }

    /**
     * These are the actions of the local broadcasts this service sends. They are public so that
     * receivers can register for them.
     */
    public static final String BCAST_PLAYLIST_LOADED =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.broadcast.ERROR";
    /**
     * One day. This is used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String ACTION_LOAD =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.prinemex.lumba.Audioplayer_1589781575_93a107828e.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILES_RES_ID =
            "com.prinemex.lumba.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.prinemex.lumba.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prinemex.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prinemex.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Serves both as a request extra for load, expand and save and as a reply extra in the
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.prinemex.lumba.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.prinemex.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.prinemex.lumba.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name() string, which a receiver can turn back into an enum with
     * valueOf.
     */
    private static final String EXTRA_STATUS = "com.prinemex.lumba.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.prinemex.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
