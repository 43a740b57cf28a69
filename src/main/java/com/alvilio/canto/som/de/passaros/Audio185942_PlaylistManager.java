package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on a worker
 * thread, reporting each outcome as a broadcast and as a status persisted in private preferences.
 */
public class Audio185942_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * as cancelled while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistStore		storage = null;

	private volatile Playlist.PlaylistExpander	expander = null;
	private volatile boolean					cancelled = false;

	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared across service instances, so a playlist loaded by one LOAD intent is still there for
	 * a later EXPAND or SAVE intent.
	 */
	private static Playlist playlist = null;



	public Audio185942_PlaylistManager()
	{
		super( "Audio185942_PlaylistManager" );
	}	// PlaylistManager()

	/**
	 * Reads the status persisted by setStatus, so callers can poll it without a running service;
	 * an absent key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			if ( preferences.contains("STATUS") )
			{
				// valueOf throws if the stored text is not a PlaylistStatus name, so only enum
				// names may be written under this key.
				status = PlaylistStatus.valueOf( preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
			}	// if "STATUS" exists in the preferences
		}	// if the preferences object could be obtained
		return status;
	}	// getStatus()

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}	// isExpanding()

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		// EXPANDING counts as loading here, and as saving in isSaving, because an expansion can
		// end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	// isLoading()

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	// isSaving()

	static Playlist getLoadedPlaylist()
	{
		return Audio185942_PlaylistManager.playlist;
	}	// getPlaylist()

	static void setLoadedPlaylist( Playlist playlist )
	{
		Audio185942_PlaylistManager.playlist = playlist;
	}	// setPlaylist()



/**
 * Keeps the in-memory and persisted status in step; commit is synchronous, so a reader on another
 * thread sees the new value once this returns.
 */
private void setStatus( PlaylistStatus theStatus )
{
	this.status = theStatus;
	SharedPreferences preferences =
		getSharedPreferences( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager", Context.MODE_PRIVATE );
	if ( preferences != null )
	{
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		if ( preferencesEditor != null )
		{
			preferencesEditor.putString( "STATUS", theStatus.name() );
			preferencesEditor.commit();
		}	// if the preferences editor could be obtained
	}	// if the preferences object could be obtained
}	// setStatus()

/**
 * Returns null for cancelled, corrupt, stale, missing or unreadable files; only the stale, missing
 * and error cases set a status here.
 */
private Playlist loadPlaylist( String toBeLoadedFilename, long maxAgeDurationMs )
{
	Playlist playlist = null;

	this.storage = new Playlist.PlaylistStore();
	if ( this.storage != null )
	{
		try
		{
			// Taken before the load, so the time spent loading does not count towards the file's
			// age.
			long	now = System.currentTimeMillis();
			long	age = 0L;

			this.storage.load( this, toBeLoadedFilename );
			if ( this.storage.isCancelled() || this.storage.hasError() )
			{
				playlist = null;
			}	// if the load was cancelled or the playlist file is corrupt
			else
			{
				age = now - this.storage.timestamp;
				// A maxAgeDurationMs of zero or less turns the age check off. A negative age means
				// the file is dated in the future, and that is also treated as stale. For example,
				// a limit of 86,400,000 with an age of 90,000,000 gives STALE.
				if ( maxAgeDurationMs > 0L && ( age < 0L || age > maxAgeDurationMs ) )
				{
					playlist = null;
					setStatus( PlaylistStatus.STALE );
				}	// if the playlist file is stale
				else
				{
					playlist = this.storage.createPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
				}	// if the playlist file is not stale
			}	// if the loaded playlist is in good standing
		}	// try to read in the playlist file
		catch ( FileNotFoundException fnfe )
		{
			playlist = null;
			setStatus( PlaylistStatus.NOT_FOUND );
		}	// if the specified file could not be found
		catch ( IOException ioe )
		{
			playlist = null;
			ioe.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}	// if there was a problem reading the specified file
	}	// if the storage object could be allocated

	return playlist;
}	// loadPlaylist()

/**
 * Every path that does not save successfully falls through to ERROR_SAVING and an error broadcast,
 * including a null playlist or an empty filename.
 */
private void savePlaylist( Playlist playlist, String toBeSavedFilename )
{
	if ( playlist != null && toBeSavedFilename != null && ! "".equals(toBeSavedFilename) )
	{
		setStatus( PlaylistStatus.SAVING );
		this.storage = new Playlist.PlaylistStore( playlist );
		if ( this.storage != null )
		{
			try
			{
				this.storage.save( this, toBeSavedFilename );
				setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent();
				intent.setAction( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", toBeSavedFilename );
				sendBroadcast( intent );
				// Return early so the shared error handling below runs only on failure.
				return;
			}	// try to save the playlist file
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
			}	// if there was a problem saving the specified file
		}	// if the storage object could be allocated
	}	// if the playlist file is specified and a playlist is available

	setStatus( PlaylistStatus.ERROR_SAVING );
	broadcastError( toBeSavedFilename, null );
}	// savePlaylist()

private void broadcastError( String filename, String playlistId )
{
	Intent intent = new Intent();
	intent.setAction( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.ERROR" );
	intent.addCategory( Intent.CATEGORY_DEFAULT );
	// Reports whatever status was last set, so the caller must set the failure status before
	// calling this.
	intent.putExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name() );
	if ( filename != null )
	{
		intent.putExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename );
	}	// if a filename is specified
	if ( playlistId != null )
	{
		intent.putExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlistId );
	}	// if a playlist ID is specified
	sendBroadcast( intent );
}	// broadcastError()

@Override public void onCreate()
{
	super.onCreate();
}	// onCreate()

@Override public void onDestroy()
{
	// A store that is saving is left uncancelled, so that destroying the service does not cut
	// short a write already under way.
	if ( this.status != PlaylistStatus.SAVING && this.storage != null && ( this.storage.isPending() || this.storage.isRunning() ) )
	{
		this.storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
	}	// if the playlist storage object is loading or saving while the status is not saving
	if ( this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) )
	{
		this.expander.cancel();
	}	// if the expander is still working
	super.onDestroy();
}	// onDestroy()

/**
 * Runs on the main thread while onHandleIntent may still be busy, so CANCEL takes effect at once
 * instead of waiting in the intent queue.
 */
@Override public int onStartCommand( Intent intent, int flags, int startId )
{
	if ( intent != null )
	{
		String action = intent.getAction();
		if ( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.action.CANCEL".equals(action) )
		{
			this.cancelled = true;
			if ( this.storage != null )
			{
				this.storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}	// if the playlist storage object is available
			if ( this.expander != null )
			{
				this.expander.cancel();
			}	// if the expander is available
			stopSelf();
		}	// if the PlaylistManager received a cancel action
	}	// if there is an intent

	return super.onStartCommand( intent, flags, startId );
}	// onStartCommand()

@Override protected void onHandleIntent( Intent intent )
{
	if ( intent != null )
	{
		final String action = intent.getAction();
		if ( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.action.LOAD".equals(action) )
		{
			// indicate that a playlist is being loaded
			setStatus( PlaylistStatus.LOADING );
			// load the playlist from the filename and freshness period specified in the intent
			String filename = intent.getStringExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME" );
			// the max age defaults to one day (86,400,000 milliseconds)
			long maxAgeDurationMs = intent.getLongExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
			if ( filename == null || "".equals(filename) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}	// if the intent is missing the filename for the playlist to be loaded
			else
			{
				Playlist loaded = loadPlaylist( filename, maxAgeDurationMs );
				// A cancel that arrives during the load wins over its result, even when a playlist
				// was read.
				if ( cancelled || ( storage != null && storage.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}	// if the load was cancelled
				else
				{
					if ( loaded != null )
					{
						if ( loaded != null )
						{
							// send a notification that the playlist was loaded
							Intent broadcast = new Intent();
							broadcast.setAction( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// Publish the playlist before broadcasting, so receivers that call
							// getPlaylist see the new one.
							Audio185942_PlaylistManager.playlist = loaded;
							broadcast.putExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( broadcast );
						}	// if the loaded playlist is available
					}	// if the playlist was loaded
					else
					{
						// send a notification that the playlist could not be loaded
						Intent broadcast = new Intent();
						broadcast.setAction( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS", status.name() );
						broadcast.putExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( broadcast );
					}	// if the loaded playlist is not in good standing
				}	// if the load was not cancelled
			}	// if the intent has the filename for the playlist to be loaded
		}	// if the PlaylistManager received a load playlist action
		else
		if ( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.action.EXPAND".equals(action) )
		{
			// indicate that the playlist is being expanded
			setStatus( PlaylistStatus.EXPANDING );
			// Expands the playlist held from a previous LOAD; with none loaded, this falls to
			// ERROR_EXPANDING with no ID.
			Playlist playlist = Audio185942_PlaylistManager.playlist;
			if ( playlist != null )
			{
				String extractedPlaylistId = playlist.id;

				// A missing resource ID defaults to 0, and getStringArray throws for an ID of 0.
				int filesResourceId = intent.getIntExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResourceId = intent.getIntExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResourceId = intent.getIntExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResourceId = intent.getIntExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				// get the file to save the updated playlist to
				String filename = intent.getStringExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME" );
				// get the flag indicating whether the playlist should be saved after expanding
				boolean liveSave =
						! "".equals(filename) &&
						intent.getBooleanExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;

				if ( cancelled )
				{
					playlist = null;
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, extractedPlaylistId );
					return;
				}	// if the expansion was cancelled
				else
				{
					if ( playlist != null )
					{
						final Resources resources = getResources();
						if ( resources != null )
						{
							this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
							if ( this.expander != null )
							{
								files = resources.getStringArray( filesResourceId );
								titles = resources.getStringArray( titlesResourceId );
								descriptions = resources.getStringArray( descriptionsResourceId );
								trackTypes = resources.getStringArray( trackTypesResourceId );
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.source = playlist.source;
								playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
							}	// if the expander could be instantiated
							else
							{
								playlist = null;
							}	// if the expander could not be instantiated
						}	// if the resources object could be obtained
						else
						{
							playlist = null;
						}	// if the resources object could not be obtained
					}	// if there is a playlist to expand
				}	// if the expansion was not cancelled

				// Checked after building because onStartCommand can cancel the expander while
				// build runs.
				if ( this.expander != null && this.expander.isCancelled() )
				{
					playlist = null;
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, extractedPlaylistId );
				}	// if the expansion was cancelled
				else
				{
					if ( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// Published before the broadcast and before any save, so receivers see
							// the expanded list.
							Audio185942_PlaylistManager.playlist = playlist;
							broadcast.putExtra( "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							sendBroadcast( broadcast );
						}	// if the resulting playlist is available
						if ( liveSave )
						{
							savePlaylist( playlist, filename );
						}	// if the playlist should be saved
					}	// if the resulting playlist is available
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, extractedPlaylistId );
					}	// if the resulting playlist is not in good standing
				}	// if the action was not cancelled
			}	// if there is a playlist to expand
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}	// if there is no playlist to expand
		}	// if the PlaylistManager received an expand action
		else
		if ( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.action.SAVE".equals(action) )
		{
			// indicate that the playlist is being saved
			setStatus( PlaylistStatus.SAVING );
			// save the playlist to the filename specified in the intent
			savePlaylist( playlist, intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME") );
		}	// if the PlaylistManager received a save playlist action
		else
		if ( "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.action.CANCEL".equals(action) )
		{
			// NOTE: the onStartCommand method takes care of processing the cancel action...
		}	// if the PlaylistManager received a cancel action
	}	// if there is an intent
}	// onHandleIntent()
}	// PlaylistManager class
