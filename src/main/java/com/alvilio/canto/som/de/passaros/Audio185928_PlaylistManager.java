/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reports each
 * outcome by broadcast, and writes a status name to SharedPreferences so other components can
 * query progress through the static helpers. onHandleIntent dispatches on the action. LOAD reads a
 * file through PlaylistStore and checks its age, EXPAND builds a new playlist from loadedPlaylist
 * plus four string-array resources, and SAVE writes loadedPlaylist to a file. The static
 * loadedPlaylist is the shared hand-off: LOAD and EXPAND replace it, and EXPAND and SAVE read it,
 * so they need a prior LOAD or setLoadedPlaylist. CANCEL is handled in onStartCommand on the
 * calling thread.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185928_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * No shown code resets it, so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent load or save store, so that onDestroy and onStartCommand can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any single service instance for as long as the process lives.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio185928_PlaylistManager() {
		super("Audio185928_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load ends without cancellation or error and the data is
	 * fresh. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left
	 * unchanged if the store was cancelled or flagged an error without throwing. Example: maxAge
	 * 86,400,000 and a timestamp 25 hours old give an age of 90,000,000, so STALE is set and null
	 * returned. A maxAge of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistStore();
		if(loader != null) {
			try {
				// Captured before the load, so time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasError()) {
					// A stored playlist older than maxAge (or dated in the future) is stale
					long age = now - loader.timestamp;
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	/**
	 * Reads the name written by setStatus and returns UNKNOWN when the key is absent. valueOf
	 * throws if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE; the file name must match the one used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager", 0);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist list) {
		loadedPlaylist = list;
	}
	
	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null list, a null
	 * or empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if(list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(list);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bi = new Intent();
					bi.setAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bi);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager", 0);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value before
				// any broadcast that follows.
				edit.commit();
			}
		}
	}
	
	/**
	 * STATUS always comes from the current field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			bi.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			bi.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bi);
	}

	/**
	 * These helpers read the persisted value, not the field, so any component with a context can
	 * call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled; otherwise a pending or running one is.
		// A pending or running expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// The default is 24 * 3600 * 1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				if(filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// A cancel flag on the service, loader or expander gives CANCELLED_LOADING,
					// even if a playlist was returned.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(loaded != null) {
							if(loaded != null) {
								Intent bi = new Intent();
								bi.setAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bi.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so receivers calling getLoadedPlaylist
								// see the new playlist.
								loadedPlaylist = loaded;
								bi.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bi);
							}
						}
						else {
							Intent bi = new Intent();
							bi.setAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING
							// or still LOADING.
							bi.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
							bi.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bi);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basic = loadedPlaylist;
				
				if(basic != null) {
					String playlistId = basic.id;
					
					// Each id defaults to 0 and is passed as is to getStringArray.
					int filesId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
					
					boolean save = false;
					// Saving is read only when filename is not the empty string; a null filename
					// still reads the flag, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						save = intent.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					Playlist expanded = null;
					
					// Checked before any resource work, using the id of the current playlist.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basic.id);
						return;
					}
					else if(basic != null) {
						Resources res = getResources();
						if(res != null) {
							// Header fields are copied from basic; tracks come only from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(basic.id, basic.title);
							if(expander != null) {
								final String[] urls = res.getStringArray(filesId);
								
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] types = res.getStringArray(trackTypesId);
								expander.creator = basic.creator;
								expander.info = basic.info;
								expander.annotation = basic.annotation;
								expander.image = basic.image;
								expanded = expander.addTracks(urls, titles, descriptions, types).build();
							}
						}
					}
					// Success needs a built playlist and an expander that was not cancelled.
					boolean success = (expander == null || !expander.isCancelled()) && expanded != null;
					if(success) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expanded != null) {
							Intent bi = new Intent();
							bi.setAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							bi.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(bi);
						}
						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if(save) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						if(expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// Writes whatever loadedPlaylist holds at this moment.
				savePlaylist(loadedPlaylist, filename);
			}
			else if("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once rather
	 * than waiting behind queued work. The intent still goes to super, and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf with no id stops the service even with intents still queued, which
				// leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
