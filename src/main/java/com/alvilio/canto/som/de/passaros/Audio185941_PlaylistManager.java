/*
 * Runs as a background IntentService that loads, expands and saves a playlist and handles cancel
 * requests for them. IntentService delivers LOAD, EXPAND and SAVE intents one at a time to
 * onHandleIntent on a worker thread. CANCEL is caught earlier in onStartCommand on the main
 * thread, which sets flags and cancels the store or expander that the running job checks. Each
 * step's status is kept in a field and also written to SharedPreferences under "STATUS", so the
 * static helpers can query it from other components. Results go out as broadcasts, and the loaded
 * or expanded playlist is kept in a static field that EXPAND and SAVE read.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.alvilio.canto.som.de.passaros.Playlist.PlaylistExpander;
import com.alvilio.canto.som.de.passaros.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185941_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives the service instance. It is set only after a successful load or
	 * expand, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the operation in progress so that CANCEL and onDestroy can mark it cancelled from the
	 * main thread; the same field is reused for saving.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;

	public Audio185941_PlaylistManager() {
		super("Audio185941_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the store loads without error or cancellation and its timestamp
	 * is within maxAgeMillis. For example, with a max age of 86400000 and data 7200000 ms old, the
	 * status is FRESH; data two days old gives STALE and null. A max age of 0 or less turns the
	 * check off, and a negative age (a future timestamp) counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		store = new PlaylistStore();
		if (store != null) {
			try {
				// Taken before load, so the time spent loading does not add to the age.
				long asOf = System.currentTimeMillis();
				store.load(this, filename);
				// On cancellation or a store error, null is returned and the status is left as it
				// was.
				if (store.isCancelled() || store.hasError()) {
					// do nothing
				} else {
					long age = asOf - store.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs =
				wrapper.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager", 0);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the status moves SAVING → SAVED, or ERROR_SAVING if the store throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		store = new PlaylistStore(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);

			// SAVED is set before the broadcast, so receivers that call readStatus already see it.
			setStatus(PlaylistStatus.SAVED);

			Intent saveIntent = new Intent();
			saveIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(saveIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus gives the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sharedPrefs =
				getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager", 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is put in the intent, so callers must set the error status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return(readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A store is cancelled only when the service is not saving, so a save in progress runs on; an
	 * active expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(store != null && (store.isPending() || store.isRunning())) {
				store.state = PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFile = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent
						.getLongExtra(
								"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (playlistFile != null && !"".equals(playlistFile)) {
					Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);

					// Cancellation wins even when a playlist did load; it is then reported as
					// CANCELLED_LOADING and not stored.
					if(cancelled || (store != null && store.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getLoadedPlaylist get the new playlist.
								currentPlaylist = playlist;
								loaded.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", playlistFile);
								sendBroadcast(loaded);
							}
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the store reported an error.
							notLoaded.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", playlistFile);
							sendBroadcast(notLoaded);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist self = getLoadedPlaylist();
				if(self != null) {
					Playlist playlist = null;
					final String playlistId = self.id;
					// Each id defaults to 0, which is not a valid resource id, so getStringArray
					// needs all four extras to be set.
					int filesResId = intent.getIntExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int typesResId = intent.getIntExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String playlistFile = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. savePlaylist then rejects it with
					// ERROR_SAVING after the EXPANDED broadcast.
					boolean save = !"".equals(playlistFile) && intent.getBooleanExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before any work, so a cancel that arrives earlier skips the
					// expansion entirely.
					if(cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, self.id);
						return;
					} else {
						if(self != null) {
							final Resources res = getResources();
							if(res != null) {
								expander = new PlaylistExpander(self.id, self.title);
								if(expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);

									// The current playlist's details are handed to the expander
									// before the resource arrays are added.
									expander.creator = self.creator;
									expander.info = self.info;
									expander.annotation = self.annotation;
									expander.image = self.image;
									playlist = expander
											.addTracks(files, titles, descriptions, types)
											.build();
								}
							}
						}
					}
					// onStartCommand can cancel the expander while addTracks or build runs on this
					// thread.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if(playlist != null) {
								Intent expanded = new Intent();
								expanded.setAction("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expanded.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(expanded);
							}

							// Saving comes after the EXPANDED broadcast, so the status then moves
							// EXPANDED → SAVING → SAVED or ERROR_SAVING.
							if(save) {
								// Now, save the expanded playlist
								savePlaylist(playlist, playlistFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist has been loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// Saves whatever is held in the static field; if nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filename);
			} else if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a job that is
	 * already running. The CANCEL intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if(store != null) {
					store.state = PlaylistStore.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
