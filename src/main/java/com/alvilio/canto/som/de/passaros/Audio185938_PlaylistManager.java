package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * 
 *
 */
public class Audio185938_PlaylistManager extends IntentService {
       
	/** The current Playlist object that represents the currently loaded playlist */
	private static Playlist currentPlaylist = null;
	
	/** Returns the current playlist. */
	static Playlist getLoadedPlaylist() { return Audio185938_PlaylistManager.currentPlaylist; }
	/** Sets the current playlist. */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio185938_PlaylistManager.currentPlaylist = playlist;
	}	
	
	/** The current status of the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;			  					
		
	/** Reference for loading and saving playlists */
	private volatile Playlist.PlaylistStore playlistStore;								
	/** Reference for expanding playlists */
	private volatile Playlist.PlaylistExpander playlistExpander;							
	
	/** If true, the PlaylistManager has received a cancel request (via the onStartCommand method) */
	private volatile boolean cancelled = false;
	
	
	/** Get the PlaylistManager status. */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is read from shared preferences rather than from the instance field, so callers
		// outside the running service see the last status written by setStatus.
		SharedPreferences sp = c.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String statusItem = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name; setStatus only ever writes s.name().
				status = PlaylistStatus.valueOf(statusItem);
			}
		}
		return status;
	}	

	/** Returns true if we're expanding the playlist. */
	static boolean isExpanding(ContextWrapper c) { return (readStatus(c) == PlaylistStatus.EXPANDING); }
	/** Returns true if we're loading or expanding the playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper c) { 
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}	
	/** Returns true if we're saving or expanding the playlist. */
	static boolean isSavingOrExpanding(ContextWrapper c) { 
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}	


    /**
     * Constructor
     */
	public Audio185938_PlaylistManager() {
		super("Audio185938_PlaylistManager");
	}

	/**
	 * onCreate
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy() {
		// A running save is never cancelled on destroy, so a written file is not cut off; a load
		// or expansion still in progress is.
		if (status == PlaylistStatus.SAVING) {
			// do not cancel save operation
		}
		else if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) { 
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}	
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save requests. This method
	 * may block for a while.
	 * 
	 *	@param intent The Intent.
	 *	
	 */	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 86400000 ms = 24 * 60 * 60 * 1000. A value
				// of 0 passed by the caller turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation may arrive through onStartCommand on another thread while
					// loadPlaylist runs, so the flags are checked again after it returns. A
					// cancelled load reports an error, not PLAYLIST_NOT_LOADED.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent bIntent = new Intent();
								bIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_LOADED");       
								bIntent.addCategory(Intent.CATEGORY_DEFAULT); 
								// The shared playlist is replaced only after a successful,
								// uncancelled load.
								Audio185938_PlaylistManager.setLoadedPlaylist(p);
								bIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bIntent);
							}
						}
						else {
							Intent bIntent = new Intent();
							bIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");      
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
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
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Expansion works on the playlist already set by a prior load or expansion; with
				// none, it fails with ERROR_EXPANDING and no id.
				p = currentPlaylist;
				if (p != null) {
					// The id is kept before p is replaced or set to null, so error broadcasts
					// below can still name the playlist.
					final String playlistId = p.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving after expansion. A null filename does not,
					// but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) 
						? false 
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
						return;
					} else if (p != null) {			
						Resources r = this.getResources();
						String[] files = null, 
								 titles = null, 
								 descriptions = null, 
								 trackTypes = null;
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander == null) {
								p = null;
							} else {
								// Resource ids default to 0 when the extra is missing;
								// getStringArray then throws Resources.NotFoundException, which is
								// not caught here.
								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypes = r.getStringArray(trackTypesResId);
								// Sort and shuffle settings are copied so the expanded playlist
								// keeps the ordering of the one it replaces.
								playlistExpander.creator = p.creator;
								playlistExpander.info = p.info;
								playlistExpander.annotation = p.annotation;
								playlistExpander.image = p.image;
								p = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						} else {
							p = null;
						}
					}
					
					// Cancellation is checked before p, since a cancelled expander may still have
					// returned a playlist; that playlist is then discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent bIntent = new Intent();
							bIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
							bIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							Audio185938_PlaylistManager.setLoadedPlaylist(p);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(bIntent);
						}
						// Saving runs on the same worker thread after the EXPANDED broadcast, so
						// status goes on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// the onStartCommand method responds to cancel requests
			}
		}
	}	
	
	/**
	 * Handles cancel requests at once, while a request may still be
	 * running in onHandleIntent.
	 * 
	 *	@param intent The Intent.
	 *	
	 */	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a
		// queued request is still being handled. Only the volatile fields make the change visible
		// to the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			} 
		}
		// Every intent, cancel included, is still queued for onHandleIntent, where ACTION_CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
    
	/**
	 * Loads a playlist from a file.
	 * 
	 *	@param filename The name of the playlist file.
	 *	@param maxAgeMillisecs The maximum accepted file age in milliseconds, or 0 for no limit.
	 *
	 *	@return The loaded playlist, or null.
	 *	
	 */	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before reading, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasError()) {
					; // loading was cancelled or stopped
				}
				else {
					// Example: timestamp 1000 and now 90001000 give an age of 90000000 ms, more
					// than the one-day default, so the file is STALE. A negative age, meaning a
					// timestamp in the future, also counts as stale.
					long fileAge = now - playlistStore.timestamp; 
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught first because it is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 *	@param playlist The playlist object.
	 *	@param filename The name of the playlist file.
	 *	
	 */	
	private void savePlaylist(Playlist playlist, String filename) {
		// On any failure path below, control falls through to the ERROR_SAVING status and
		// broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename))
		{ 
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			else {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bIntent = new Intent();
					bIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_SAVED"); 				
					bIntent.addCategory(Intent.CATEGORY_DEFAULT); 
					bIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the status of the PlaylistManager.
	 * 
	 *	@param s The new status.
	 *
	 */	
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit writes synchronously on this worker thread, so getStatus in other components sees
		// the new value as soon as this returns.
		SharedPreferences sp = getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEditor = sp.edit();
			if (spEditor != null) {
				spEditor.putString("STATUS", s.name());
				spEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message.
	 *
	 *	@param filename The name of the playlist file.
	 *	@param playlistId The id of the playlist.
	 * 
	 */	
	private void broadcastError(String filename, String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.ERROR");       
		bIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		// The broadcast carries whatever status was set last, so callers must set the error status
		// before calling this.
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(bIntent);
	}
	
	/** The action to load a playlist from a file. */
	public static final String ACTION_LOAD = "com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.action.LOAD";
	/** The action to expand a playlist. */
	public static final String ACTION_EXPAND = "com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.action.EXPAND";
	/** The action to save a playlist to a file. */
	public static final String ACTION_SAVE = "com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.action.SAVE";
	/** The action to cancel loading or expanding a playlist. */
	public static final String ACTION_CANCEL = "com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.action.CANCEL";	
	
	/** A String with the name of the playlist file. */
	public static final String EXTRA_FILENAME = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME";
	/* Optional. A long with the maximum acceptable age of the Playlist file in milliseconds. [Default = one day] */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	/** Required. An Integer with the resource id of the array of each playlist track's filename.  */
	public static final String EXTRA_FILES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID";
	/** Required. An Integer with the resource id of the array of each playlist track's title. */
	public static final String EXTRA_TITLES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
	/** An Integer with the resource id of the array of each playlist track's description. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** An Integer with the resource id of the array of each of the playlist's track type. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Optional. A boolean value. If true, willl automatically save any expanded playlist to file. [Default = false] */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	/** Optional. A String with the id of the playlist processed by the PlaylistManager. */
	public static final String EXTRA_PLAYLIST_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Optional. A String with the PlaylistManager status.  */
	public static final String EXTRA_STATUS = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS";
	
}
