/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast carrying the filename, the playlist id or a status name. Progress is kept
 * as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other
 * components can query it through the static readStatus-based helpers. The loaded or expanded
 * playlist lives in a static field, and EXPAND and SAVE act on it, so they need a prior LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, which sets a flag and
 * cancels whichever loader or expander is active.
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

public class Audioplayer_1589781575_859ae28182_PlaylistManager extends IntentService {
	
    /**
     * Holds the value last passed to setStatus; error and not-loaded broadcasts send its name so
     * receivers can tell causes apart.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
	
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
	
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	
    private volatile Playlist.PlaylistExpander playlistExpander;
	
    private LocalBroadcastManager broadcastManager;

    static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ACTION_ERROR = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.broadcast.ERROR";
	
    private static final String ACTION_LOAD = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.action.LOAD";
	
    private static final String ACTION_EXPAND = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.action.EXPAND";
			
    private static final String ACTION_SAVE = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.prinemex.lumba.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.prinemex.lumba.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prinemex.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.prinemex.lumba.PlaylistManager.extra.STATUS";

    private static final String KEY_STATUS = "STATUS";

	/**
	 * The preferences file is named by this prefix without its trailing dot; readStatus and
	 * writeStatus must derive the name the same way.
	 */
	static final String KEY_PREFIX = "com.prinemex.lumba.Audioplayer_1589781575_859ae28182.PlaylistManager.";

	public Audioplayer_1589781575_859ae28182_PlaylistManager() {
		super("Audioplayer_1589781575_859ae28182_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context The context used to build the intent.
	 * @param filename The filename of the playlist to load.
	 * @return An Intent representing the LOAD action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589781575_859ae28182_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age means no age limit. Without this extra, onHandleIntent falls back to
		// one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Handles action LOAD in the provided background thread with the provided parameters.
	 * 
	 * @param filename the filename of the playlist to load.
	 * @param maxAgeMillis The age of the stored playlist is compared with this
	 * parameter; if it is older, the status becomes STALE and nothing is returned.
	 * If this parameter is <= 0, then there's no max age limit.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		
		Playlist playlist = null;
		long now;
		try {
			// The time is taken before reading, so age is measured from the moment the read began.
			now = System.currentTimeMillis();
			playlistLoader.read(this, filename);
			// A failed read reports ERROR_LOADING. A cancelled one is reported by the caller.
			if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return null;
			
			long age = now - playlistLoader.timestamp;
			// A non-positive max age skips this check. With a one-day limit (86,400,000 ms) and a
			// timestamp 90,000,000 ms old, age exceeds the limit and the result is STALE; a
			// timestamp in the future gives a negative age and is also STALE.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = playlistLoader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the new playlist before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

    /**
     * Reads the same preferences file that writeStatus fills, so any context in the app can see
     * the worker's progress; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs =
    			context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	return prefs != null && prefs.contains(KEY_STATUS)?
    			PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, defaultStatus.name())) :
    			defaultStatus;
    }

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any write is
	 * attempted.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader running so the write can finish.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		
		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only when write threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the field and the stored preference together; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatus(KEY_STATUS, status);
    }

	/**
	 * Returns quietly when no preferences or editor is available, leaving only the in-memory field
	 * updated.
	 */
	private void writeStatus(final String key, final PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	if (prefs == null) return;
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor == null) return;
    	
    	editor.putString(key, value.name());
    	editor.commit();
    }
    
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when no save is in progress; a running or pending expander
		// is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// An intent without this extra gets a one-day limit; createLoadIntent always passes 0
	    	// for no limit.
	    	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	    			DateUtils.DAY_IN_MILLIS);
	    	if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	
	    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    	// Cancellation is checked after the load returns and outranks its result, so a
	    	// cancelled load reports CANCELLED_LOADING even if a playlist came back.
	    	if (cancelled ||
	    			(playlistLoader != null && playlistLoader.isCancelled()) ||
	    			(playlistExpander != null && playlistExpander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The shared playlist is set before broadcasting, so receivers calling
				// getCurrentPlaylist get the new one.
				currentPlaylist = playlist;
				
				// Add extra to inform the other components of the
				// playlist filename and playlist id.
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
	    }
	    
	    if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	        Playlist playlist = currentPlaylist;
	        if (playlist == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        	return;
	        }
	        String playlistId = playlist.id;
	        // Absent resource ids default to 0.
	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Saving needs the boolean extra set and a filename other than ""; a null filename
	        // passes this test and savePlaylist then reports ERROR_SAVING.
	        boolean save = !"".equals(filename) &&
	        			   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        
	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlist.id);
	    		return;
	    	}
	
	    	else if (playlist != null) {
		        Resources resources = getResources();
	        	if (resources != null) {
	        		// The expander starts from the current playlist's id and name and then takes
	        		// its title, author, description and artwork, so the built playlist keeps that
	        		// metadata.
	        		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	        		if (playlistExpander != null) {
	        			String[] files = resources.getStringArray(filesResId);
	        			String[] titles = resources.getStringArray(titlesResId);
	        			String[] descriptions = resources.getStringArray(descriptionsResId);
	        			String[] trackTypes = resources.getStringArray(trackTypesResId);
	        			
	        			playlistExpander.title = playlist.title;
	        			playlistExpander.author = playlist.author;
	        			playlistExpander.description = playlist.description;
	        			playlistExpander.artwork = playlist.artwork;
	        			
	        			// The built playlist replaces the local one; the static field is not
	        			// touched until expansion succeeds.
	        			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	        		} else {
	        			playlist = null;
	        		}
	        	} else {
	        		playlist = null;
	        	}
	        }
	    	
	    	// Checked after expand returns, so a cancel that arrived during expansion wins over a
	    	// built playlist.
	    	if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
	    	}
	        
	        if (playlist != null) {
	        	setStatus(PlaylistStatus.EXPANDED);
	        	AudioService.onPlaylistExpanded(playlist);
	        	
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	
	        	currentPlaylist = playlist;
	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	broadcastManager.sendBroadcast(broadcastIntent);
	        	
	        	// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
	        	// SAVED, while the status moves through SAVING to SAVED.
	        	if (save) {
		        	savePlaylist(playlist, filename);
		        	return;
	        	}
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, playlistId);
	        }
	    }
	    
	    else if (ACTION_SAVE.equals(action)) {
	    	// SAVE writes whatever playlist is current; with none, savePlaylist reports
	    	// ERROR_SAVING.
	    	setStatus(PlaylistStatus.SAVING);
	    	final Playlist playlist = currentPlaylist;
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);

	    	savePlaylist(playlist, filename);
	    	return;
	    }
	    
	    else if (ACTION_CANCEL.equals(action)) {
	    	// Cancelling is handled in onStartCommand.
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy; the CANCEL intent is queued anyway and does
		// nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
