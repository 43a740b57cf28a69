/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist and checks its age, EXPAND adds tracks from string-array resources to the current
 * playlist, and SAVE writes the current playlist to a file. Every step records a PlaylistStatus in
 * the status field and persists its name to private shared preferences, so other components can
 * poll readStatus, isLoading, isExpanding and isSaving. The steps share the static
 * currentPlaylist: LOAD sets it, EXPAND reads it and replaces it, and SAVE writes it, so EXPAND
 * and SAVE need a prior LOAD or setPlaylist. Outcomes go out as broadcasts, and CANCEL is handled
 * on the main thread in onStartCommand.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185931_PlaylistManager extends IntentService
{
	/**
	 * Latest status, mirrored in shared preferences by setStatus; broadcastError copies it into
	 * its STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile;
	 * nothing here clears it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Store currently loading or saving, kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it is shared by every instance in the process and outlives a single service run.
	 */
	private static Playlist currentPlaylist;

	public Audio185931_PlaylistManager()
	{
		super("Audio185931_PlaylistManager");
	}

	/**
	 * Gets the playlist most recently loaded by this service.
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist, or null when loading is cancelled, fails, finds no file or
	 * finds a stale playlist; the status explains which. If the store reports an error without
	 * throwing, the status stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(String fileName, long maxMillis)
	{
		Playlist p = null;

		storage = new Playlist.PlaylistStore();

		if (storage != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				storage.load(this, fileName);

				if (!storage.isCancelled() && !storage.hasError())
				{
					long playlistAgeMillis = now - storage.timestamp;

					// With the default one-day limit of 86400000 ms, a playlist saved 25 hours ago
					// has an age of 90000000 ms and is STALE. A timestamp in the future gives a
					// negative age and is also stale. A maxMillis of 0 or less turns the age check
					// off.
					if (maxMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxMillis))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = storage.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Gets the status most recently recorded by PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when nothing has been recorded yet. The stored string must be an
		// enum constant name, as setStatus writes it, or valueOf throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings =
				context.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager", MODE_PRIVATE);

		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(settings.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException from the store.
	 */
	private void savePlaylist(Playlist p, String fileName)
	{
		Intent i;

		if (p != null && fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStore(p);

			if (storage != null)
			{
				try
				{
					storage.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);

					i = new Intent();
					i.setAction("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(i);

					// Returning here keeps the success path from reaching the error status and
					// broadcast below.
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Updates the field first so a following broadcastError reports the new value. commit() writes
	 * synchronously, so readStatus in another component sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings =
				this.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager", MODE_PRIVATE);

		if (settings != null)
		{
			Editor e = settings.edit();

			if (e != null)
			{
				e.putString(
						"STATUS",
						status.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the field, so callers set the status before calling this; file
	 * name and playlist ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();

		i.setAction("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
		{
			i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return Audio185931_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = Audio185931_PlaylistManager.readStatus(context);

		return s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus s = Audio185931_PlaylistManager.readStatus(context);

		return s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While a save is running, the store is not marked cancelled, so an in-progress save is
		// left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.isPending() || storage.isRunning()))
			{
				storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
		boolean saveAfterExpand = false;
		String fileName;
		Playlist p;
		Resources r;

		if (i != null)
		{
			String action = i.getAction();

			//
			// Perform actions requested via Intents.
			//

			if ("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				fileName = i.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// Defaults to one day (DateUtils.DAY_IN_MILLIS) when the extra is absent.
				long maxMillis = i.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS * 1);

				if (fileName == null || "".equals(fileName))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				else
				{
					p = this.loadPlaylist(fileName, maxMillis);

					// Even a successfully loaded playlist is reported as CANCELLED_LOADING if a
					// cancel arrived while it was loading.
					if (!this.cancelled &&
							(storage == null || !storage.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (p == null)
						{
							// The STATUS extra tells receivers why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							i = new Intent();
							i.setAction("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", this.status.name());
							i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(i);
						}
						else if (p != null)
						{
							i = new Intent();
							i.setAction("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast, so receivers that call getPlaylist
							// see the new playlist.
							currentPlaylist = p;

							i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(i);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
				}
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				p = currentPlaylist;

				if (p != null)
				{
					String playlistId = p.id;

					// All four string-array IDs must be supplied; the fallback 0 is not a valid
					// resource ID, so getStringArray would throw Resources.NotFoundException.
					int filesResId = i.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = i.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = i.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = i.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					fileName = i.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");

					// A null file name passes this check; if save-after-expanding is then
					// requested, savePlaylist rejects the null name with ERROR_SAVING.
					if (!"".equals(fileName))
					{
						saveAfterExpand = i.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, p.id);
						p = null;
						return;
					}
					else if (p != null)
					{
						r = this.getResources();

						if (r != null)
						{
							// The expanded playlist keeps the source playlist's id, title,
							// annotation, info, creator and image; build() returns a new playlist
							// with the added tracks.
							this.expander = new Playlist.PlaylistExpander(p.id, p.title);

							if (this.expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(typesResId);

								this.expander.annotation = p.annotation;

								this.expander.info = p.info;
								this.expander.creator = p.creator;
								this.expander.image = p.image;

								p = expander.addTracks(files, titles, descriptions, types).build();
							}
							else
							{
								p = null;
							}
						}
						else
						{
							p = null;
						}
					}

					// Checked after build(), so a cancel sent through onStartCommand during
					// expansion wins over a finished result.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (p != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						if (p != null)
						{
							i = new Intent();
							i.setAction("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers read the expanded
							// playlist through getPlaylist.
							currentPlaylist = p;

							i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", p.id);
							this.sendBroadcast(i);
						}

						if (saveAfterExpand)
						{
							this.savePlaylist(p, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again and writes currentPlaylist; with no current
				// playlist it ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				fileName = i.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");

				this.savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy. The
	 * intent is still passed to super, which queues it; once it reaches onHandleIntent, nothing is
	 * done with it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.alvilio.canto.som.de.passaros.Audio185931.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				this.cancelled = true;

				//
				// Cancel loading.
				//

				if (storage != null)
				{
					storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}

				//
				// Cancel expanding.
				//

				if (expander != null)
				{
					expander.cancel();
				}

				// Stop right away instead of waiting for onHandleIntent() to return.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
