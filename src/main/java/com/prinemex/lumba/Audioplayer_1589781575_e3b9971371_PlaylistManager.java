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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1589781575_e3b9971371_PlaylistManager extends IntentService
{


	/**
	 * Actions and broadcasts are built on this prefix, while extras use a different one. getPrefix
	 * exposes it for building filters.
	 */
	private static final String		PREFIX						= "com.prinemex.lumba.Audioplayer_1589781575_e3b9971371.PlaylistManager.";


	/**
	 * Name of the shared preferences in which the status is kept.
	 */
	private static final String		PREFERENCES_NAME			= "com.prinemex.lumba.Audioplayer_1589781575_e3b9971371.PlaylistManager";


	/*
	 * Actions for the calls to the service.
	 */

	private static final String		ACTION_LOAD					= PREFIX
																		+ "action.LOAD";
	private static final String		ACTION_SAVE					= PREFIX
																		+ "action.SAVE";
	private static final String		ACTION_EXPAND				= PREFIX
																		+ "action.EXPAND";
	private static final String		ACTION_CANCEL				= PREFIX
																		+ "action.CANCEL";


	/*
	 * Extras for the calls to the service.
	 */

	/**
	 * Maximum age of the loaded playlist in milliseconds; 0 means no limit.
	 */
    protected static final String		EXTRA_MAX_AGE_MILLISECS		= "com.prinemex.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
	 * Set this to {@code true} when calling {@link #ACTION_EXPAND}, depending
	 * on whether you want to save the expanded playlist straight away bypassing
	 * the need to call {@link #ACTION_SAVE} afterwards.
	 */
	private static final String		EXTRA_SAVE_AFTER_EXPANDING	= "com.prinemex.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The absolute filename to use, either when calling {@link #ACTION_LOAD} or
	 * {@link #ACTION_SAVE}.
	 */
	public static final String			EXTRA_FILENAME				= "com.prinemex.lumba.PlaylistManager.extra.FILENAME";


	/*
	 * Extras for the broadcasts from the service.
	 */

	/**
	 * The status of the playlist after calling an action. It can be
	 * "NOT_FOUND", "STALE", "CANCELLED_LOADING", "ERROR_EXPANDING", etc.
	 */

	public static final String		EXTRA_STATUS				= "com.prinemex.lumba.PlaylistManager.extra.STATUS";
	/**
	 * The unique identifier for the playlist being loaded or expanded.
	 */
	public static final String		EXTRA_PLAYLIST_ID			= "com.prinemex.lumba.PlaylistManager.extra.PLAYLIST_ID";
	/*
	 * Broadcasts.
	 */
	/**
	 * Action used for all cases when a playlist load attempt didn't produce a
	 * fresh playlist object.
	 */

	private static final String		BROADCAST_PLAYLIST_NOT_LOADED		= PREFIX
																					+ "broadcast.PLAYLIST_NOT_LOADED";


	private static final String		BROADCAST_PLAYLIST_LOADED	= PREFIX
																		+ "broadcast.PLAYLIST_LOADED";
	private static final String		BROADCAST_PLAYLIST_EXPANDED	= PREFIX
																		+ "broadcast.PLAYLIST_EXPANDED";
	private static final String		BROADCAST_PLAYLIST_SAVED	= PREFIX
																		+ "broadcast.PLAYLIST_SAVED";


	private static final String		BROADCAST_ERROR				= PREFIX
																		+ "broadcast.ERROR";


	/**
	 * The playlist last loaded or expanded, shared with the rest of the app.
	 */

	private static Playlist currentPlaylist;




	/**
	 * The broadcast manager to be used for sending playlist notifications.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * The loader that can be used for loading and saving the playlist.
	 */
	private volatile Playlist.PlaylistLoader		loader;


	/**
	 * The expander that can be used for generating a playlist from the provided
	 * source.
	 */
	private volatile Playlist.PlaylistExpander	expander;


	/**
	 * Used when the service has been asked to cancel an operation in
	 * progress.
	 */
	private volatile boolean			cancelled;


	/**
	 * The playlist status at the moment. Initially
	 * {@link PlaylistStatus#UNKNOWN}.
	 */
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;


	public Audioplayer_1589781575_e3b9971371_PlaylistManager() {
		super("Audioplayer_1589781575_e3b9971371_PlaylistManager");
	}


	public static String getPrefix() {
		return PREFIX;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589781575_e3b9971371_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day. createLoadIntent passes 0 to disable it.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A result is dropped if any of three markers shows cancellation: the service
					// flag, the loader or the expander. In that case CANCELLED_LOADING and an
					// error are broadcast instead.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name()); // must
																								// be
																								// added
																								// in
																								// order
																								// to
																								// differentiate
																								// between
																								// the
																								// cases:
																								// "not
																								// found"
																								// and
																								// "too
																								// old"
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so the fresh playlist is visible to
							// the whole process, not only this instance.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist source = currentPlaylist;
				Playlist destination = null;
				if (source != null) {

					final String sourcePlaylistId = source.id;
					// The four ids default to 0. Each must name a string-array resource, or
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.prinemex.lumba.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.prinemex.lumba.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.prinemex.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.prinemex.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(destinationFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {

							final Resources resources = getResources();

							if (resources != null) {
								expander = new Playlist.PlaylistExpander(source.id, source.name);
								if (expander != null) {

									final String[] dataSources = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.category = source.category;
									expander.author = source.author;
									expander.description = source.description;

									expander.artwork = source.artwork;

									destination = expander.expand(dataSources, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation during expansion discards the result, so currentPlaylist keeps
					// the source.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						// cancelling was requested while expanding, so the
						// results are discarded
						return;
					} else {
						if (destination != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(destination);
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source before the optional
							// save. The save uses destination directly.
							currentPlaylist = destination;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, destination.id);
							broadcastManager.sendBroadcast(expandedIntent);

							if (saveAfterExpanding) {
								savePlaylist(destination, destinationFilename);
							}
							return;
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, source.id);
							return;
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist handles a null playlist or an empty filename by reporting
				// ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			Playlist playlist = null;

			try {
				// The time is taken before opening, so time spent opening does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A failed read reports ERROR_LOADING. A cancelled one returns with the status
				// the caller set (LOADING), and the caller reports the cancel.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				final long age = now - loader.timestamp;
				// Age is checked only when maxAgeMillisecs is positive. A timestamp in the future
				// (negative age) also counts as stale. Example: limit 86,400,000 ms and a file
				// written 25 hours ago gives age 90,000,000, so the status is STALE and null is
				// returned.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;

		} else {
			return null;
		}

	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader makes a cancel request target this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so cancelling must happen here to reach the work in progress. The volatile
		// fields make the flag and the cancelled state visible to that thread. cancelled is never
		// cleared, so it holds until a new instance is created.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// Skipping the loader when the status is SAVING lets a save that is in progress finish
		// during shutdown. Loads are still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
		expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * The status is persisted as well as kept in memory, so the static helpers can read it from
	 * any context and across service instances.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	private void persistStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks reading values already persisted.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, not the in-memory field.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name()); // name
																	// must be
																	// used in
																	// order to
																	// differentiate
																	// between
																	// error
																	// loading,
																	// saving,
																	// and
																	// expanding
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
