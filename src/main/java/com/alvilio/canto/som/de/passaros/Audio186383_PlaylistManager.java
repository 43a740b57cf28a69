/*
 * Handles load, expand, save and cancel requests for a playlist on the IntentService worker thread
 * and reports each outcome as a broadcast carrying filename, playlist id or status extras. A
 * static current playlist is shared across calls: a successful load or expand replaces it, and
 * expand and save read it, so they need a prior load or a setCurrentPlaylist call. Every phase
 * goes through setStatus, which writes a volatile field and SharedPreferences, so readStatus and
 * the isLoading-style helpers can report progress without a reference to the service. Cancellation
 * arrives in onStartCommand on the main thread, and onHandleIntent checks for it after its work.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio186383_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is also acted on in onStartCommand, which
     * runs before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.action.EXPAND";
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; the error and not-loaded broadcasts also
     * carry STATUS_EXTRA holding the status enum name.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_ERROR_BROADCAST = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Used when the load intent has no MAX_AGE_MILLISECS_EXTRA: a file whose timestamp is
     * 90,000,000 ms old exceeds 86,400,000 ms and is reported STALE.
     */
    public static final long DEFAULT_FRESHNESS_THRESHOLD= DateUtils.DAY_IN_MILLIS;
    public static final String FILENAME_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The resource ID extras are read with a default of 0 when absent.
     */
    public static final String FILES_RES_ID_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_ID_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key holding the name of the last status, so the status can be read
     * without a running service.
     */
    public static final String PREFS_NAME = "com.alvilio.canto.som.de.passaros.Audio186383.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives the service instance; it is read and written from the worker
     * thread and from callers of the static accessors without synchronization.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Keeps the most recent store so a cancel or onDestroy can mark it cancelled while it runs.
	 */
	private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so after a cancel every later load or expand handled by this instance
	 * reports cancelled.
	 */
	private volatile boolean cancelled;

	public Audio186383_PlaylistManager() {
        // The name passed here becomes the name of the worker thread.
        super("Audio186383_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the store loaded without cancel or error and the file is fresh;
     * when the store is cancelled or has an error, the status is left as the caller set it. With
     * maxAgeMills 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the limit, so the
     * result is null and the status STALE. A maxAgeMills of 0 or less accepts any age, and a
     * negative age from a future timestamp counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMills) {
        Playlist result = null;
        this.store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before load so the time spent reading is not counted as age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasError()) {
                    result = null;
                } else {
                    long age = now - store.timestamp;
                    if (maxAgeMills <= 0 || (age >= 0 && age <= maxAgeMills)) {
                        result = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing is stored; the stored string comes from setStatus via name(),
     * which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio186383_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null or empty filename or null playlist yields ERROR_SAVING and an error broadcast; the
     * filename extra is omitted only for null. On success the status becomes SAVED before
     * PLAYLIST_SAVED_BROADCAST is sent with the filename.
     */
    private void savePlaylist(Playlist pl, final String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(pl);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        }
    }

    /**
     * commit writes synchronously, so a receiver of the broadcast that follows sees the new status
     * through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_KEY_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads the status field for STATUS_EXTRA, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistID != null) broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store is left running while the status is SAVING; otherwise a pending or running store is
     * marked cancelled, and any pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Taken from the intent, defaulting to one day; 0 or less disables the age check.
                final long fresheness = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_FRESHNESS_THRESHOLD);
                Playlist pl = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pl = loadPlaylist(filename, fresheness);

                    // Checked after loading because the store or expander can be marked cancelled
                    // from the main thread while the load runs.
                    if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) { // Successfully retrieved playlist
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for NOT_FOUND, STALE and ERROR_LOADING, and when the store
                        // reported an error with the status left at LOADING; STATUS_EXTRA tells
                        // receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one's id, title and metadata plus tracks
                // read from four string-array resources named by the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist pl = currentPlaylist;
                String playlistID = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPL = null;
                if (pl != null) {
                    playlistID = pl.id;

                    filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING for
                    // it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    // Check whether we've been handed an instruction
                    // to cancel before this service received an expand intent
                    if (cancelled) {
                        // Returns without the expander checks below, since no expander was created
                        // for this request.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);

                            if (expander != null) {
                                // The four arrays are handed to addTracks in the order files,
                                // titles, descriptions, track types.
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                expander.annotation = pl.annotation;
                                expander.creator = pl.creator;
                                expander.info = pl.info;
                                expander.image = pl.image;

                                expandedPL = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Detects a cancel from onStartCommand that reached the expander during
                    // addTracks.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPL != null) { // Successfully retrieved playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPL != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending; the save below uses expandedPL directly.
                            currentPlaylist = expandedPL;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPL.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so receivers get that first and then
                        // the saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPL, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (store != null) store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
