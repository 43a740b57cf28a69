/*
 * A background service that loads, expands and saves one shared playlist in response to LOAD,
 * EXPAND, SAVE and CANCEL intent actions, and reports each outcome by broadcast. onHandleIntent
 * runs queued intents one at a time on the worker thread. onStartCommand sees CANCEL before it is
 * queued, so it can flag and cancel the running PlaylistStore or PlaylistExpander. Each step goes
 * through setStatus, which mirrors the status into shared preferences so the static readStatus
 * helpers work without a service instance. The playlist lives in the static currentPlaylist, which
 * LOAD and EXPAND replace and EXPAND and SAVE read, so those two need an earlier LOAD or
 * setLoadedPlaylist.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185947_PlaylistManager extends IntentService
{

	/**
	 * Last status given to setStatus; volatile because the worker thread writes it while onDestroy
	 * reads it on another thread, and broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Static so it outlives each service instance and is reachable through getLoadedPlaylist and
	 * setLoadedPlaylist; replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by a CANCEL action in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * The store and expander most recently created by the worker, kept in fields so onStartCommand
	 * and onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	static Playlist getLoadedPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist or null and sets STALE, FRESH, NOT_FOUND or ERROR_LOADING; if
	 * the store was cancelled or reports an error it returns null and leaves the status as
	 * LOADING. A maxAgeMillisecs of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore == null) return null;

		try
		{
			long time = System.currentTimeMillis();

			playlistStore.load(Audio185947_PlaylistManager.this, filename);
			if (playlistStore.isCancelled() || playlistStore.hasError())
			{
				return result;
			}

			// Example: with a max age of 86400000 ms (24 hours) and a timestamp 25 hours old, the
			// age is 90000000 ms, which exceeds the limit, so STALE is set and null returned; a
			// timestamp in the future gives a negative age and is treated as stale too.
			long ageMillisecs = time - playlistStore.timestamp;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				result = playlistStore.createPlaylist(Audio185947_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so Java requires this catch to
			// come before the general one.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the value last committed by any instance, so it stays valid after the service is
	 * destroyed; UNKNOWN when the key is absent, and valueOf throws if the stored text is not an
	 * enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager", 0);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				return PlaylistStatus.valueOf(
						settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Set status and store it also in shared preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows, and receivers calling readStatus see it.
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				"com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Set currentPlaylist var.
	 */
	static void setLoadedPlaylist(Playlist currentPlaylist)
	{
		Audio185947_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, without touching the store.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) return;
		try
		{
			playlistStore.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status first; the filename and
	 * playlist id extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");

		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	public Audio185947_PlaylistManager()
	{
		super("Audio185947_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The expander below is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING)
		{ // never cancel save operation
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				// cancel PlaylistStore
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			// cancel PlaylistExpander
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// LOAD needs a filename; the max age defaults to 86400000 ms, that is 24 hours.
			if ("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;

				String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// if not cancelled notify
					if (!cancelled
							&& (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							// playlist successfully loaded
							if (playlist != null)
							{
								// currentPlaylist is assigned before sendBroadcast so receivers
								// that call getLoadedPlaylist get the new playlist.
								Intent localIntent = new Intent();
								localIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory("android.intent.category.DEFAULT");

								// store in outer currentPlaylist
								Audio185947_PlaylistManager.currentPlaylist = playlist;

								localIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(localIntent);
							}
						}
						else
						{
							// error
							Intent localIntent = new Intent();
							// The STATUS extra here tells receivers why: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the store reported an error.
							localIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							localIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(localIntent);
						}
					}
					else
					{
						// Any one of the cancelled flag, a cancelled store or a cancelled expander
						// ends here, even if loading succeeded; the loaded playlist is then not
						// published.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Copied into a local so a replacement of the static field during this run does
				// not change which playlist is expanded.
				Playlist currentPlaylist = Audio185947_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					Playlist expandedPlaylist = null;

					String currentPlaylistId = currentPlaylist.id;

					// Each resource id falls back to 0 when its extra is missing and is passed
					// unchanged to getStringArray.
					int filesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
					// True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a
					// missing filename still passes and then savePlaylist reports ERROR_SAVING.
					boolean shouldSaveCurrentPlaylist = (!"".equals(filename)
							&& intent.getBooleanExtra(
									"com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					// if cancelled set error
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.title);
								if (playlistExpander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Carries the current playlist's creator, info, annotation and
									// image over to the expanded one.
									playlistExpander.creator = currentPlaylist.creator;
									playlistExpander.info = currentPlaylist.info;
									playlistExpander.annotation = currentPlaylist.annotation;
									playlistExpander.image = currentPlaylist.image;

									expandedPlaylist = playlistExpander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}

					// check again if cancelled
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// A CANCEL can arrive while addTracks or build runs; checking here keeps a
						// cancelled result from being published.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						// EXPANDED is set and broadcast before the optional save, so listeners see
						// the expansion before SAVING and SAVED.
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory("android.intent.category.DEFAULT");

							// store in outer currentPlaylist
							Audio185947_PlaylistManager.currentPlaylist = expandedPlaylist;

							localIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);

							sendBroadcast(localIntent);
						}

						if (shouldSaveCurrentPlaylist)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// No expanded playlist came out, for instance when getResources returned
						// null or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// Nothing is loaded to expand, so no playlist id can go with the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Intent intent2 = intent;

				String filename = intent2.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");

				// Saves the static playlist; if nothing is loaded it is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs before the intent is queued, so a CANCEL acts while the worker is busy; the CANCEL
	 * intent still reaches onHandleIntent through super, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.action.CANCEL".equals(action))
			{
				// The worker reports CANCELLED_LOADING or CANCELLED_EXPANDING when it next checks
				// this flag.
				cancelled = true;

				// try to cancel. If PlaylistStore or PlaylistExpander is running
				if (playlistStore != null)
				{
					// cancel PlaylistStore
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					// cancel PlaylistExpander
					playlistExpander.cancel();
				}

				// always stop service if this intent action is received.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
