/*
 * Runs playlist jobs on the worker thread of an IntentService. LOAD reads a stored playlist from a
 * file and checks its age. EXPAND builds a new playlist from the loaded one plus four string-array
 * resources, and SAVE writes the loaded playlist to a file. A finished playlist is kept in the
 * static currentPlaylist, which other code reads through getLoadedPlaylist once a broadcast
 * arrives. Each phase is recorded by setStatus, both in a field and under the STATUS key of a
 * private SharedPreferences file that the static read helpers query. Failures share one ERROR
 * broadcast whose STATUS extra names the phase.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185937_PlaylistManager extends
		IntentService {
	/**
	 * Shared by all instances and callers. It is set by a successful LOAD or EXPAND or by
	 * setLoadedPlaylist, and it is the input to EXPAND and SAVE, so those two act on whatever was
	 * loaded last.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. The stored string comes from name() in
	 * setStatus, so valueOf maps it back; a string that is not a constant name would make valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				retVal = PlaylistStatus.valueOf(status);
			}
		}
		return retVal;
	}
	
	/**
	 * EXPANDING satisfies all three of these checks, so an expand counts as both loading and
	 * saving.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker. The shown code never resets cancelled, so after a CANCEL
	 * every later LOAD and EXPAND in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store of the current load or save, so CANCEL and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status set by this instance; onDestroy reads it, and so does the STATUS extra of
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio185937_PlaylistManager() {
		super("Audio185937_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms. A value of zero or below
				// turns off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after the load returns. A CANCEL that arrives
					// mid-load therefore yields CANCELLED_LOADING even if a playlist was read,
					// overwriting FRESH or STALE.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The STATUS extra carries whatever loadPlaylist left, such as NOT_FOUND,
						// STALE or ERROR_LOADING, or LOADING when the store reported an error, so
						// receivers can tell the cases apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sending, so a receiver
							// calling getLoadedPlaylist sees the new one. The status stays FRESH.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// A null or empty filename fails at once, without creating a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Obtain parameters...
					Playlist playlist = getLoadedPlaylist();
					final String playlistId;
					// EXPAND needs a playlist that is already loaded. Without one it ends in
					// ERROR_EXPANDING, with an error broadcast carrying neither filename nor id.
					if (playlist != null) {
						playlistId = playlist.id;
						// Each resource id defaults to 0 when absent, and getStringArray(0) throws
						// Resources.NotFoundException, which nothing here catches.
						final int filesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
						// A null filename passes this test, because "".equals(null) is false;
						// savePlaylist then rejects it with ERROR_SAVING.
						boolean saveAfterExpanding =
							"".equals(filename) == false && intent.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						// Expand...
						Playlist expanded = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						else {
							if (playlist != null) {
								Resources resources = getResources();
								if (resources != null) {
									// The expander starts from the loaded playlist's id and title
									// and copies its shuffle mode, repeat mode, current index and
									// position, so playback state carries over to the expanded
									// playlist.
									playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
									if (playlistExpander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										Playlist.PlaylistExpander expander = playlistExpander;
										expander.shuffleMode = playlist.shuffleMode;
										expander.repeatMode = playlist.repeatMode;
										expander.currentIndex = playlist.getCurrentIndex();
										expander.currentPosition = playlist.currentPosition;
										expanded = expander.addTracks(files,
												titles,
												descriptions,
												trackTypes)
												.build();
									}
								}
							}
						}
						// The expander can be cancelled from the main thread during addTracks or
						// build. Checking that before the null test makes a cancelled run report
						// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else if (expanded == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(expanded, filename);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else {
					if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
						// A null current playlist or an empty filename ends in ERROR_SAVING inside
						// savePlaylist.
						savePlaylist(currentPlaylist, filename);
					}
					else {
						if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.action.CANCEL".equals(action)) {
							// Cancelling is handled in onStartCommand.
						}
					}
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					// The store is stopped by setting its state field, the expander through
					// cancel(). The worker thread checks both after its call returns.
					playlistStore.state = com.alvilio.canto.som.de.passaros.Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to super, so it is also queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A store used for saving is left alone; only a load store that is pending or running is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file loads with no cancellation or error and is recent
	 * enough. now is taken before loading. Example: with a max age of 86,400,000 ms, a timestamp
	 * 90,000,000 ms older than now gives STALE and null. A timestamp in the future gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retVal = null;
		
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// The status stays LOADING here; the caller recognises cancellation by asking the
				// store again.
				if (playlistStore.isCancelled() || playlistStore.hasError()) {
					// Cancelled or failed
				}
				else {
					long age = now - playlistStore.timestamp;
					if (maxAgeMillis <= 0 || ((age >= 0) && age <= maxAgeMillis)) {
						retVal = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}	
				}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Replaces the store field, so CANCEL and onDestroy see this save. Success sends
	 * PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() blocks until the value is written, so a readStatus call made afterwards sees the
	 * new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the field, so setStatus must run first to describe the
	 * failure. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
