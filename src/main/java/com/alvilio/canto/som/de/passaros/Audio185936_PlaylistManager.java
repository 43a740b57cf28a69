/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with CATEGORY_DEFAULT. A successful load or expansion
 * puts its playlist in a static slot, and later expand and save requests read from that slot, so a
 * load has to succeed before either can work. Every status change is written to shared
 * preferences, so other components can use the static query helpers to ask whether work is under
 * way. Cancel requests are handled in onStartCommand on the main thread and set volatile fields
 * that the worker checks after loading or expanding.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.alvilio.canto.som.de.passaros.Playlist.PlaylistExpander;
import com.alvilio.canto.som.de.passaros.Playlist.PlaylistStore;
import com.alvilio.canto.som.de.passaros.Playlist.PlaylistStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185936_PlaylistManager
extends IntentService
{
public static final String ACTION_LOAD_PLAYLIST = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.action.LOAD";
public static final String ACTION_SAVE_PLAYLIST = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.action.SAVE";
public static final String ACTION_CANCEL_PLAYLIST = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.action.CANCEL";
public static final String ACTION_EXPAND_PLAYLIST = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.action.EXPAND";
/**
 * Extras shared by requests and broadcasts: the filename, the four string-array resource ids used
 * for expansion, the save-after-expanding flag, the maximum age, the status name and the playlist
 * id.
 */
public static final String EXTRA_FILENAME = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME";
public static final String EXTRA_FILES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_MAX_AGE_MILLISECS = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
public static final String EXTRA_STATUS = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS";
public static final String EXTRA_PLAYLIST_ID = "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
public static final String ACTION_PLAYLIST_LOADED = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String ACTION_PLAYLIST_NOT_LOADED = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String ACTION_PLAYLIST_SAVED = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String ACTION_PLAYLIST_EXPANDED = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
public static final String ACTION_ERROR = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.ERROR";
/**
 * 86400000 ms is 24 hours, used when a load request has no EXTRA_MAX_AGE_MILLISECS.
 */
public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
/**
 * Preferences file and key under which setStatus stores the status name and readStatus reads it
 * back.
 */
public static final String PREF_FILENAME = "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager";
public static final String PREF_STATUS = "STATUS";
/**
 * Set only by a cancel request; once true it stays true for the life of this service instance.
 */
private volatile boolean cancelled;
/**
 * Hold the most recent store and expander so onDestroy and a cancel request can reach work that is
 * in progress.
 */
private volatile PlaylistStore storage;
private volatile PlaylistExpander expander;
/**
 * In-memory copy of the last status, used to fill EXTRA_STATUS in broadcasts.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Static, so the loaded playlist outlives each service instance and can be read through
 * getLoadedPlaylist.
 */
private static Playlist currentPlaylist;

public Audio185936_PlaylistManager() {
  super("Audio185936_PlaylistManager");
}

static Playlist getLoadedPlaylist() {
  return currentPlaylist;
}

static void setLoadedPlaylist(Playlist playlist) {
  currentPlaylist = playlist;
}

/**
 * Returns UNKNOWN when the file or key is absent; Enum.valueOf throws IllegalArgumentException if
 * the stored name matches no constant.
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
  PlaylistStatus _status = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, 0);
  if (prefs != null && prefs.contains(PREF_STATUS)) {
    String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    _status = PlaylistStatus.valueOf(statusName);
  }
  return _status;
}

/**
 * For example, a stored "LOADING" gives true, while "SAVING" gives false here but true from
 * isSavingOrExpanding.
 */
static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
  PlaylistStatus _status = readStatus(contextWrapper);
  return (_status == PlaylistStatus.LOADING) || (_status == PlaylistStatus.EXPANDING);
}

static boolean isExpanding(ContextWrapper contextWrapper) {
  PlaylistStatus _status = readStatus(contextWrapper);
  return _status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
  PlaylistStatus _status = readStatus(contextWrapper);
  return (_status == PlaylistStatus.SAVING) || (_status == PlaylistStatus.EXPANDING);
}

@Override
public void onCreate() {
  super.onCreate();
}

@Override
public void onDestroy() {
  // A running or pending store is marked cancelled only when no save is in progress; the expander
  // is cancelled in every case.
  if (status != PlaylistStatus.SAVING) {
    if (storage != null) {
      if (storage.isPending() || storage.isRunning()) {
        storage.state = LoaderState.CANCELLED;
      }
    }
  }
  if (expander != null) {
    if (expander.isPending() || expander.isRunning()) {
      expander.cancel();
    }
  }
  super.onDestroy();
}

/**
 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
 * worker is busy; the cancel intent is still queued afterwards, but onHandleIntent has no branch
 * for it.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
  if (intent != null) {
    final String action = intent.getAction();
    if (ACTION_CANCEL_PLAYLIST.equals(action)) {
      cancelled = true;
      if (storage != null) {
        storage.state = LoaderState.CANCELLED;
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
protected void onHandleIntent(Intent intent) {
  if (intent != null) {
    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      final Playlist thisPlaylist;
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
      // A missing or empty filename ends the request with ERROR_LOADING and an error broadcast
      // that carries no filename extra.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      thisPlaylist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked only after loadPlaylist returns, so a playlist that was read is
      // dropped and CANCELLED_LOADING is reported.
      if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // On a null result, the status sent is whatever loadPlaylist left: NOT_FOUND, STALE or
      // ERROR_LOADING, or still LOADING if the store reported a cancel or an error without
      // throwing.
      if (thisPlaylist != null) {
        if (thisPlaylist != null) {
          Intent playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static slot is filled before the broadcast is sent, so receivers can read the
          // playlist from getLoadedPlaylist.
          setLoadedPlaylist(thisPlaylist);
          playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(playlistLoadedIntent);
        }
      } else {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(playlistNotLoadedIntent);
      }

    } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist left by an earlier load or expansion, not on a file named
      // in this intent.
      final Playlist currentlyLoadedPlaylist = getLoadedPlaylist();
      if (currentlyLoadedPlaylist == null) {
        // No playlist loaded...
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,null);
        return;
      }
      String targetPlaylistId = currentlyLoadedPlaylist.id;
      Playlist expandedPlaylist = null;
      // The four array ids feed the getStringArray calls below; 0 is used when an extra is absent.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs the flag set and a filename that is not empty; a null filename passes this
      // test, and savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpansion = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        // Cancelled...
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentlyLoadedPlaylist.id);
        return;
      } else {
        final Resources res = getResources();
        // Expand playlist...
        if (res != null) {
          // Each expansion gets a new expander built from the loaded playlist's id and title; the
          // other metadata is copied onto it below.
          expander = new PlaylistExpander(currentlyLoadedPlaylist.id, currentlyLoadedPlaylist.title);
          // Expand...
          if (expander != null) {
            // Copy in meta data from currently loaded playlist...
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            expander.annotation = currentlyLoadedPlaylist.annotation;
            expander.creator = currentlyLoadedPlaylist.creator;
            expander.info = currentlyLoadedPlaylist.info;
            expander.image = currentlyLoadedPlaylist.image;
            // Do the expansion...
            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Check results...
      if (expander != null && expander.isCancelled()) {
        // Expansion was cancelled...
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        // A cancelled expander takes priority over a null result, so the status sent is
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        broadcastError(null, targetPlaylistId);
      } else if (expandedPlaylist == null) {
        // Expansion didn't finish...
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,targetPlaylistId);
      } else {
        // Expanded playlist is available and playlist has not been cancelled...

        // Set status first...
        setStatus(PlaylistStatus.EXPANDED);

        // Broadcast new playlist...
        if (expandedPlaylist != null) {
          // The expanded playlist replaces the loaded one, so a later save or expand works on it.
          Intent playlistExpandedIntent = new Intent();
          playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Use local static variable...
          setLoadedPlaylist(expandedPlaylist);
          playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          // Send broadcast...
          sendBroadcast(playlistExpandedIntent);
        }

        // Save for later?...
        if (saveAfterExpansion) {
          // Saving moves the status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          savePlaylist(expandedPlaylist, expandedPlaylistFilename);
        }

      }

    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

      // Saves whatever the static slot holds; with no loaded playlist, savePlaylist reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final Playlist playlistToSave = getLoadedPlaylist();
      savePlaylist(playlistToSave, filename);

    }

  }
}

/**
 * Writes through a new PlaylistStore and broadcasts PLAYLIST_SAVED on success; a null playlist, an
 * empty or null filename, or an IOException all lead to ERROR_SAVING and an error broadcast.
 */
private void savePlaylist(final Playlist playlistToSave, final String filename) {
  if (playlistToSave != null && filename != null && !"".equals(filename)) {
    // Set again here because the expand path calls this method directly.
    setStatus(PlaylistStatus.SAVING);
    if ((storage = new PlaylistStore(playlistToSave)) != null) {
      try {
        storage.save(this,filename);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast a saved playlist event...
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME,filename);
        sendBroadcast(playlistSavedIntent);
        // Returning here skips the error broadcast at the end.
        return;
      } catch (IOException ioex) {
        // Can't save...
        ioex.printStackTrace();
      }
    } else {
      return;
    }
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename, null);
}

/**
 * commit writes synchronously, so readStatus called from elsewhere sees the new value once this
 * returns.
 */
private void setStatus(final PlaylistStatus status) {
  this.status = status;
  SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, 0);
  if (prefs != null) {
    SharedPreferences.Editor prefEditor = prefs.edit();
    if (prefEditor != null) {
      prefEditor.putString(PREF_STATUS,status.name());
      prefEditor.commit();
    }
  }
}

/**
 * The filename and playlist id extras are added only when they are non-null; the status extra
 * always carries the current in-memory status.
 */
private void broadcastError(final String filename, final String targetPlaylistId) {
  Intent playlistErrorIntent = new Intent();
  playlistErrorIntent.setAction(ACTION_ERROR);
  playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
  playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
  if (filename != null) playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
  if (targetPlaylistId != null) playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylistId);
  sendBroadcast(playlistErrorIntent);
}

/**
 * Returns a playlist only when the file loads without cancel or error and its age is within limit;
 * otherwise it returns null, with the reason recorded in the status.
 */
private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
  Playlist thisPlaylist = null;
  if ((storage = new PlaylistStore()) != null) {
    try {
      // The time is taken before reading, so the time spent loading does not count toward the
      // playlist's age.
      long nowMillis = System.currentTimeMillis();
      storage.load(this,filename);
      if (!storage.isCancelled() && !storage.hasError()) {
        final long ageMillis = (nowMillis - storage.timestamp);
        // A maxAgeMillis of zero or less turns off the age check. For example, with a limit of
        // 86400000 and a timestamp 3600000 ms before now, age 3600000 gives FRESH; a timestamp in
        // the future gives a negative age and STALE.
        if (maxAgeMillis <= 0 || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
          // Load playlist...
          thisPlaylist = storage.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        } else {
          // Recorded age of playlist is negative or has expired...
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (FileNotFoundException fnfe) {
      // Playlist doesn't exist...
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioex) {
      // Can't read from playlist...
      ioex.printStackTrace();
      // FileNotFoundException is caught first because it is a subclass of IOException and maps to
      // NOT_FOUND.
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
  }
  return thisPlaylist;
}
}
