/*
 * Runs playlist loading, expansion and saving as queued intents on one background worker and
 * reports each outcome by broadcast. A load reads a stored playlist through
 * Playlist.PlaylistStore, drops it if it is older than a maximum age, and keeps it in the static
 * currentPlaylist. An expand builds a new playlist from that one plus four string-array resources
 * and can save it, and a save writes currentPlaylist to a file. Each step records a PlaylistStatus
 * in a field and in shared preferences, so other components can poll it through the static
 * readers. Cancel intents act at delivery by flagging the loader or expander that is running.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio187737_PlaylistManager extends IntentService {

	/**
	 * Name of the shared-preferences file holding the last status under the key STATUS; setStatus
	 * writes it and readStatus reads it.
	 */
	static final String PREFS_FILE							= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager";
	static final String ACTION_LOAD							= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND						= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE							= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL						= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.action.CANCEL";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED		= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED	= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED	= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED		= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR				= "com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys; FILENAME and STATUS are also put on outgoing broadcasts.
	 */
	static final String FILENAME							= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME";
	static final String STATUS								= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID							= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
	static final String MAX_AGE_MILLISECS					= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID						= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID						= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID					= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID					= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING				= "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives one service instance, since a later intent may be handled by
	 * a new instance; activities read it through getLoadedPlaylist.
	 */
	private static Playlist 					currentPlaylist;
	/**
	 * Copy of the last status written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus  			status			= PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel what the
	 * onHandleIntent worker thread is running.
	 */
	private volatile Playlist.PlaylistStore 	loader;
	private volatile Playlist.PlaylistExpander 	expander;
	/**
	 * Set by a cancel intent and kept for the rest of this instance, so any later load or expand
	 * it handles ends as cancelled.
	 */
	private volatile boolean 					cancelled;
	
	
	/**
	 * Returns a playlist only when the store finished without cancel or error and the data is
	 * fresh. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * the status as it was when the store reports cancel or error.
	 */
	private Playlist loadPlaylist(String filename, long data_aging_limit) {
		Playlist	retVal	= null;
		loader				= new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The clock is read before loading, so age runs from the stored timestamp to the
				// request time.
				long	now		= System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// loading was stopped, nothing to return
				} else {
					long	age	= now - loader.timestamp;
					// A limit of 0 or less turns aging off. With the default 86,400,000 ms, data
					// stamped 90,000,000 ms before now is STALE, and a timestamp in the future
					// (age < 0) is also STALE.
					if (data_aging_limit > 0 && (age < 0 || age > data_aging_limit)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal	= loader.createPlaylist(this);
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
		return retVal;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus	retVal	= PlaylistStatus.UNKNOWN;
		SharedPreferences	prefs	= context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String	temp	= prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			retVal			= PlaylistStatus.valueOf(temp);
		}
		return retVal;
	}

	/**
	 * These checks read the persisted status, so any component can use them without a reference to
	 * the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status	= readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status	= readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist that later expand and save intents act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist	= playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename; success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean	saved	= false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the store in loader makes it visible to onDestroy, which leaves it alone
			// while status is SAVING.
			loader	= new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved	= true;
					Intent qBroadcastIntent = new Intent();
					qBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				    qBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    qBroadcastIntent.putExtra(FILENAME, filename);
				    sendBroadcast(qBroadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * and before readStatus is next polled.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status				= status;
		SharedPreferences	prefs	= getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor	= prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first; a null filename or id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent qBroadcastIntent = new Intent();
		qBroadcastIntent.setAction(BROADCAST_ACTION_ERROR);
	    qBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    qBroadcastIntent.putExtra(STATUS, status.name());
	    if (filename != null) {
	    	qBroadcastIntent.putExtra(FILENAME, filename);
	    }
	    if (playlist_id != null) {
	    	qBroadcastIntent.putExtra(PLAYLIST_ID, playlist_id);
	    }
	    sendBroadcast(qBroadcastIntent);
	}
	
	public Audio187737_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio187737_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not flagged, so stopping the service does not mark a write as
		// cancelled; loads still running are.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread 
	 * with the intent that started the service. When this method returns, 
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports true during
				// the load.
				setStatus(PlaylistStatus.LOADING);
				String	filename	= intent.getStringExtra(FILENAME);
				// Default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
				long	data_aging_limit	= intent.getLongExtra(
						MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist	qPlaylist	= loadPlaylist(filename, 
							data_aging_limit);
					// A cancel by flag, loader or expander wins over the load result, which is
					// then dropped with CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (qPlaylist != null) {
							if (qPlaylist != null) {
								Intent qBroadcastIntent = new Intent();
								qBroadcastIntent.setAction(
										BROADCAST_ACTION_PLAYLIST_LOADED);
							    qBroadcastIntent.addCategory(
							    		Intent.CATEGORY_DEFAULT);
							    // The loaded playlist becomes the one that later expand and save
							    // intents act on.
							    currentPlaylist			= qPlaylist;
							    qBroadcastIntent.putExtra(FILENAME, filename);
							    sendBroadcast(qBroadcastIntent);
							}
						} else {
							// A null result means stale, missing, unreadable or stopped data;
							// STATUS tells receivers which, using the status loadPlaylist left.
							Intent qBroadcastIntent = new Intent();
							qBroadcastIntent.setAction(
									BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						    qBroadcastIntent.addCategory(
						    		Intent.CATEGORY_DEFAULT);
						    qBroadcastIntent.putExtra(STATUS, status.name());
						    qBroadcastIntent.putExtra(FILENAME, filename);
						    sendBroadcast(qBroadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already loaded or set; without one it ends in
				// ERROR_EXPANDING with no filename or id.
				Playlist		unexpanded	= currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Taken before expansion so error broadcasts name the source playlist.
					String 			original_id				= unexpanded.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id with no array, so all four extras must
					// be valid.
					int 			files_res_id 			= intent.getIntExtra(
							FILES_RES_ID, 0);
					int 			titles_res_id 			= intent.getIntExtra(
							TITLES_RES_ID, 0);
					int 			descriptions_res_id 	= intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					int 			track_types_res_id 		= intent.getIntExtra(
							TRACK_TYPES_RES_ID, 0);
					String 			qFilename				= intent.getStringExtra(
							FILENAME);
					// Only an empty filename turns saving off here; a null filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean			save_after_expanding	= !"".equals(
							qFilename) && intent.getBooleanExtra(
									SAVE_AFTER_EXPANDING, false);
					Playlist 	expanded	= null;
					// Checked once before building; a cancel during building is caught below
					// through expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else {
						if (unexpanded != null) {
							Resources	resources	= getResources();
							if (resources != null) {
								expander	= new Playlist.PlaylistExpander(
										unexpanded.id, unexpanded.title);
								if (expander != null) {
									String[] qFiles					= resources.
											getStringArray(files_res_id);
									String[] qTitles				= resources.
											getStringArray(titles_res_id);
									String[] qDescriptions			= resources.
											getStringArray(descriptions_res_id);
									String[] qTrackTypes			= resources.
											getStringArray(track_types_res_id);
									// Only metadata is copied from the source playlist; the
									// expander gets its tracks from the four arrays, not from the
									// source.
									expander.annotation	= unexpanded.annotation;
									expander.info		= unexpanded.info;
									expander.creator		= unexpanded.creator;
									expander.image			= unexpanded.image;
									expanded		= expander.addTracks(qFiles, 
											qTitles, qDescriptions, 
											qTrackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original_id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent qBroadcastIntent = new Intent();
						if (expanded != null) {
							qBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						    qBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The expanded playlist replaces the loaded one, so a later save
						    // intent writes the expanded version.
						    currentPlaylist			= expanded;
						    qBroadcastIntent.putExtra(PLAYLIST_ID, 
						    		expanded.id);
						    sendBroadcast(qBroadcastIntent);
						}
						// The save runs in the same worker call after the EXPANDED broadcast, and
						// its result arrives as a separate SAVED or error broadcast.
						if (save_after_expanding) {
							savePlaylist(expanded, qFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, original_id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);
				Playlist	qPlaylist	= currentPlaylist;
				String	filename	= intent.getStringExtra(FILENAME);
				savePlaylist(qPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent is delivered, ahead of queued intents, so a
		// cancel can reach the work the worker is doing now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled	= true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super, which queues it; onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
