/*
 * Runs playlist jobs (load from a file, expand the current playlist with tracks from string-array
 * resources, and save it) one at a time on the IntentService worker thread, choosing the job by
 * the intent action. Results go out as broadcasts, and the loaded or expanded playlist is kept in
 * a static field that other classes read through getLoadedPlaylist. Every status change is written
 * both to a field and to SharedPreferences, so components without a service instance can poll it
 * through readStatus and the is... helpers. A CANCEL intent is caught in onStartCommand on the
 * main thread, so it reaches the job already running instead of waiting in the queue behind it.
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

public class Audio185934_PlaylistManager extends IntentService
{
	// the current playlist, set on load/expand and read back by the activities
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, by a CANCEL intent in onStartCommand; onHandleIntent checks it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	static Playlist getLoadedPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio185934_PlaylistManager()
	{
		// superclass constructor required to set worker thread name
		super("Audio185934_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough, with status FRESH;
	 * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * status untouched when the store reports cancellation or an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist addedPlaylist = null;
		try
		{
			loader = new Playlist.PlaylistStore();
			if (loader == null)
			{
				return null;
			}
			// Taken before load, so age is measured from the start of loading; with the one-day
			// default of 86400000, a file stamped two hours earlier gives age 7200000 and counts
			// as fresh.
			long since = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasError())
				return null;
			
			// If maxAgeMillis is more than zero and the file is older than that (or its timestamp lies in the future),
			// mark it as stale and don't load it.
			long age = since - loader.timestamp;
			// A maxAgeMillis of zero or less skips the age check; a timestamp one minute in the
			// future gives age -60000 and counts as stale.
			if (maxAgeMillis > 0 && (age  < 0 || age > maxAgeMillis))
			{
				// playlist is not very fresh
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				// playlist is fresh enough -> read it
				addedPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e)
		{
			// the file was not found
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			// something else went wrong
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return addedPlaylist;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper app)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = app.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static void setLoadedPlaylist(Playlist item)
	{
		currentPlaylist = item;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; on success it moves SAVING to SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistStore(pl);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		catch (IOException e)
		{
			// could not write the playlist
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so a
	 * readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus value)
	{
		// set field
		status = value;
		// set SharedPreferences
		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so every caller sets the status just before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper app)
	{
		return (readStatus(app) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper app)
	{
		PlaylistStatus status = readStatus(app);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts both here and in isLoadingOrExpanding, so pollers treat an expand as busy
	 * in either check.
	 */
	static boolean isSavingOrExpanding(ContextWrapper app)
	{
		PlaylistStatus status = readStatus(app);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    @Override
	public void onCreate()
    {
	    // This is where IntentService starts up
	    super.onCreate();
    }
    
    @Override
	public void onDestroy()
	{
	    // While saving, the loader is not cancelled, so a write in progress runs to the end;
	    // otherwise a pending or running loader is marked CANCELLED.
	    if (status != PlaylistStatus.SAVING)
	    {
		    if (loader != null && (loader.isPending() || loader.isRunning()))
		    {
			    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		    }
	    }
	    if (expander != null && (expander.isPending() || expander.isRunning()))
		    expander.cancel();
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent)
    {
	    if (intent != null)
	    {
		    final String action = intent.getAction();
		    if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.action.LOAD".equals(action))
		    {
			    // Persisted before the filename is checked, so pollers see LOADING even when the
			    // request fails at once.
			    setStatus(PlaylistStatus.LOADING);
			    String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
			    // default maximum age: one day
			    long maxAgeMillis = intent.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			    if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			    
				Playlist result = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation wins over the result: a playlist that loaded while a cancel arrived
				// is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (result != null)
					{
						if (result != null)
						{
							// Broadcast that the playlist was loaded.
							Intent intent2 = new Intent();
							intent2.setAction("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getLoadedPlaylist get the
							// new playlist.
							currentPlaylist = result;
							intent2.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
					}
					else
					{
						Intent intent2 = new Intent();
						intent2.setAction("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra lets receivers tell STALE from NOT_FOUND or
						// ERROR_LOADING.
						intent2.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", this.status.name());
						intent2.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent2);
					}
				}
		    }
		    else if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.action.EXPAND".equals(action))
		    {
			    setStatus(PlaylistStatus.EXPANDING);
			    // Expanding needs a playlist that was already loaded or expanded; without one the
			    // request ends in ERROR_EXPANDING with no playlist id.
			    Playlist oldPl = currentPlaylist;
			    if (oldPl != null)
			    {
				    String playlistId = oldPl.id;
				    int filesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
				    int titlesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
				    int descriptionsResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    int trackTypesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				    // A null filename passes the empty check, so with the flag set savePlaylist
				    // then reports ERROR_SAVING.
				    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				    Playlist newPl;
				    if (cancelled)
				    {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, oldPl.id);
					    newPl = null;
					    return;
				    }
				    else if (oldPl != null)
				    {
					    Resources res = getResources();
					    if (res != null)
					    {
						    // The new playlist keeps the old id, title and the metadata copied
						    // below; addTracks receives the four resource arrays side by side.
						    expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.title);
						    if (expander != null)
						    {
							    String[] files = res.getStringArray(filesResId);
							    String[] titles = res.getStringArray(titlesResId);
							    String[] descriptions = res.getStringArray(descriptionsResId);
							    String[] trackTypeVals = res.getStringArray(trackTypesResId);
							    expander.creator = oldPl.creator;
							    expander.info = oldPl.info;
							    expander.annotation = oldPl.annotation;
							    expander.image = oldPl.image;
							    newPl = expander.addTracks(files, titles, descriptions, trackTypeVals).build();
						    }
						    else
						    {
							    newPl = null;
						    }
					    }
					    else
					    {
						    newPl = null;
					    }
				    }
				    else
				    {
					    newPl = null;
				    }
				    
					// A cancel that hit the expander during build wins over a built playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (newPl != null)
						{
							// Broadcast that the playlist was expanded.
							Intent intent2 = new Intent();
							intent2.setAction("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending so receivers read the expanded playlist; a
							// later save then moves the status from EXPANDED to SAVING.
							currentPlaylist = newPl;
							intent2.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", newPl.id);
							sendBroadcast(intent2);
						}
						// save after broadcasting
						if (save)
							savePlaylist(newPl, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
			    }
			    else
			    {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
			    }
		    }
		    else if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.action.SAVE".equals(action))
		    {
			    setStatus(PlaylistStatus.SAVING);
			    String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
			    // Saves whatever playlist is current; with none loaded savePlaylist reports
			    // ERROR_SAVING.
			    Playlist toSave = currentPlaylist;
			    savePlaylist(toSave, filename);
		    }
		    else if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.action.CANCEL".equals(action))
		    {
			    // cancellation is handled in onStartCommand
		    }
	    }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so cancel flags reach
     * the job running on the worker thread; the CANCEL intent is still handed on and later does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.action.CANCEL".equals(action))
    		{
    			cancelled = true;
    			if (loader != null)
    			{
    				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			// Stopping the service leads to onDestroy, which also cancels a pending or running
    			// expander.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
