/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is also written to private
 * SharedPreferences, so other components can query it through readStatus and the isX helpers. A
 * successful load or expansion is kept in the static currentPlaylist. Expand and save read their
 * input from that field, so one of them needs a prior load or a setCurrentPlaylist call. Cancel is
 * handled in onStartCommand on the main thread: it sets volatile flags and loader or expander
 * state, which the worker checks after each step.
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

public class PlaylistManager extends IntentService {

    private static final String PLAYLIST_MGR_PREFS_FILENAME = "com.prinemex.lumba.Audioplayer_1589781575_51d5d623e6.PlaylistManager";
    private static final String ACTION_PREFIX = "com.prinemex.lumba.Audioplayer_1589781575_51d5d623e6.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.prinemex.lumba.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.prinemex.lumba.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.prinemex.lumba.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prinemex.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_PLAYLIST_MGR_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance within the process. It is set by a
     * successful load, a successful expansion or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the persisted status, so broadcasts can include its name without reading
     * preferences back; setStatus keeps the two in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set by a cancel request, this stays true for the rest of this instance's life, so any
     * later LOAD or EXPAND it handles is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    public PlaylistManager() {
        super("Audioplayer_1589781575_51d5d623e6_PlaylistManager");
    }
    
    static Intent newLoadIntent(Context context, String toLoad) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, toLoad);
        // Without this extra, onHandleIntent falls back to one day as the maximum age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   //0 means do not check for stale playlist
        return intent;
    }

    /**
     * Returns null on cancel, read failure, stale file, missing file or IOException, and leaves a
     * status that tells which. For example, with a one-day limit (86,400,000 ms) and a file
     * written two hours ago, oldMillis is 7,200,000, which is inside the range, so the status is
     * FRESH. A timestamp later than now gives a negative oldMillis and counts as STALE unless the
     * limit is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        // The loader is stored in the field before read starts, so a cancel arriving from
        // onStartCommand can mark it CANCELLED while the read is still running.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                long millisecs = System.currentTimeMillis();
                playlistIo.read(this, fileName);
                // A cancelled read returns null and leaves the status as the caller set it; a
                // failed one reports ERROR_LOADING in the not-loaded broadcast.
                if (playlistIo.isCancelled()) {
                    return(playlist);
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return(playlist);
                } 
                long lastModified = playlistIo.timestamp;
                long oldMillis = millisecs - lastModified;
                if (maxAgeMilliSeconds <= 0 || oldMillis >= 0L && oldMillis <= maxAgeMilliSeconds) {
                    playlist = playlistIo.toPlaylist(this);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return(playlist);
                }
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the load here, before onHandleIntent publishes
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_PLAYLIST_MGR_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_MGR_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (result);
    }

    /**
     * Returns the broadcast prefix, not ACTION_PREFIX. Every result action sent by this service
     * starts with it, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return(BROADCAST_PREFIX);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. On success the status becomes SAVED before the saved
     * broadcast goes out; an IOException clears ok and ends in the same error path.
     */
    private void savePlaylist(Playlist playlist, String filenameToUse) {
        boolean ok = false;
        
        if (playlist != null && filenameToUse != null && ! "".equals(filenameToUse)) {
            ok = true;
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);

            if (playlistIo != null) {
                try {
                    playlistIo.write(this, filenameToUse);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filenameToUse);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                } 
            }
        }
        
        if (! ok ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filenameToUse, null);
        }
    }

    /**
     * Updates the field first and then the stored copy, so broadcasts sent after this call and
     * readStatus callers agree on the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(KEY_PLAYLIST_MGR_STATUS, newStatus);
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }
    
    private void storeStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MGR_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which blocks the worker thread until the status is
                // stored.
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name, so receivers can tell apart cases such as
     * CANCELLED_LOADING, ERROR_EXPANDING and ERROR_SAVING. The filename and playlist id are added
     * only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null ) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }
    
    /**
     * These helpers read the persisted status rather than the instance field, so code outside the
     * service can call them without a service reference.
     */
    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusNow = PlaylistManager.readStatus(context);
        return (statusNow == PlaylistStatus.LOADING) || (statusNow == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusNow = PlaylistManager.readStatus(context);
        return (statusNow == PlaylistStatus.SAVING) || (statusNow == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, because every request path sends its
        // result through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
            // A save in progress is left to finish; only a pending or running load is marked
            // cancelled. An expander is cancelled whenever it is pending or running.
            if (status != PlaylistStatus.SAVING) {
                if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
            if (expander != null && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty or missing
                // filename moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null != filenameToUse && !"".equals(filenameToUse)) {
                    Playlist playlist = loadPlaylist(filenameToUse, maxPlaylistAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is discarded and currentPlaylist stays
                    // unchanged.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filenameToUse, null);
                    } else if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so receivers can fetch it right
                        // away through getCurrentPlaylist.
                        PlaylistManager.currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filenameToUse);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                    	// The status reported here is whichever one loadPlaylist left: STALE,
                    	// NOT_FOUND or ERROR_LOADING. After an early cancelled return it is still
                    	// LOADING.
                    	Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filenameToUse);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filenameToUse, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlistToUse = null;
                setStatus(PlaylistStatus.EXPANDING);
            	// Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
            	// swap the source partway through the expansion.
            	Playlist source = currentPlaylist;
                if (source != null) {
                    String sourcePlaylistId = source.id;
                    // All four resource IDs default to 0. Passing 0 to getStringArray makes
                    // Resources throw NotFoundException, so the intent must supply every one of
                    // them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, but
                    // savePlaylist then rejects it and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(filenameToUse)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                // The source's metadata is copied onto the expander before expand
                                // and build run.
                                expander.title = source.title;
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.category = source.category;
                                playlistToUse = expander.expand(fileNames, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancel during expand or
                    // build returns early without replacing currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                        return;
                    } else if (playlistToUse != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist is replaced and before
                        // the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(playlistToUse);
                        
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before the optional save, so receivers
                        // and savePlaylist both see the expanded playlist.
                        PlaylistManager.currentPlaylist = playlistToUse;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToUse.id);
                        broadcastManager.sendBroadcast(resultIntent);
                        
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread and moves the stored status
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlistToUse, filenameToUse);
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment, whether it came from
                // a load, an expansion or setCurrentPlaylist.
                Playlist playlistToSave = PlaylistManager.currentPlaylist;
                final String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filenameToUse);                
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread rather than in the worker queue, so a cancel takes
            // effect while a load or expand is still running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The field is copied to a local so that the null check and the state write act on
                // the same loader, even if the worker replaces playlistIo in between.
                final Playlist.PlaylistLoader loader = playlistIo;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again whatever loader or expander is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
