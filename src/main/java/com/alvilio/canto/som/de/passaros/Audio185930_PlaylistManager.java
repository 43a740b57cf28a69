/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * handler by the intent's action string. Each handler records its progress through setStatus,
 * which writes to a private SharedPreferences "STATUS" entry that the static helpers read back,
 * and reports the outcome as a broadcast. The current playlist lives in a static field: load and
 * expand replace it, and save reads it. A CANCEL request is handled in onStartCommand on the main
 * thread, where it flags the active store or expander and stops the service; the worker checks
 * those flags after each step.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185930_PlaylistManager extends IntentService
{
	/**
	 * Holds the store for the latest load or save; volatile because onStartCommand and onDestroy
	 * read it on the main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistStore loadTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Static, so the playlist outlives this service instance; callers outside the service use
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Mirrors the last value persisted by setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;

	public Audio185930_PlaylistManager()
	{
		super("Audio185930_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the stored copy is fresh, and null when it is stale, missing,
	 * unreadable or cancelled. Example: with the default maxAge of 86,400,000 and a timestamp
	 * 90,000,000 ms before currentTime, age exceeds maxAge, so the status becomes STALE and the
	 * result is null. A maxAge of zero or less skips the age check, and a negative age counts as
	 * stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		long currentTime, age;
		Playlist loadedPlaylist = null;

		loadTask = new Playlist.PlaylistStore();

		if (loadTask != null) try
		{
			// The time is read before the load, so the time spent reading the file does not count
			// toward the age.
			currentTime = System.currentTimeMillis();
			loadTask.load(Audio185930_PlaylistManager.this, filename);
			// Leaves the status as the caller set it; onHandleIntent decides what to report.
			if (loadTask.isCancelled() || loadTask.hasError()) return null; // cancelled or failed
			age = currentTime - loadTask.timestamp;
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
			{
				loadedPlaylist = loadTask.createPlaylist(Audio185930_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			}
			else setStatus(PlaylistStatus.STALE);
		}
		catch (FileNotFoundException f) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException i) {
			i.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus statusParam) {
		status = statusParam;

		// store the status in Shared Preferences:
		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", statusParam.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are left out when null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) errorIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) errorIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These predicates read the persisted status, so they reflect the last setStatus call rather
	 * than checking whether any work is actually running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority: even if a playlist was loaded, it is discarded,
					// loadedPlaylist is not replaced, and the request reports CANCELLED_LOADING.
					if (cancelled || loadTask != null && loadTask.isCancelled() || expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so that receivers calling
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The STATUS extra lets receivers tell a stale copy (STALE) from a missing
						// file (NOT_FOUND) or a read failure (ERROR_LOADING).
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			}

			else if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null)
				{
					// The id is captured before expansion so the error broadcasts below can name
					// the playlist.
					final String playlistId = playlistToExpand.id;

					Playlist expandedPlaylist = null;

					// Each resource id defaults to 0 when the extra is absent and is passed
					// unchanged to getStringArray.
					final int inFilesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
					final int inTitlesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int inDescriptionsResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int inTrackTypesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String saveAsFilename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
					// Saving requires SAVE_AFTER_EXPANDING to be true and the filename to be
					// non-empty; a null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean doSave =
							!"".equals(saveAsFilename) && intent.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received earlier ends the request here, before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander starts from the current playlist's id, title and
							// metadata, adds tracks from four parallel string arrays, and build
							// returns a new Playlist.
							expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expandTask != null)
							{
								String[] inFiles = res.getStringArray(inFilesResId);
								String[] inTitles = res.getStringArray(inTitlesResId);
								String[] inDescriptions = res.getStringArray(inDescriptionsResId);
								String[] inTrackTypes = res.getStringArray(inTrackTypesResId);
								expandTask.creator = playlistToExpand.creator;
								expandTask.info = playlistToExpand.info;
								expandTask.annotation = playlistToExpand.annotation;
								expandTask.image = playlistToExpand.image;
								expandedPlaylist = expandTask.addTracks(inFiles, inTitles, inDescriptions, inTrackTypes).build();
							}
						}
					}

					// A cancelled expander takes precedence over a built result.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers get the expanded
							// playlist.
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast and then moves the status on to
						// SAVING and SAVED or ERROR_SAVING, with its own broadcast.
						if (doSave) {
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}

			else if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The store is assigned to loadTask so that CANCEL and onDestroy can reach it. saved stays
	 * false for a null playlist, a null or empty filename, or an IOException, and each of these
	 * leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistStore(playlist);

			if (loadTask != null) try
			{
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;

				// broadcast save success:
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
			}
			catch (IOException i) {
				i.printStackTrace();
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
	 * running instead of waiting behind earlier requests; the super call still queues the CANCEL
	 * intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loadTask != null) loadTask.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				// Stopping the service leads to onDestroy, which cancels any remaining pending or
				// running tasks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is left to finish; only a load store is marked cancelled here.
		if (status != PlaylistStatus.SAVING)
		{
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) loadTask.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) expandTask.cancel();
		super.onDestroy();
	}
}
