/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and takes cancel requests on the main thread in onStartCommand. Loading reads a stored playlist
 * through a PlaylistStore and rejects it when it is too old. Expanding builds a new playlist from
 * the current one plus four string-array resources through a PlaylistExpander. Saving writes the
 * current playlist. Results go into the static currentPlaylist and are announced by broadcasts,
 * and every status change is also written to shared preferences so readStatus can answer from any
 * ContextWrapper.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist in the background and keeps the
 * current {@link PlaylistStatus} in shared preferences so that clients can
 * query it.
 */ 

public class Audio185943_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a service instance; set after a successful load or expansion, and
	 * read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so onDestroy and onStartCommand can mark it cancelled while the worker
	 * thread is using it; replaced on every load and save.
	 */
	private volatile Playlist.PlaylistStore loader;

	public Audio185943_PlaylistManager() {
		super("Audio185943_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load finished without cancel or error and is fresh enough,
	 * otherwise null. Example: maxAgeMillis 86400000 with a file saved two days ago gives age
	 * 172800000, which exceeds the limit, so the result is STALE and null. A maxAgeMillis of zero
	 * or less turns off the age check, and a negative age (timestamp in the future) counts as
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long	now = System.currentTimeMillis();
		Playlist p = null;

		loader = new Playlist.PlaylistStore(); if (loader != null) {
			try {
				// When the loader reports a cancel or an error without throwing, no status is set
				// here and null is returned.
				loader.load(this, filename); if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	static Playlist getLoadedPlaylist() { return currentPlaylist; }

	static void setLoadedPlaylist(Playlist newCurrentPlaylist) { currentPlaylist = newCurrentPlaylist; }

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast. A successful save broadcasts PLAYLIST_SAVED and returns early, so the code after
	 * the else block runs only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistStore(playlist); if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(PRIVATE_ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(i);

				return;
			} catch (IOException fnfe) {
				fnfe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns. Mode 0 is
	 * MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(STATUS_FILE, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is sent so receivers can tell which step failed; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(PRIVATE_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(Audio185943_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(Audio185943_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(i);
	}

	/**
	 * Gives UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = cw.getSharedPreferences(STATUS_FILE, 0);
		if (sp != null && sp.contains(STATUS_KEY)) {
			String statusName = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusName);
		}

		return readStatus;
	}

	/**
	 * These helpers report the last persisted status, which stays in place after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) { return readStatus(cw) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Loaders are cancelled by setting their state directly.
		if (status != PlaylistStatus.SAVING) {
			// Stop an unfinished loader unless a save is in progress.
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}

		// Stop an unfinished expansion.
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
		} else {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading because a cancel can arrive from onStartCommand while
					// the load runs; any cancel wins, and the loaded playlist is then not stored.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(PRIVATE_ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// can fetch it with getLoadedPlaylist.
							Audio185943_PlaylistManager.setLoadedPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(i);
						}
					} else {
						// The extra carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader flagged an error itself.
						Intent i = new Intent();
						i.setAction(PRIVATE_ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String unexpandedId = null;

				Playlist expanded = null;
				Playlist unexpanded = currentPlaylist; if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					unexpandedId = unexpanded.id;

					// A missing resource extra becomes id 0, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check and is then rejected by savePlaylist,
					// which ends in ERROR_SAVING.
					final boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the expander exists stops here without touching
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded == null) {
					} else {
						Resources res = getResources(); if (res != null) {
							// The expanded playlist keeps the original id and title and copies the
							// metadata fields from it.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title); if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.annotation = unexpanded.annotation;
								expander.info = unexpanded.info;
								expander.creator = unexpanded.creator;
								expander.image = unexpanded.image;

								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel from onStartCommand during the build wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(PRIVATE_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// This replaces currentPlaylist, so a later ACTION_SAVE writes the
							// expanded version.
							Audio185943_PlaylistManager.setLoadedPlaylist(expanded);
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							sendBroadcast(i);
						}

						// Runs in the same worker call, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterwards) savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled; with none, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier intent is still being handled. The cancel intent is still passed to
	 * super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	/*
	 * Public actions for clients of this service.
	 */

	static final String
		ACTION_PREFIX			= "com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.action.",
		ACTION_LOAD				= ACTION_PREFIX + "LOAD",
		ACTION_EXPAND			= ACTION_PREFIX + "EXPAND",
		ACTION_SAVE				= ACTION_PREFIX + "SAVE",
		ACTION_CANCEL			= ACTION_PREFIX + "CANCEL";

	/**
	 * Failures are reported through ERROR or PLAYLIST_NOT_LOADED, and both carry EXTRA_STATUS.
	 */
	static final String
		PRIVATE_ACTION_PREFIX			= "com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.",
		PRIVATE_ACTION_ERROR						= PRIVATE_ACTION_PREFIX + "ERROR",
		PRIVATE_ACTION_PLAYLIST_LOADED	= PRIVATE_ACTION_PREFIX + "PLAYLIST_LOADED",
		PRIVATE_ACTION_PLAYLIST_SAVED		= PRIVATE_ACTION_PREFIX + "PLAYLIST_SAVED",
		PRIVATE_ACTION_PLAYLIST_EXPANDED = PRIVATE_ACTION_PREFIX + "PLAYLIST_EXPANDED",
		PRIVATE_ACTION_PLAYLIST_NOT_LOADED = PRIVATE_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	/*
	 * Public extras for tasks performed by this service.
	 */

	static final String
		EXTRA_PREFIX				= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.",
		EXTRA_FILES_RES_ID							= EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID							= EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_FILENAME							= EXTRA_PREFIX + "FILENAME",
		EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS										= EXTRA_PREFIX + "STATUS";

	/*
	 * Shared preferences file and key under which the status is stored.
	 */

	static final String
		STATUS_FILE		= "com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager",
		STATUS_KEY		= "STATUS";

}
