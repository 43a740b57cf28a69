/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads a
 * file through a Playlist.PlaylistStore and applies an age limit. EXPAND rebuilds the static
 * current playlist with tracks from string-array resources and can then save it, and SAVE writes
 * the current playlist to a file. Every status change goes through setStatus, which also persists
 * it to shared preferences so the static readStatus helpers can query progress from other
 * components. CANCEL is caught in onStartCommand on the main thread and flags the running store
 * and expander.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio186386_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand and reaches
     * onHandleIntent only as a no-op.
     */
    public static final String ACTION_LOAD = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.action.EXPAND";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus
     * whichever of file name and playlist id is known at the failure point.
     */
    public static final String BROADCAST_ERROR = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys; the four resource-id extras name string arrays that the EXPAND action reads side
     * by side.
     */
    public static final String EXTRA_STATUS = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it, so a status
     * must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after reading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance; EXPAND and SAVE work on it, so a LOAD
     * or setLoadedPlaylist must come first.
     */
    private static Playlist currentPlaylist;

    public Audio186386_PlaylistManager() {
        super("Audio186386_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the store read the file without cancel or error and the file
     * is young enough; otherwise returns null with the reason in status, except that a cancelled
     * or failed store leaves status unchanged.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {

        Playlist result = null;
    
        loader = new Playlist.PlaylistStore();
        if (null != loader) {

            try {

                // Taken before load so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasError()) {

                    final long ageMilliSecs = (now - loader.timestamp);

                    // A max age of zero or less turns the check off. With the default of
                    // 86,400,000 ms, a file stamped two hours ago has an age of 7,200,000 and
                    // loads as FRESH; a timestamp in the future gives a negative age and counts as
                    // STALE.
                    if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {

                        // Load the Playlist
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND rather than a load error, and the caller
                // passes it on through PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component with a context;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager",
                MODE_PRIVATE);

        if (null != preferences && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setLoadedPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new store. A null playlist, a null or empty file name, or an
     * IOException all end as ERROR_SAVING with an error broadcast. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        boolean success = false;

        if (null != playlist && null != fileName && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // Create the Playlist loader / saver
            loader = new Playlist.PlaylistStore(playlist);
            if (null != loader) {

                try {

                    // Save the Playlist
                    loader.save(this, fileName);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the fact that the Playlist was saved
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(savedIntent);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field, then commits the name synchronously to shared preferences so readStatus
     * elsewhere sees it at once; the preferences name and key must match those in readStatus.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager",
                MODE_PRIVATE);

        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers set the failure status first; a null file name
     * or playlist id is left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These helpers use only the persisted status, so they reflect the last setStatus call even
     * after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks an unfinished store as cancelled unless a save is under way, and cancels an unfinished
     * expander, so work still running on the worker thread can stop.
     */
    @Override
    public void onDestroy() {

        // Cancel the loader if it is still working
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending()
                    || loader.isRunning())) {

            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        // Cancel the expander if it is still working
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the file name is checked, so readers see LOADING even for a request
                // that then fails.
                setStatus(PlaylistStatus.LOADING);

                // Load a Playlist from a file

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);        // Load if file less than a day old

                if (null != fileName && !"".equals(fileName)) {

                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Ensure that we have not been cancelled
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {

                        // Cancellation takes priority over a result: a playlist read before CANCEL
                        // arrived is discarded and reported as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (null != playlist) {

                        // The playlist was loaded successfully
                        if (null != playlist) {

                            // Broadcast the fact that the Playlist was loaded
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it through
                            // getLoadedPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(loadedIntent);
                        }

                    } else {

                        // Broadcast the fact that the Playlist was not loaded
                        final Intent keepGoingIntent = new Intent();
                        keepGoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        keepGoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
                        // or LOADING when the store stopped with an error.
                        keepGoingIntent.putExtra(EXTRA_STATUS, status.name());
                        keepGoingIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(keepGoingIntent);
                    }

                } else {
                    // Reached for a missing or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current Playlist and save it if requested

                final Playlist origPlaylist = Audio186386_PlaylistManager.currentPlaylist;

                if (null != origPlaylist) {

                    // Kept so error broadcasts after expansion still name the original playlist.
                    final String origPlaylistId = origPlaylist.id;

                    // A missing extra gives 0, which names no resource, so getStringArray below
                    // throws Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // Ensure that we have not been cancelled
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;

                    } else if (null != origPlaylist) {

                        final Resources resources = getResources();

                        if (null != resources) {

                            // The expander starts from the original id and title and copies
                            // creator, info, annotation and image before the resource tracks are
                            // added.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            if (null != expander) {

                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] track_types = resources.getStringArray(track_types_res_id);

                                expander.creator = origPlaylist.creator;
                                expander.info = origPlaylist.info;
                                expander.annotation = origPlaylist.annotation;
                                expander.image = origPlaylist.image;

                                playlist = expander.addTracks(files, titles, descriptions, track_types).build();

                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during addTracks is caught here
                    // and overrides a built playlist.
                    if (null != expander && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);

                    } else if (null != playlist) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // The playlist was expanded successfully
                        if (null != playlist) {

                            // Broadcast the fact that the Playlist was expanded
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so
                            // getLoadedPlaylist and any later save use the expanded version.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Save the Playlist to file if requested
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }

                } else {
                    // With no current playlist, the error broadcast has neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Save a Playlist to a file

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio186386_PlaylistManager.currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
     * request is still inside onHandleIntent. The store is cancelled by setting its state field
     * directly. The call to super still queues the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != this.loader) {

                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // onDestroy then repeats the cancel checks on the store and expander.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
