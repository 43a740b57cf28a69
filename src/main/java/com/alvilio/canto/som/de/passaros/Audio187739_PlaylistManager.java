/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread, choosing the job
 * from the intent action and reporting each outcome as a broadcast. The current playlist lives in
 * a static field. LOAD and EXPAND store their result there, and SAVE and EXPAND read it, so
 * something must have set it before those actions can succeed. Every phase change goes through
 * setStatus, which also persists it to SharedPreferences, so other components can query progress
 * with readStatus and the is… helpers without binding to the service. Cancellation arrives in
 * onStartCommand on the main thread and sets volatile state that the worker checks after loading
 * and before and after expanding.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio187739_PlaylistManager extends IntentService {
	public Audio187739_PlaylistManager() {
		super("Audio187739_PlaylistManager");
	}

	/**
	 * Static, so it outlives each service instance and stays shared with callers of
	 * getLoadedPlaylist between intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// loading / saving / expanding
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent. The LOAD branch checks it after loading, and the EXPAND branch
	 * checks it before building.
	 */
	private volatile boolean cancelled;

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	static void setLoadedPlaylist(Playlist currentPlaylist) {
		Audio187739_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted status, so callers need only a context and no service instance. It
	 * yields UNKNOWN until setStatus has written the key at least once.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw
				.getSharedPreferences(
						"com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager",
						MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			st = PlaylistStatus.valueOf(prefs.getString("STATUS",
					st.name()));
		return st;
	}

	/**
	 * EXPANDING counts as busy in all three helpers, since an expansion reads the loaded playlist
	 * and may end with a save.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus st = readStatus(cw);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus st = readStatus(cw);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.action.LOAD".equals(action)) {
				String filename;
				long maxAgeMilliSecs;
				Playlist playlist;

				// The status is published before the extras are read, so status readers see
				// LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to one day.
				maxAgeMilliSecs = intent.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// error case 1
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation takes priority over the result: even a playlist that loaded
					// successfully is dropped and reported as CANCELLED_LOADING.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						intent = new Intent();
						intent.setAction("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(intent);
					} else {
						if (playlist != null) {
							intent = new Intent();
							intent.setAction("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so a receiver that
							// calls getLoadedPlaylist on LOADED finds it.
							setLoadedPlaylist(playlist);
							intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(intent);
						}
					}
				}
			} else if ("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.action.SAVE".equals(action)) {
				String filename;

				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// This saves whatever playlist is currently held. A null playlist or a missing
				// filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(getLoadedPlaylist(), filename);
			} else if ("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist;
				Playlist source;
				int rawFilesResId;
				int rawTitlesResId;
				int rawDescriptionsResId;
				int rawTrackTypesResId;
				boolean saveAfterExpanding;
				String filename;

				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				source = getLoadedPlaylist();
				if (source != null) {
					// All four resource ids come from extras and default to 0 when absent. They
					// are all passed to getStringArray below.
					rawFilesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
					rawTitlesResId = intent
							.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
					rawDescriptionsResId = intent.getIntExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					rawTrackTypesResId = intent.getIntExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
					// An empty filename forces false. A null filename still reads the flag, but
					// savePlaylist later rejects it and reports ERROR_SAVING.
					saveAfterExpanding = (""
							.equals(filename) ? false : intent
							.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// process raw playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is assigned to the field before the arrays are
							// processed, so a CANCEL arriving during addTracks can reach it
							// through onStartCommand.
							expander = new Playlist.PlaylistExpander(source.id,
									source.title);
							if (expander != null) {
								// getting the arrays from resources
								String[] rawFilesArray = resources
										.getStringArray(rawFilesResId);
								String[] rawTitlesArray = resources
										.getStringArray(rawTitlesResId);
								String[] rawDescriptionsArray = resources
										.getStringArray(rawDescriptionsResId);
								String[] rawTrackTypesArray = resources
										.getStringArray(rawTrackTypesResId);
								// transfer properties
								expander.creator = source.creator;
								expander.info = source.info;
								expander.annotation = source.annotation;
								expander.image = source.image;
								playlist = expander.addTracks(rawFilesArray, rawTitlesArray,
												rawDescriptionsArray,
												rawTrackTypesArray).build();
							}
						}
					}

					// A cancelled expander wins over any built result. A null playlist means no
					// resources were available or building produced nothing.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source.id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							intent = new Intent();
							intent.setAction("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source in the static field before
							// receivers are notified.
							setLoadedPlaylist(playlist);
							intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.sendBroadcast(intent);
						}
						// The save runs after the EXPANDED broadcast. It moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// only for cancellation action
		if (intent != null && "com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An unfinished store is cancelled unless a save is in progress, so tearing down the
		// service does not cut a save short.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null unless the load succeeds, is not cancelled, has no error and passes the age
	 * check. For example, with the one-day default of 86,400,000 ms and a store saved 25 hours
	 * ago, the age is 90,000,000 ms, so the status becomes STALE and null is returned. A maxAge of
	 * 0 or less turns the age check off. A negative age, meaning a timestamp later than the start
	 * time, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		long now;
		Playlist playlist;

		store = new Playlist.PlaylistStore();
		playlist = null;
		if (store != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request, not from when the file was read.
				now = System.currentTimeMillis();
				store.load(this, filename);
				// On an error or cancellation the status stays LOADING here. The caller's
				// cancellation check or the not-loaded broadcast reports the outcome.
				if (store.isCancelled() || store.hasError()) {
					// error or cancelled loading
				} else {
					now -= store.timestamp;
					// check if the playlist is not too old
					if (maxAgeMilliSecs > 0
							&& (now < 0 || now > maxAgeMilliSecs)) {
						// considered outdated
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// simply not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ieo) {
				ieo.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it broadcasts SAVED and returns early. Every other path, including a null source,
	 * a null or empty filename and an IOException, falls through to ERROR_SAVING and the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist source, String filename) {
		if (source == null || filename == null || "".equals(filename)) {
			// nothing to save, saving fails immediately
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the store field lets onDestroy see this save, and because the status is
			// SAVING it leaves the save running.
			store = new Playlist.PlaylistStore(source);
			if (store == null)
				return;
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status first and then the persisted copy. commit writes synchronously,
	 * so readStatus on another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		status = newStatus;
		prefs = this
				.getSharedPreferences(
						"com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager",
						MODE_PRIVATE);
		if (prefs == null) {
			;
		} else if ((editor = prefs.edit()) == null) {
			;
		} else {
			editor.putString("STATUS", newStatus.name());
			editor.commit();
		}
	}

	/**
	 * The STATUS extra is read from the status field, so every caller sets the status before
	 * calling this. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(intent);
	}
}
