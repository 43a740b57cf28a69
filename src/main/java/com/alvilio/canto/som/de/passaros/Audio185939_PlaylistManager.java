/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist from a file, expanding the current playlist with tracks from resource string
 * arrays, and saving it back to a file. Each outcome is announced by a broadcast. The progress
 * status is kept both in a volatile field and in private shared preferences through updateStatus,
 * so the static helpers can query it from any ContextWrapper. The playlist itself lives in a
 * static field: a successful load or expand replaces it, and expand and save both read it, so one
 * of those or setCurrentPlaylist must run first. Cancel intents are caught in onStartCommand on
 * the main thread, where they set the cancelled flag and mark the store and expander the worker is
 * using.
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
 * An {@link android.app.IntentService IntentService} subclass for handling asynchronous playlist tasks (load, expand, save) in a background thread.
 * The current status is also written to the shared preferences so that other components can read it.
 */
public class Audio185939_PlaylistManager extends IntentService {

	///// FIELDS

	private static final String PREFS_NAME = "com.alvilio.canto.som.de.passaros.Audio185939.PlaylistManager";
	/**
	 * The single preferences key: updateStatus writes the status enum name here and readStatus
	 * parses it back.
	 */
	private static final String STATUS_KEY = "STATUS";

	// ACTIONS A SERVICE CAN TAKE
	private static final String BROADCAST_ACTION_PREFIX = "com.alvilio.canto.som.de.passaros.Audio185939.PlaylistManager";
	/**
	 * These actions are dispatched in onHandleIntent; CANCEL is acted on earlier, in
	 * onStartCommand, so it does not wait behind queued work.
	 */
	private static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + ".action.CANCEL";

	// EXTRAS THIS SERVICE KNOWS HOW TO USE
	private static final String EXTRA_PREFIX = "com.alvilio.canto.som.de.passaros.PlaylistManager";
	/**
	 * Extras use a prefix without the Audio185939 segment that the actions carry, so senders must
	 * use these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	// BROADCAST INTENT-ACTIONS THE SERVICE SENDS (via sendBroadcast())
	private static final String USER_BROADCAST_PREFIX = BROADCAST_ACTION_PREFIX + ".broadcast";
	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT, and receivers match on these exact
	 * action strings.
	 */
	private static final String ACTION_PLAYLIST_LOADED = USER_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = USER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = USER_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = USER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = USER_BROADCAST_PREFIX + ".ERROR";

	// STATES
	private static final PlaylistStatus BASE_STATE = PlaylistStatus.UNKNOWN;
	// I/O
	private static final PlaylistStatus STATE_SAVING = PlaylistStatus.SAVING;
	private static final PlaylistStatus STATE_SAVED = PlaylistStatus.SAVED;
	private static final PlaylistStatus STATE_ERROR_SAVING = PlaylistStatus.ERROR_SAVING;
	private static final PlaylistStatus STATE_LOADING = PlaylistStatus.LOADING;
	/**
	 * A successful load is recorded as FRESH, not as a separate loaded value.
	 */
	private static final PlaylistStatus STATE_LOADED = PlaylistStatus.FRESH;
	private static final PlaylistStatus STATE_NOT_FOUND = PlaylistStatus.NOT_FOUND;
	private static final PlaylistStatus STATE_STALE = PlaylistStatus.STALE;
	private static final PlaylistStatus STATE_ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
	// I/O CANCELLATION
	private static final PlaylistStatus STATE_LOADING_CANCELLED = PlaylistStatus.CANCELLED_LOADING;
	// CPU/MEMORY (INSTANTIATION)
	private static final PlaylistStatus STATE_EXPANDING = PlaylistStatus.EXPANDING;
	private static final PlaylistStatus STATE_EXPANDED = PlaylistStatus.EXPANDED;
	private static final PlaylistStatus STATE_ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
	// CPU/MEMORY CANCELLATION
	private static final PlaylistStatus STATE_EXPANDING_CANCELLED = PlaylistStatus.CANCELLED_EXPANDING;

	// CONTENT
	private volatile Playlist.PlaylistStore storage;
	/**
	 * Each load and save replaces storage and each expand replaces expander; holding them in
	 * fields lets onStartCommand and onDestroy cancel the work in progress from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// SUMMARY-STATE
	private volatile PlaylistStatus status = BASE_STATE;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled; // set from onStartCommand when a CANCEL action arrives

	// The most recently loaded or expanded playlist, or null
	private static Playlist currentPlaylist;

	/******************
	 **** METHODS *****
	 ******************/

	// Constructor

	public Audio185939_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio185939_PlaylistManager");
	}

	// Helpers for async access

	/**
	 * Gets the most recently loaded or expanded playlist. May be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the stored name
	 * back into the enum, which matches because updateStatus writes name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper accessContext) {
		PlaylistStatus status = BASE_STATE;
		final SharedPreferences ps = accessContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (ps != null) {
			if (ps.contains(STATUS_KEY)) {
				String name = ps.getString(STATUS_KEY, BASE_STATE.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as busy for isLoading, isExpanding and isSaving alike, so while expanding
	 * all three return true.
	 */
	static boolean isLoading(final ContextWrapper accessContext) {
		PlaylistStatus status = readStatus(accessContext);
		return status == STATE_LOADING || status == STATE_EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper accessContext) {
		PlaylistStatus status = readStatus(accessContext);
		return status == STATE_EXPANDING;
	}

	static boolean isSaving(final ContextWrapper accessContext) {
		PlaylistStatus status = readStatus(accessContext);
		return status == STATE_SAVING || status == STATE_EXPANDING;
	}

	// Service lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents arrive here one at a time on the worker thread, so a load, an expand and a save
		// from this service never run at once.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is published before the filename is checked, so readers see the service
				// busy at once.
				updateStatus(STATE_LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename ends the load with ERROR_LOADING; a null filename is
				// left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					updateStatus(STATE_ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxage);
					// Cancellation can be set on the main thread while loadPlaylist runs, so it is
					// checked only after the load returns; the expander tested here is whatever an
					// earlier expand left in the field.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(STATE_LOADING_CANCELLED);
						this.broadcastError(filename, null);
					} else if (p != null) {
						// Only announce that it is loaded; receivers read it through getCurrentPlaylist().
						Intent brdcstintnt = null;
						if (p != null) {
							brdcstintnt = new Intent();
							brdcstintnt.setAction(ACTION_PLAYLIST_LOADED);
							brdcstintnt.addCategory(Intent.CATEGORY_DEFAULT);
							// Set current playlist
							currentPlaylist = p;
							// Add extra, filename
							brdcstintnt.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(brdcstintnt);
						}
					} else {
						// No playlist and no cancel: the status extra tells why, as left by
						// loadPlaylist, for example STALE for a file saved two days ago under the
						// one-day default, NOT_FOUND, ERROR_LOADING, or still LOADING when the
						// store reported an error without throwing.
						Intent brdcstintnt = null;
						brdcstintnt = new Intent();
						brdcstintnt.setAction(ACTION_PLAYLIST_NOT_LOADED);
						brdcstintnt.addCategory(Intent.CATEGORY_DEFAULT);
						// Add extra, filename and status
						brdcstintnt.putExtra(EXTRA_STATUS, status.name());
						brdcstintnt.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(brdcstintnt);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current one's metadata plus tracks read from four
				// resource string arrays.
				updateStatus(STATE_EXPANDING);
				final Playlist current = currentPlaylist;
				Playlist p = null;
				if (current != null) {
					final String playlistId = current.id;
					// Each array id falls back to 0 when its extra is missing; all four must name
					// real array resources for getStringArray to succeed.
					final int urlsarrayid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int namesarrayid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsarrayid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesarrayid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty; a
					// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean save_too = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before building starts ends the job here, reporting
					// the current playlist id.
					if (cancelled) {
						updateStatus(STATE_EXPANDING_CANCELLED);
						this.broadcastError(null, current.id);
						return;
					} else if (current != null) {
						// Arrays
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so a cancel from onStartCommand
							// or onDestroy can reach it mid-build.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] allurls = res.getStringArray(urlsarrayid);
								String[] allTitles = res.getStringArray(namesarrayid);
								String[] allDescriptions = res.getStringArray(descriptionsarrayid);
								String[] allTrackTypes = res.getStringArray(tracktypesarrayid);
								// Copy the settings of the current playlist
								expander.creator = current.creator;
								expander.info = current.info;
								expander.annotation = current.annotation;
								expander.image = current.image;
								// Expand
								p = expander.addTracks(allurls, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}
					// Cancellation wins even if build produced a playlist; that playlist is
					// discarded and not made current.
					if (expander != null && expander.isCancelled()) {
						updateStatus(STATE_EXPANDING_CANCELLED);
						this.broadcastError(null, playlistId);
					} else if (p != null) {
						// With save_too the same intent continues into savePlaylist, so the status
						// moves on to SAVING and then SAVED or ERROR_SAVING, with a second
						// broadcast.
						updateStatus(STATE_EXPANDED);
						Intent brdcstintnt = null;
						if (p != null) {
							brdcstintnt = new Intent();
							brdcstintnt.setAction(ACTION_PLAYLIST_EXPANDED);
							brdcstintnt.addCategory(Intent.CATEGORY_DEFAULT);
							// Set current playlist
							currentPlaylist = p;
							// Add extra, playlist id
							brdcstintnt.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(brdcstintnt);
						}
						if (save_too) {
							savePlaylist(p, filename);
						}
					} else {
						// Expansion yielded nothing, for example when getResources returned null.
						updateStatus(STATE_ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// currentPlaylist is null, so the error carries neither a filename nor an id.
					updateStatus(STATE_ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist or an empty filename ends in
				// ERROR_SAVING inside savePlaylist.
				updateStatus(STATE_SAVING);
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job the
		// worker is still running; the CANCEL intent is still passed to super and does nothing in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != STATE_SAVING) { // a running save is left to finish
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike storage above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Private helper methods

	private Playlist loadPlaylist(final String filename, long maxage) {
		Playlist p = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				// The time is read before the file is loaded, so age is measured from the request.
				// With the default maxage of 86400000, a timestamp 25 hours old gives 90000000,
				// over the limit, so the result is STALE and null; a maxage of 0 or less skips the
				// check.
				long now = java.lang.System.currentTimeMillis();
				storage.load(this, filename);
				// If the store reports a cancel or an error without throwing, the result stays
				// null and the status is left as LOADING.
				if (!storage.isCancelled() && !storage.hasError()) {
					boolean freshenough = true;
					if (maxage > 0) {
						long savetime = storage.timestamp;
						long timesincesave = now - savetime;
						// a save time in the future also counts as stale
						if (timesincesave < 0 || timesincesave > maxage) {
							freshenough = false;
						}
					}
					if (!freshenough) {
						updateStatus(STATE_STALE);
						p = null;
					} else {
						p = storage.createPlaylist(this);
						updateStatus(STATE_LOADED);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND.
				updateStatus(STATE_NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(STATE_ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it falls straight through to
	 * the failure report.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			// Set again here because the expand path calls this without going through the SAVE
			// branch.
			updateStatus(STATE_SAVING);
			storage = new Playlist.PlaylistStore(p);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				updateStatus(STATE_SAVED);
				Intent brdcstintnt = null;
				brdcstintnt = new Intent();
				brdcstintnt.setAction(ACTION_PLAYLIST_SAVED);
				brdcstintnt.addCategory(Intent.CATEGORY_DEFAULT);
				brdcstintnt.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(brdcstintnt);
				// Returning skips the failure report below.
				return; // success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Failure to save is broadcast
		updateStatus(STATE_ERROR_SAVING);
		// The filename sent here may be null or empty.
		this.broadcastError(filename, null);
	}

	/**
	 * Sets the field first, then writes the name to preferences for readStatus.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		// Set status so others know
		status = newStatus;
		// Save to app preferences
		final SharedPreferences ps = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (ps != null) {
			final SharedPreferences.Editor ed = ps.edit();
			if (ed != null) {
				ed.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so a readStatus right after sees the new value;
				// this runs on the worker thread, where waiting for the disk does not hold up the
				// UI.
				ed.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// the status sent is the one set just before this call
		Intent brdcstintnt = null;
		brdcstintnt = new Intent();
		brdcstintnt.setAction(ACTION_ERROR);
		brdcstintnt.addCategory(Intent.CATEGORY_DEFAULT);
		// Add extra, filename and status
		brdcstintnt.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			brdcstintnt.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			brdcstintnt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(brdcstintnt);
	}

}
