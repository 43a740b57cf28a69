/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a broadcast, and records its current status in shared preferences so other components
 * can poll it through readStatus. A load reads a stored playlist and keeps it only if it is not
 * older than a maximum age. An expand builds a new playlist from the loaded one plus four
 * string-array resources, and may save it afterwards. A save writes the loaded playlist. The
 * loaded playlist sits in a static field shared with callers, and a cancel action flags the
 * in-flight store or expander from the main thread.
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

public class Audio195867_PlaylistManager extends IntentService {

	private final static String PLAYLIST_MANAGER_STATUS_PREFS_NAME = "com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager";
	private final static String PLAYLIST_MANAGER_STATUS_PREFS_KEY = "STATUS";

	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_MANAGER_ACTION_LOAD = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = 
			"com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.action.CANCEL";

	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = 
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = 
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = 
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = 
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = 
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = 
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = 
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = 
			"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist;
	 * load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status; setStatus writes this and the persisted copy together, and
	 * broadcasts read this one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action; the load and expand branches check it after their work
	 * returns.
	 */
	private volatile boolean cancelled;


	public Audio195867_PlaylistManager() {
		super("Audio195867_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) 
	{
		PlaylistStatus current = readStatus(cw);
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) 
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) 
	{
		PlaylistStatus current = readStatus(cw);
		return ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
	}

	static Playlist getLoadedPlaylist() 
	{
		return currentPlaylist;
	}

	static void setLoadedPlaylist(Playlist current) 
	{
		currentPlaylist = current;
	}

	/**
	 * Returns UNKNOWN when the key was never written; stored names come only from setStatus, which
	 * writes an enum constant's name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains(PLAYLIST_MANAGER_STATUS_PREFS_KEY)) status = PlaylistStatus.valueOf(
				prefs.getString(PLAYLIST_MANAGER_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A store that is saving is left to finish so the file write is not cut short; an expander is
	 * cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if((status != PlaylistStatus.SAVING) && 
				(storage != null) && (storage.isPending() || storage.isRunning())) 
		{
			storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}

		if((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running in onHandleIntent. The cancel intent is still passed to super, and onHandleIntent
	 * later ignores it because no branch matches its action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && 
				(PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction()))) 
		{
			cancelled = true;

			if(storage != null) 
			{
				storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}

			if(expander != null) 
			{
				expander.cancel();
			}

			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent == null) return;

		Playlist playlist = null;

		String action = intent.getAction();

		if(PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// The default of 86400000 ms is 24 hours; a value of zero or below turns the age check
			// off in loadPlaylist.
			long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

			// An empty or absent filename fails at once with ERROR_LOADING and no store is
			// created.
			if((filename == null) || "".equals(filename)) 
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				// Returns a playlist only when the file was read and was fresh; otherwise null,
				// with status set to STALE, NOT_FOUND or ERROR_LOADING as the case may be.
				playlist = loadPlaylist(filename, maxAge);

				// the request may have been cancelled while the file was being read
				if (cancelled || (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if(playlist != null) 
					{
						Intent broadcastIntent = new Intent();

						if (playlist != null) 
						{
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra lets receivers tell a stale file from a missing or
						// unreadable one.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if(PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs a playlist already loaded, either by a prior LOAD or through
			// setLoadedPlaylist.
			Playlist playlist_to_expand = getLoadedPlaylist();
			String playlist_expanded_id = null;
			boolean save_after_expanding = false;

			if(playlist_to_expand == null) 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				playlist_expanded_id = playlist_to_expand.id;

				ContextWrapper context = this;

				// All four resource ids must be supplied by the caller, since each is passed
				// straight to getStringArray.
				final int files_res_id = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// An empty filename turns saving off here. A null filename does not, so
				// savePlaylist then reports ERROR_SAVING after a successful expand.
				save_after_expanding = "".equals(filename) ? false : intent.getBooleanExtra(
						PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_to_expand.id);
				}
				else if(context == null) playlist = null;
				else
				{
					Resources resources = context.getResources();

					if(resources == null) playlist = null;
					else
					{
						// The new playlist keeps the source's id and title; the metadata fields
						// are copied just below.
						expander = new Playlist.PlaylistExpander(
								playlist_to_expand.id,
								playlist_to_expand.title
								);

						if(expander == null) playlist = null;
						else
						{
							String[] files_array = resources.getStringArray(files_res_id);
							String[] titles_array = resources.getStringArray(titles_res_id);
							String[] descriptions_array = resources.getStringArray(descriptions_res_id);
							String[] track_types_array = resources.getStringArray(track_types_res_id);

							expander.annotation = playlist_to_expand.annotation;
							expander.creator = playlist_to_expand.creator;
							expander.info = playlist_to_expand.info;
							expander.image = playlist_to_expand.image;

							// The four arrays are handed to addTracks as parallel lists of files,
							// titles, descriptions and track types.
							playlist = expander.addTracks(
									files_array,
									titles_array, 
									descriptions_array,
									track_types_array
									)
									.build();
						}
					}
				}

				// The early-cancel branch has already broadcast CANCELLED_EXPANDING, so nothing
				// more is sent here.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) ;
				else if( (expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_expanded_id);
				}
				else if (playlist == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_expanded_id);
				}
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					Intent broadcastIntent = new Intent();

					if (playlist != null) 
					{
						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						this.sendBroadcast(broadcastIntent);
					}

					// On this path the status runs EXPANDING, EXPANDED, SAVING, then SAVED or
					// ERROR_SAVING, with one broadcast for the expand and one for the save.
					if(save_after_expanding) savePlaylist(playlist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
				}
			}
		}
		else if(PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is currently in the static field, so a SAVE sent before any
			// load or expand reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
		}
	}

	/**
	 * The age is the current time minus the timestamp stored in the file. For example, with a
	 * timestamp of 1000, a current time of 90000000 and the default maximum, the age is 89999000,
	 * which exceeds 86400000, so the status becomes STALE and null is returned. A negative age,
	 * meaning a timestamp in the future, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
	{
		Playlist playlist = null;

		storage = new Playlist.PlaylistStore();

		if (storage != null) 
		{
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// age.
				long rightNowInMillis = System.currentTimeMillis();
				storage.load(this,  filename);

				// A cancelled or failed read leaves the status unchanged and returns null.
				if (storage.isCancelled() || storage.hasError()) ;
				else 
				{
					long savedMillis = storage.timestamp;

					long ageInMillis = rightNowInMillis - savedMillis;

					if (maxAgeMilliSecs > 0
							&& ((ageInMillis < 0) || (ageInMillis > maxAgeMilliSecs))) 
					{
						setStatus(PlaylistStatus.STALE);
					} 
					else 
					{
						playlist = storage.createPlaylist(this);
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

		return playlist;
	}

	/**
	 * Any null or empty argument fails with ERROR_SAVING before a store is built.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field with a store for this playlist is what onDestroy sees, and
			// together with the SAVING status it keeps the write from being cancelled there.
			storage = new Playlist.PlaylistStore(playlist);

			if (storage == null) ;
			else
			{
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which kind of failure or cancellation
	 * happened; the filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();

		errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus Status) 
	{
		status = Status;

		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) 
			{
				editor.putString(PLAYLIST_MANAGER_STATUS_PREFS_KEY, Status.name());
				editor.commit();
			}
		}
	}
}
