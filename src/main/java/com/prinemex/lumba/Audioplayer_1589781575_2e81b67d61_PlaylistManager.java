/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can poll progress through the static
 * status helpers without a running instance. A loaded or expanded playlist is kept in a static
 * field, and expansion and saving both start from that shared playlist, so a load or
 * setCurrentPlaylist must come first. Cancel requests arrive through onStartCommand on the main
 * thread, which flags the active loader or expander and stops the service.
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

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589781575_2e81b67d61_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.prinemex.lumba.PlaylistManager.extra.FILENAME";
	private static final String STATUS = "STATUS";
	static final String EXTRA_FILES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinemex.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.prinemex.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast receiver extras
	static final String EXTRA_STATUS = "com.prinemex.lumba.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.prinemex.lumba.PlaylistManager.extra.PLAYLIST_ID";


	private static final String ACTION_EXPAND = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_SAVED = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_EXPANDED = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED = "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.broadcast.PLAYLIST_LOADED";


	/**
	 * Static, so it outlives a single service instance; successful loads and expansions replace
	 * it, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the reader during a load and the writer during a save; the main thread may set its
	 * state to CANCELLED at any moment.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by onStartCommand on the main thread; the worker checks it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;


	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns a playlist only when the file was read without cancel or failure and is young
	 * enough; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist list = null;

		storage = new Playlist.PlaylistLoader();

		if(storage!=null)
		{
			try
			{
				final long start = System.currentTimeMillis();

				storage.read(this, filename);

				// A cancelled load returns null without touching status, so it stays LOADING. A
				// failed one reports ERROR_LOADING.
				if(!storage.isCancelled() && !storage.hasFailed())
				{
					// For example, start 1,000,000 and timestamp 940,000 give an age of 60,000 ms,
					// accepted under the one-day default; a timestamp later than start gives a
					// negative age, which counts as STALE unless the max age is 0 or less.
					final long age = start - storage.timestamp;
					// A max age of 0 or less accepts a playlist of any age
					if(maxAgeMillis <= 0 || (age>=0 && age<=maxAgeMillis))
					{
						list = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the list here, before onHandleIntent makes it the
						// current playlist.
						AudioService.onPlaylistLoaded(list);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException notfound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioerr)
			{
				ioerr.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return list;
	}


	/**
	 * Common prefix of the action and broadcast strings, so receivers can match them by prefix.
	 */
	public static String getActionPrefix()
	{
		return("com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.");
	}


	/**
	 * Sets a max age of 0, so any saved playlist is accepted; intents without this extra fall back
	 * to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ownerContext, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ownerContext,
				Audioplayer_1589781575_2e81b67d61_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences("com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager",
		                                                         Context.MODE_PRIVATE);

		if(prefs!=null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}


	/**
	 * These helpers read the preference copy, not the field, so they work from any context while
	 * the service runs elsewhere.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);

		return status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}

	public Audioplayer_1589781575_2e81b67d61_PlaylistManager()
	{
		super("Audioplayer_1589781575_2e81b67d61_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The field must be set before any broadcastError call, since that method reads it for the
	 * status extra.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPref(STATUS, status);
	}

	private void putStatusPref(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager",
		                                                     Context.MODE_PRIVATE);

		if(prefs!=null)
		{
			final SharedPreferences.Editor edit = prefs.edit();

			if(edit!=null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so a receiver that calls readStatus after the
				// following broadcast sees the new value.
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save is left to finish; only a loader that is still pending or running is marked
		// cancelled.
		if(status!=PlaylistStatus.SAVING && storage!=null && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if(expander!=null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{

				setStatus(PlaylistStatus.LOADING);

				Playlist list = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used when the caller supplies no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if(filename!=null && !"".equals(filename))
				{
					list = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancelled load is reported
					// even when a list came back; a cancelled earlier expansion on this instance
					// also counts.
					if(cancelled || (storage!=null && storage.isCancelled()) ||
							(expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(list!=null)
					{
						final Intent notify = new Intent();

						notify.setAction(PLAYLIST_LOADED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(list);

						notify.putExtra(EXTRA_FILENAME, filename);
						notify.putExtra(EXTRA_PLAYLIST_ID, list.id);

						broadcaster.sendBroadcast(notify);
					}
					else
					{
						// The status extra tells receivers why, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent notify = new Intent();

						notify.setAction(PLAYLIST_NOT_LOADED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						notify.putExtra(EXTRA_STATUS, status.name());
						notify.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(notify);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the shared playlist, so a setCurrentPlaylist call elsewhere
				// cannot swap it out mid-expansion.
				Playlist expandedlist = null, currentlist = currentPlaylist;
				boolean save = false;

				if (currentlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Resource ids default to 0 when the caller leaves them out.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String outputfilename = intent.getStringExtra(EXTRA_FILENAME);

					// A null name still passes this test and may request a save; savePlaylist then
					// rejects it as ERROR_SAVING.
					if(!"".equals(outputfilename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// currentlist is non-null in this branch, so the error always carries the
						// playlist id.
						final String playlistId = (currentlist!=null ? currentlist.id : null);

						broadcastError(null, playlistId);
						return;
					}
					else if (currentlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(currentlist.id, currentlist.name);

							if (expander != null)
							{
								// NOTE: all of the resource arrays are read up front and then processed.
								String fileUris[] = res.getStringArray(files);
								String[] titleStrs = res.getStringArray(titles);
								String[] descriptionStrs = res.getStringArray(descriptions);
								String[] trackTypeStrs = res.getStringArray(trackTypes);

								expander.description = currentlist.description;
								expander.artwork = currentlist.artwork;

								expander.author = currentlist.author;
								expander.category = currentlist.category;

								// All four string arrays go to the expander together, and build
								// turns its result into the new playlist.
								expandedlist = expander.expand(fileUris, titleStrs, descriptionStrs, trackTypeStrs).build();
							}
						}
					}

					// A cancel that landed during expand takes priority over any list it produced.
					if (expander!=null && expander.isCancelled())
					{
						final String playlistId = (currentlist!=null) ? currentlist.id : null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedlist);

						final Intent notify = new Intent();

						notify.setAction(PLAYLIST_EXPANDED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expandedlist);
						notify.putExtra(EXTRA_PLAYLIST_ID, expandedlist.id);

						broadcaster.sendBroadcast(notify);

						// Saving happens after the expanded broadcast, so status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if(save)
							savePlaylist(expandedlist, outputfilename);
					}
					else
					{
						final String playlistId = (currentlist!=null) ? currentlist.id : null;

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current at handling time; if none has been loaded,
				// savePlaylist reports ERROR_SAVING.
				Playlist list = currentPlaylist;

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(list, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Success sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty filename or an
	 * IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if(playlist!=null && filename!=null && !"".equals(filename))
		{
				setStatus(PlaylistStatus.SAVING);
				// Replaces the reader in storage; because status is SAVING here, onDestroy will
				// not cancel this write.
				storage = new Playlist.PlaylistLoader(playlist);

				if(storage!=null)
				{
					try
					{
						storage.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						saved = true;

						broadcastPlaylistSaved(filename);
					}
					catch(IOException ioerr)
					{
						ioerr.printStackTrace();
					}
				}
				else
					return;
		}

		if(!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent finished = new Intent();

		finished.setAction(PLAYLIST_SAVED);
		finished.addCategory(Intent.CATEGORY_DEFAULT);
		finished.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(finished);
	}

	/**
	 * The status extra always comes from the current field, while filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent finished = new Intent();

		finished.setAction(ERROR);
		finished.addCategory(Intent.CATEGORY_DEFAULT);

		finished.putExtra(EXTRA_STATUS, status.name());

		if(filename!=null)
			finished.putExtra(EXTRA_FILENAME, filename);

		if(playlistId!=null)
			finished.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(finished);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent maps to an empty action, which matches no action constant.
		final String action = (intent!=null) ? intent.getAction() : "";

		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;

			if(storage!=null)
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if(expander!=null)
				expander.cancel();

			// Stopping triggers onDestroy, which cancels any loader or expander that is still
			// pending or running.
			stopSelf();
		}

		// The base class still queues this intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
