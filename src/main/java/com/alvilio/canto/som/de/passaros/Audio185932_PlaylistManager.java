/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action. A successful load or expansion replaces the process-wide current
 * playlist that the static getter and setter expose. A save writes that playlist, or a freshly
 * expanded one, through a PlaylistStore. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so other components can poll progress through the static
 * readStatus helpers. Each outcome is announced with a broadcast carrying the filename or playlist
 * id, and a CANCEL intent is caught in onStartCommand on the main thread to flag the running store
 * or expander.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Background loading/saving/expanding for playlists
 */
public class Audio185932_PlaylistManager extends IntentService
{
	/**
	 * Static so a loaded playlist outlives each service instance, which the system stops once its
	 * queue is empty; it is read and written both by the worker thread and by callers of the
	 * static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Store used by the latest load or save; volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistStore loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Last status set by updateStatus; its name is sent as the STATUS extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not reset here; the LOAD branch tests it after loading and
	 * the EXPAND branch before expanding.
	 */
	private volatile boolean cancelled = false;
	
	public Audio185932_PlaylistManager()
	{
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio185932_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
        super.onCreate();
    }
    
	@Override  
	public void onDestroy()  
	{  
		// A store is left alone while the status is SAVING; otherwise a pending or running load is
		// marked cancelled so its result counts as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
	        loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
	        expander.cancel();
		}
		
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.action.LOAD".equals(action))
			{
				// LOAD reads the playlist file named by FILENAME and publishes it as the current
				// playlist only if it is fresh enough.
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, which is 24 hours; loadPlaylist skips the age check
				// when this is zero or negative.
				final long maxAgeMillis = intent.getLongExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty filename fails before any store is created, and the error
				// broadcast then has no FILENAME extra when it was null.
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load returns, so a CANCEL arriving during it discards even a
				// successfully built playlist; the expander test also catches an expansion
				// cancelled earlier in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						Intent loadI = new Intent();
						loadI.setAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadI.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Published only on success, so a failed or stale load keeps the previous
						// current playlist.
						currentPlaylist = loadedPlaylist;
						
						loadI.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(loadI);
					}
				}
				else
				{
					Intent loadI = new Intent();
					// The STATUS extra holds whatever loadPlaylist last recorded, such as STALE or
					// NOT_FOUND, or still LOADING when the store reported an error without
					// throwing.
					loadI.setAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadI.addCategory(Intent.CATEGORY_DEFAULT);
					loadI.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
					loadI.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loadI);
				}
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND builds a new playlist from the current one's metadata plus four
				// string-array resources whose ids come in the intent.
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist expanded = null;
				
				// Taken once into a local so that a concurrent setLoadedPlaylist cannot change
				// which playlist is expanded partway through.
				final Playlist toExpand = currentPlaylist;
				
				boolean savePlaylist = false;
				
				if (toExpand != null)
				{
					final String playlistId = toExpand.id;
					
					// All four ids default to 0, so the caller must supply each one for
					// getStringArray to find an array.
					final int filesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME");
					
					if (!"".equals(filename))
					{
						// Honoured unless the filename is empty; a null filename still gets here
						// and later makes savePlaylist report ERROR_SAVING.
						savePlaylist = intent.getBooleanExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null)
					{
						Resources r = getResources();
						
						if (r != null)
						{
							// The expander starts from the current playlist's id and title and
							// copies its other metadata below, so only the tracks differ.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								expander.creator = toExpand.creator;
								expander.info = toExpand.info;
								expander.annotation = toExpand.annotation;
								expander.image = toExpand.image;
								
								// Builds synchronously on this worker thread, so a CANCEL handled
								// meanwhile shows up only in the isCancelled check that follows.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, toExpand.id);
						return;
					}
					
					if (expanded != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null)
						{
							Intent expandI = new Intent();
							expandI.setAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandI.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one before the broadcast
							// goes out, so receivers calling getLoadedPlaylist see it.
							currentPlaylist = expanded;

							expandI.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandI);
						}
						
						if (savePlaylist)
						{
							// Saves the expanded result, not the earlier current playlist, under
							// the intent's filename.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
						return;
					}
				}
				else
				{
					// Nothing is loaded or set, so there is no playlist id to report.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.action.SAVE".equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current at this moment, whether it came from a LOAD, an EXPAND
				// or setLoadedPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.action.CANCEL".equals(action))
			{
				; // No op; cancel handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		// Runs on the main thread before the intent is queued, which lets CANCEL reach work
		// already running on the worker thread instead of waiting behind it.
		if (intent != null)
		{
			String action = intent.getAction();
		
			if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.action.CANCEL".equals(action))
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
				
				// The CANCEL intent is still passed to super below and later reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Writes with commit, which is synchronous, so a readStatus call right after sees the new
	 * value; mode 0 is the private mode.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager", 0);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Shared by the SAVE action and save-after-expanding; a null playlist or a null or empty
	 * filename fails with ERROR_SAVING before any store is made.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		// Replacing loader makes onDestroy and CANCEL target this save's store instead of an
		// earlier load's.
		loader = new Playlist.PlaylistStore(playlistToSave);
		
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			
			updateStatus(PlaylistStatus.SAVED);
			
			Intent loadI = new Intent();
			loadI.setAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_SAVED");
			loadI.addCategory(Intent.CATEGORY_DEFAULT);
			loadI.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(loadI);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			// Any I/O failure during the save becomes ERROR_SAVING plus an error broadcast that
			// carries the filename.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Static accessors let other components read or replace the shared playlist without binding to
	 * the service.
	 */
	static Playlist getLoadedPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist toSet)
	{
		currentPlaylist = toSet;
	}
	
	/**
	 * Returns null on each failure path and records why in the status; only a store loaded without
	 * cancel or error and no older than maxAgeMillis yields a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistStore();
        
        if (loader == null)
        {
        	return playlist;
        }
        
		try
        {
			// Taken before the read so the age is measured from the moment loading began.
			long now = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (loader.isCancelled() || loader.hasError())
            {
            	return playlist;
            }
            
            long lastSaved = loader.timestamp;
            
            // Example: a playlist saved 25 hours ago under the default limit gives an age of
            // 90,000,000 ms, above 86,400,000, so the status is STALE and null is returned; a
            // negative age, from a timestamp in the future, is also stale.
            long age = now - lastSaved;
            
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
			{
				updateStatus(PlaylistStatus.STALE);
			}
			else
			{
				playlist = loader.createPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
			}
        }
        catch (FileNotFoundException e)
        {
        	// Caught before IOException, its superclass, so a missing file is reported as
        	// NOT_FOUND rather than as a load error.
        	updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        	updateStatus(PlaylistStatus.ERROR_LOADING);
        }
		
		return playlist;
	}
	
	/**
	 * Every failure uses one action; receivers tell causes apart by the STATUS extra, which holds
	 * the status set just before the call.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(i);
	}
	
	/**
	 * Reads the persisted status, so it reflects the last step of any instance, even one already
	 * destroyed, and gives UNKNOWN if nothing was stored; valueOf throws if the stored text is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager", 0);
		
		if (prefs != null && prefs.contains("STATUS") )
		{
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return readStatus;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers reflect only the last recorded step, so a process killed mid-step leaves the
	 * stored status where it was.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		
		return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);

		return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
	}
}
