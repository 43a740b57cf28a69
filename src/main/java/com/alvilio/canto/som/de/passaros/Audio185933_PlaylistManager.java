/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding the
 * loaded playlist from resource string arrays, and saving it, with each outcome reported by
 * broadcast. onHandleIntent dispatches on the intent action and records every step with setStatus,
 * which persists the status to shared preferences so the static helpers can read it from other
 * components. LOAD and EXPAND store their result in a static field that EXPAND and SAVE later
 * read, so those two need an earlier LOAD or setLoadedPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the in-flight store or expander while
 * onHandleIntent may still be running.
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

public class Audio185933_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent in onStartCommand and read on the worker thread; nothing here
	 * resets it to false for this instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy can cancel the most
	 * recent store operation.
	 */
	private volatile Playlist.PlaylistStore file = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * In-memory copy of the last status; broadcasts read it, while the static helpers read the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio185933_PlaylistManager() {
		super("Audio185933_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() { return currentPlaylist; }

	/**
	 * Returns null unless the store loaded without cancel or error and passed the age check;
	 * max_age of zero or less skips that check.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist loaded = null;
		file = new Playlist.PlaylistStore();
		if(file != null) {
			try {
				// Captured before the load, so a slow load does not count toward the file's age.
				long now = System.currentTimeMillis();
				file.load(this, filename);
				// A cancelled or errored store returns null and leaves the status at LOADING, as
				// set by the caller.
				if(!file.isCancelled() && !file.hasError()) {
					long age = (now - file.timestamp);
					// With the default max_age of 86,400,000 ms, a file saved 25 hours earlier has
					// age 90,000,000, which exceeds the limit, so it is STALE; a timestamp in the
					// future gives a negative age and is also treated as stale.
					if(max_age > 0 && (age < 0 || age > max_age)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = file.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static void setLoadedPlaylist(Playlist pl) { currentPlaylist = pl; }

	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename and returns early; a null
	 * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			file = new Playlist.PlaylistStore(pl);
			if(file != null) {
				try {
					file.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes with commit, which is synchronous, so readStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("STATUS", s.name());
				ed.commit();
			}
		}
	}

	/**
	 * Copies the current status into the broadcast, so callers call setStatus first.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlist_id != null) {
			broadcast.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}

	/**
	 * A running store is marked cancelled only when the status is not SAVING, so an in-progress
	 * save is left to finish.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(file != null && (file.isPending() || file.isRunning())) {
				file.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// The default age limit is 1000*60*60*24 = 86,400,000 ms, which is one day.
				long maxage = intent.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if(filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxage);
					// Any cancellation reported after the load becomes CANCELLED_LOADING. A null
					// result without cancellation is reported as PLAYLIST_NOT_LOADED, carrying
					// whatever status loadPlaylist left.
					if(!cancelled && (file == null || !file.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(loaded != null) {
							if(loaded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast goes out, so
								// receivers can call getLoadedPlaylist right away.
								setLoadedPlaylist(loaded);
								broadcast.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS",status.name());
							broadcast.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getLoadedPlaylist();
				if(pl != null) {
					// Captured up front so that error broadcasts carry the id of the original
					// playlist.
					String playlistId = pl.id;
					int files_res_id = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
					int desc_res_id = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty-string test, so save_after can be true,
					// and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean save_after = !"".equals(filename) && intent.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if(!cancelled) {
						if(pl != null) {
							Resources res = getResources();
							if(res != null) {
								// Kept in the field so that a CANCEL arriving during addTracks or
								// build can reach it.
								expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if(expander != null) {
									String files[] = res.getStringArray(files_res_id);
									String titles[] = res.getStringArray(titles_res_id);
									String descriptions[] = res.getStringArray(desc_res_id);
									String track_types[] = res.getStringArray(track_types_res_id);
									// Copies metadata from the loaded playlist so that the
									// expanded playlist keeps it.
									expander.creator = pl.creator;
									expander.info = pl.info;
									expander.annotation = pl.annotation;
									expander.image = pl.image;
									expanded = expander.addTracks(files, titles, descriptions, track_types).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					// Not reached after the cancelled branch above, which has already reported
					// its status.
					if(expander == null || !expander.isCancelled()) {
						if(expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist before the broadcast, so later
								// EXPAND or SAVE intents work on the expanded version.
								setLoadedPlaylist(expanded);
								broadcast.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								sendBroadcast(broadcast);
							}
							if(save_after) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static playlist; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME"));
			} else if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so it can flag
		// work that onHandleIntent is doing now. The CANCEL intent is still passed to super and
		// later reaches the empty branch in onHandleIntent.
		if(intent != null && "com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(file != null) {
				file.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
