/*
 * Runs as an IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker
 * thread, while CANCEL is acted on at once in onStartCommand by flagging the cancelled field, the
 * running loader or the expander. Each step records a PlaylistStatus both in the volatile status
 * field and in SharedPreferences, so the static readStatus and isExpanding-style helpers let other
 * components check progress without a service instance. Results go out as broadcasts carrying the
 * filename or playlist id. A playlist that is loaded or expanded is kept in a static field, which
 * EXPAND reads as its parent and SAVE writes out. EXPAND and SAVE therefore need a prior
 * successful LOAD or a setLoadedPlaylist call.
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

/*
 * A long-running task to load a saved playlist, create a playlist by expanding the contents of a
 * playlist directory, or to save a playlist.
 **/
public class Audio185945_PlaylistManager extends IntentService {
    // The playlist loader that is loading or saving a playlist.
    private volatile Playlist.PlaylistStore loader;
    // The playlist expander that is expanding a playlist.
    private volatile Playlist.PlaylistExpander expander;
    // Indicates whether loading or expanding was cancelled.
    private volatile boolean cancelled;
    // Playlist status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The latest playlist loaded or expanded.
    private static Playlist currentPlaylist;

    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public Audio185945_PlaylistManager() {
        super("Audio185945_PlaylistManager");
    }
    
    /**
     * Returns the static playlist that LOAD and EXPAND store on success; it is shared across
     * service instances and stays null until one of them succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * IntentService queues intents and runs onHandleIntent for one at a time, so a CANCEL handled
     * only there would wait until the current load or expand finished; catching it here lets it
     * reach the busy worker at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel loading and/or expanding.
                cancelled = true;

                // The loader and expander are in use on the worker thread, which is why these
                // fields are volatile; the loader is cancelled by writing its state directly.
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super so that it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The SAVING check keeps a running save from being marked CANCELLED, since savePlaylist
        // puts its store in the same loader field used for loading.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Stop loading.
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop expanding.
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * Loads the playlist identified by the given filename, which must not be null or empty, if
     * maxAgeMilliSecs is > 0 then it loads only if the file was last modified within maxAgeMilliSecs
     * before the current time.
     *
     * Returns the loaded Playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // The new store goes into the shared loader field before load runs, so onStartCommand and
        // onDestroy can cancel it mid-load. A playlist is returned only when it is fresh; stale,
        // missing and failed files set a status and return null. A cancelled load, or one the
        // store flags with an error, returns null and leaves the status unchanged, normally still
        // LOADING.
        Playlist foundPlaylist = null;

        if ((loader = new Playlist.PlaylistStore()) != null) {
            try {
                // The time is taken before loading so the age is not inflated by how long the load
                // takes.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with a max age of 86,400,000 and a timestamp 3,600,000 ms before
                    // currentTime, age is 3,600,000, which is in range, so the result is FRESH; a
                    // timestamp 1,000 ms ahead gives age -1,000 and STALE; a max age of 0 or less
                    // skips the check.
                    long age = currentTime - loader.timestamp;

                    // A file modified in the future also counts as stale.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        foundPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; a missing file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return foundPlaylist;
    }

    /**
     * Reads the status that setStatus last committed to the same preferences file, giving UNKNOWN
     * when none has been stored; a stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            foundStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return foundStatus;
    }

    /**
     * Static, so another component can install the playlist that a later EXPAND uses as its parent
     * or that SAVE writes out.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * Saves the given playlist using filename, which must not be null or empty, and sends
     * a PLAYLIST_SAVED broadcast, or an error broadcast if saving failed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example a SAVE before anything was loaded, or a null or empty
        // filename is reported as ERROR_SAVING; the error broadcast carries the filename only when
        // it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            if ((loader = new Playlist.PlaylistStore(playlist)) != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // sees the final status.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /*
     * Sets the playlist status and stores it in SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because sendErrorBroadcast and the NOT_LOADED broadcast read
        // this.status, not the stored value.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously before returning, so a broadcast sent right after
                // setStatus already sees the new value through readStatus.
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status name, so receivers can tell, for
     * example, CANCELLED_LOADING from ERROR_SAVING; callers pass null for whichever of filename or
     * playlist id doesn't apply, and that extra is then left out.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.ERROR");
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

    /**
     * These checks read the stored value, so they report the last status written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean foundStatus = false;
        PlaylistStatus pStatus = Audio185945_PlaylistManager.readStatus(context);

        foundStatus = pStatus == PlaylistStatus.EXPANDING;
        return foundStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean foundStatus = false;
        PlaylistStatus pStatus = Audio185945_PlaylistManager.readStatus(context);

        foundStatus = pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
        return foundStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean foundStatus = false;
        PlaylistStatus pStatus = Audio185945_PlaylistManager.readStatus(context);

        foundStatus = pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
        return foundStatus;
    }

    /**
     * Runs on the IntentService worker thread and dispatches on the intent action; intents are
     * handled one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist.
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
                // The default max age is one day, 86,400,000 ms.
                long maxPlaylistAge = intent.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxPlaylistAge);

                    // This check after the load catches a CANCEL that arrived while loading. It
                    // replaces whatever status loadPlaylist set with CANCELLED_LOADING. The
                    // expander check also applies to an expander left over from an earlier EXPAND
                    // in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistFilename, null);
                    }
                    else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getLoadedPlaylist get it.
                                setLoadedPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", playlistFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The NOT_LOADED broadcast carries the status loadPlaylist left, such
                            // as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the store
                            // flagged an error, so receivers can tell why nothing was loaded.
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            // Load a playlist from a playlist directory.
            else if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from four string-array resources whose ids arrive as
                // extras. It copies the parent's id, title, creator, info, annotation and image.
                // The parent is the shared current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                Playlist parentPlaylist = currentPlaylist;

                if (parentPlaylist != null) {
                    String parentPlaylistId = parentPlaylist.id;
                    // All four resource ids must be supplied; the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int playlistFilesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
                    int playlistTitleResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int playlistDescrResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the filename is not empty and the flag is true; an
                    // empty filename with the flag set gives false, while a null filename passes
                    // here and savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = "".equals(playlistFilename) ? false : intent.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL handled earlier in this service instance abandons the expand before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, parentPlaylist.id);
                        return;
                    } else if (parentPlaylist != null) {
                        Resources resources = getResources();

                        // The expander is put in the shared field before addTracks and build run,
                        // so a CANCEL can reach it during that work.
                        if (resources != null && (expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title)) != null) {
                            String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                            String[] playlistTitles = resources.getStringArray(playlistTitleResId);
                            String[] playlistDescriptions = resources.getStringArray(playlistDescrResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);

                            expander.creator = parentPlaylist.creator;
                            expander.info = parentPlaylist.info;
                            expander.annotation = parentPlaylist.annotation;
                            expander.image = parentPlaylist.image;
                            expandedPlaylist = expander
                                    .addTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancel during building wins over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, parentPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with LOAD, the playlist is stored before broadcasting; the
                                // expanded playlist replaces its parent as the shared playlist.
                                setLoadedPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same thread after the EXPANDED broadcast, so
                            // the status moves on to SAVING and then SAVED or ERROR_SAVING, with a
                            // PLAYLIST_SAVED or ERROR broadcast following.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, parentPlaylistId);
                        }
                    }
                }
                else {
                    // Without a parent playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.action.SAVE".equals(action)) {
                // Writes the shared current playlist to the FILENAME extra; savePlaylist sets
                // SAVING again when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
