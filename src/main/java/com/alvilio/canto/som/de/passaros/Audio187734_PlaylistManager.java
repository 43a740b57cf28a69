package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, expand and save the playlist on a separate thread.
 */
public class Audio187734_PlaylistManager extends IntentService {
	// Number of milliseconds in a day.
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	
	// The SharedPreferences file the statuses are posted to.
	private static final String PREFS_NAME = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager";
	
	// The key of the status inside the SharedPreferences.
	private static final String STATUS_KEY = "STATUS";
	
	// An action for the intent to tell the service to load the playlist (from the data source).
	// Needs an additional EXTRA_FILENAME as to where the playlist resides.
	public static final String ACTION_LOAD = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.action.LOAD";

	// An action for the intent to tell the service to expand the in-memory playlist.
    public static final String ACTION_EXPAND = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.action.EXPAND";

	// An action for the intent to tell the service to save the current in-memory playlist.
    // Needs an additional EXTRA_FILENAME as to where the playlist should be saved.
    public static final String ACTION_SAVE = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.action.SAVE";
	
    // An action for the intent to tell the service to cancel the running action.
    public static final String ACTION_CANCEL = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.action.CANCEL";
	
	// The filename of where the playlist is currently loaded from / saved to.
    public static final String EXTRA_FILENAME = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME";

	// The playlist's ID.
	public static final String EXTRA_PLAYLIST_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
	
	// Used to tell Expander where to look for data.
	public static final String EXTRA_FILES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID";
	
	// Used to tell Expander where to look for data.
	public static final String EXTRA_TITLES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
	
	// Used to tell Expander where to look for data.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Used to tell Expander where to look for data.
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Used to indicate the maximum age in milliseconds for the playlist data.
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Used to tell ACTION_EXPAND to save the playlist after expanding.
	// Saves to EXTRA_FILENAME.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Used to indicate the status of an ERROR or PLAYLIST_NOT_LOADED broadcast.
	public static final String EXTRA_STATUS = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS";

	// A broadcast to indicate that the service has expanded the stored playlist.
	// It will also set its in-memory variable of the current playlist.
	// The current in-memory playlist is of a class type Playlist.
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// A broadcast to indicate that the service has loaded the stored playlist.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // A broadcast to indicate that the service failed to load the stored playlist.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // A broadcast to indicate that the playlist has been saved.
    public static final String BROADCAST_PLAYLIST_SAVED = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // A broadcast to indicate an error while manipulating the playlist.
    public static final String BROADCAST_ERROR = "com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.ERROR";
    
	/* *****************************************************************************
	 * Start of static-scope methods and properties.
	 * *****************************************************************************/
    
	// There exists only 1 instance of the in-memory playlist object.
	private static Playlist currentPlaylist;
	
	// This method should be able to read the status from a context-type object without
	// needing a reference to the ACTUAL object.
	// The caller should call this for a one-shot read operation.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Starts as UNKNOWN so a missing prefs file or missing key reads as UNKNOWN rather than
		// failing.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs && prefs.contains(Audio187734_PlaylistManager.STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// so stored values must come from name(), as setStatus writes them.
			s = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	// Indicates if the current operation is expanding the playlist.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	// This method should be able to read the status from a context-type object without
	// needing a reference to the ACTUAL object.
	// The caller should call this for a one-shot read operation.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
		// in a save.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	// This method should be able to read the status from a context-type object without
	// needing a reference to the ACTUAL object.
	// The caller should call this for a one-shot read operation.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static void setLoadedPlaylist(Playlist currentPlaylist) {
		// The playlist is static, so it outlives any one service instance and is shared by every
		// caller in the process.
		Audio187734_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	/* *****************************************************************************
	 * Start of normal methods and properties.
	 * *****************************************************************************/
	
    // File loader. Loads and saves a playlist.
    private volatile Playlist.PlaylistStore loader;
    
    // Expands the playlist resources.
	private volatile Playlist.PlaylistExpander expander;
	
    // Indicates if a cancel request has been made.
    private volatile boolean cancelRequested;
    
    // Status of the service.
	// Set this at the beginning and end of all long operations.
    // For example, while "saving" is in progress, the loader is not cancelled on destroy.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Default constructor.
	// Does nothing. Everything is done in onHandleIntent().
	public Audio187734_PlaylistManager() {
		super("Audio187734_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	// What happens if this service is destroyed.
	@Override
	public void onDestroy() {
		// If we're not saving and the loader is still busy, cancel it.
		if(status != PlaylistStatus.SAVING &&
				null != loader && (loader.isRunning() || loader.isPending())) {
			// Cancellation of the store is signalled by writing its state field directly; a SAVING
			// store is left alone so the file is not cut off mid-write.
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if(null != expander && (expander.isRunning() || expander.isPending())) {
			// The expander is cancelled whatever the status, because an unfinished expand leaves
			// nothing useful behind.
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * When an asynchronous action is requested to the service.
	 * Options:
	 * 1. EXTRA_FILENAME -- The filename to load or save.
	 * 2. EXTRA_MAX_AGE_MILLISECS -- Used by ACTION_LOAD to reject playlist data older than this.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(null == intent) {
			// Don't do anything if the intent is null.
			return;
		} else {
			if( ACTION_LOAD.equals(intent.getAction()) ) {
				// Status is set before the filename check so that readers see LOADING, then
				// ERROR_LOADING, never a stale earlier state.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, data older than one day, 86400000 ms, is rejected; a value
				// of zero or less disables the age check in loadPlaylist.
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(null == filename || "".equals(filename)) {
					// Paths should always have something.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Cancellation wins over any result, so a playlist loaded just before a cancel
					// is dropped and not made current.
					if(cancelRequested || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(null != playlist) {
	        				// Pass data.
							if(null != playlist) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set the static playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								
	        					sendBroadcast(i);
							}
        				} else {
        					// No results.
        					Intent i = new Intent();
        					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        				i.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Carries whatever loadPlaylist last set, such as STALE, NOT_FOUND or
	        				// ERROR_LOADING, so receivers can tell why nothing loaded.
	        				i.putExtra(EXTRA_STATUS, this.status.name());
	        				i.putExtra(EXTRA_FILENAME, filename);
	        				
        					sendBroadcast(i);
        				}
					}
				}
			} else if(ACTION_EXPAND.equals(intent.getAction())) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The current playlist is assumed to have already been loaded.
				// If not, the current playlist will be null.
				Playlist inMemoryPlaylist = Audio187734_PlaylistManager.getLoadedPlaylist();
				if(null == inMemoryPlaylist) {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The playlist's ID.
				String playlistId = inMemoryPlaylist.id;
				// A missing resource id stays 0, and getStringArray(0) throws
				// Resources.NotFoundException, so ACTION_EXPAND needs all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save to filename after expanding only if the filename is not empty
				// and the Intent tells us to do so.
				boolean saveAfterExpanding =
						! "".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				// Only a cancel that arrived before expanding began is caught here; one during
				// expand is caught by expander.isCancelled() below.
				if(cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Call an error.
					broadcastError(null, inMemoryPlaylist.id);
					return;
				} else {
					if(null != inMemoryPlaylist) {
						Resources res = getResources();
						if(null != res) {
							// Copy the data from the inMemoryPlaylist to the expander.
							expander = new Playlist.PlaylistExpander(inMemoryPlaylist.id,
									inMemoryPlaylist.title);
							if(null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The metadata is copied so the expanded playlist keeps the
								// version and timestamps of the one it came from.
								expander.creator = inMemoryPlaylist.creator;
								expander.info = inMemoryPlaylist.info;
								expander.annotation = inMemoryPlaylist.annotation;
								expander.image = inMemoryPlaylist.image;
								
								expandedPlaylist = ( expander.addTracks(files, titles, descriptions, trackTypes) ).build();
							}
						}
					}
				}

				// A cancel during expand discards expandedPlaylist, and the current playlist stays
				// the unexpanded one.
				if(null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Call an error.
					broadcastError(null, playlistId);
				} else {
					if(null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(null != expandedPlaylist) {
    						Intent i = new Intent();
    						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				i.addCategory(Intent.CATEGORY_DEFAULT);
	        				
	        				// Set the static playlist.
	        				currentPlaylist = expandedPlaylist;
	        				i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        					
    						sendBroadcast(i);
    					}
	
						if(saveAfterExpanding) {
						    // The save runs after the EXPANDED broadcast, so receivers learn of
						    // the expand first and of the save by a separate SAVED or ERROR
						    // broadcast.
						    savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// ERROR. Cannot do this operation unless there is some data.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Call an error.
						broadcastError(null, playlistId);
					}
				}
			} else if( ACTION_SAVE.equals(intent.getAction()) ) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Assume the in-memory playlist is the one to save.
				savePlaylist(Audio187734_PlaylistManager.currentPlaylist, filename);
			} else if( ACTION_CANCEL.equals(intent.getAction()) ) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Tell the service that canceling the operation has been requested.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent works on the worker thread,
		// so the cancel flags reach a running job through the volatile fields at once instead of
		// waiting in the queue.
		if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelRequested = true;
			
			// If we're currently loading or saving, cancel it.
			if(null != loader) {
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			
			// If we're currently expanding, cancel it.
			if(null != expander) {
				expander.cancel();
			}
			
			// The queued CANCEL intent still reaches onHandleIntent, where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/* *****************************************************************************
	 * Other private methods that all require a reference to "this". They are all internal.
	 * *****************************************************************************/
	
	/**
	 * Sets the internal status and stores it to permanent storage.
	 */
	private void setStatus(PlaylistStatus status) {
		PlaylistStatus nextStatus = status;
		// The field is updated first so a broadcastError sent right after reports this status.
		this.status = nextStatus;
		
		// Store the status so it can be read without a reference to this service.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor e = prefs.edit();
			if(null != e) {
				e.putString(STATUS_KEY, nextStatus.name());
				// commit() writes synchronously, so a readStatus from another component right
				// after this call sees the new value.
				e.commit();
			}
		}
	}
	
	/**
	 * Specific sub-routine to load a playlist from disk.
	 * Internal use reference only.
	 * @return The loaded playlist, or null if it could not be loaded or is too old.
	 * @param filename The filename where the playlist resides.
	 * @param maxAgeMillisecs The maximum number of milliseconds the playlist data can exist on disk first.
	 * If the number of milliseconds on disk exceeds this number, the data is marked stale and not returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistStore();
		if(null != loader) {
			try {
				// The time is taken before the load, so a slow load does not make the data seem
				// older than it is.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Not cancelled and not failed. Check if the data is too old.
				if(! (loader.isCancelled() || loader.hasError() ) ) {
					long before = loader.timestamp;
					long age = now - before;
					
					// A negative age means the saved time is in the future, for example after a
					// clock change, and is treated as stale like over-age data. Example: saved
					// 90000000 ms ago with the default 86400000 ms limit gives STALE.
					if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						// The data are too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The data is still fresh. Return the currently loaded values.
						p = loader.createPlaylist(this);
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
		return p;
	}

	/**
	 * Stores the playlist to disk.
	 * @param p The playlist to store to disk.
	 * @param filename The filename to store where the playlist is to be held.
	 */
	private void savePlaylist(Playlist p, final String filename) {
		if(null != p && null != filename && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Set the playlist.
			loader = new Playlist.PlaylistStore(p);
			if(null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				
				// Set status, pass data.
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				
				// Returning here keeps the ERROR_SAVING status and broadcast below only for null
				// input, an empty name or an IOException.
				return; // Success. Do not continue on to error handling below.
			} catch (IOException e) {
				e.printStackTrace();
				// Fall through to ERROR_* states.
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Call an error.
		broadcastError(filename, null);
	}
	
	// Sends BROADCAST_ERROR with different extras depending on the method call.
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status set just before, which tells receivers which action
		// failed and how.
		i.putExtra(EXTRA_STATUS, this.status.name());
		
		if(null != filename) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
}
