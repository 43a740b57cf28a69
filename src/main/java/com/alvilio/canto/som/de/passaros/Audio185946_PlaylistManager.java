/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, handling one
 * queued intent at a time and reporting each outcome as a broadcast intent with the default
 * category. A load reads a stored playlist and accepts it only if its timestamp is within a
 * maximum age. An expand builds a new playlist from the loaded one plus four string-array
 * resources, and can then save it. A save writes the current playlist to a file. The static
 * currentPlaylist carries the result from one request to the next, while every status change is
 * also committed to SharedPreferences so the static helpers can query it without a service
 * instance. Cancel intents are acted on in onStartCommand, which sets flags that the worker checks
 * before and after each long step.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously handles loading, expanding and saving playlists.
 */
public class Audio185946_PlaylistManager extends IntentService {
	private static final String PKG_NAME = "com.alvilio.canto.som.de.passaros";
	// Actions:
	public static final String ACTION_LOAD = PKG_NAME + ".Audio185946.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PKG_NAME + ".Audio185946.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PKG_NAME + ".Audio185946.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PKG_NAME + ".Audio185946.PlaylistManager.action.CANCEL";

	// Parameters:
	public static final String EXTRA_FILENAME =
			PKG_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			PKG_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			PKG_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			PKG_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			PKG_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			PKG_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			PKG_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Milliseconds; zero or less turns the age check off, and ACTION_LOAD uses one day when the
	 * extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			PKG_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Carries the status name on PLAYLIST_NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS =
			PKG_NAME + ".PlaylistManager.extra.STATUS";

	// Listener actions:
	public static final String ACTION_PLAYLIST_LOADED = PKG_NAME + ".Audio185946.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PKG_NAME + ".Audio185946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PKG_NAME + ".Audio185946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PKG_NAME + ".Audio185946.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PKG_NAME + ".Audio185946.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = PKG_NAME + ".Audio185946.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static so the loaded or expanded playlist outlives this service instance and is seen by
	 * later expand and save requests and by other code in the package.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by onStartCommand and never cleared in this class, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy, read by broadcastError and onDestroy; setStatus keeps the persisted copy
	 * in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so cancelling from onStartCommand or onDestroy reaches
	 * whichever store ran last.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio185946_PlaylistManager() {
		super("Audio185946_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so time spent loading doesn't count toward the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or error without an exception, the status isn't changed here and null
				// is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					final long as = now - playlistLoader.timestamp;
					// A maxAge of zero or less accepts any age, and a timestamp later than now
					// counts as stale. With the default 86,400,000 ms, a file saved 3,600,000 ms
					// ago gives FRESH, while one saved 172,800,000 ms ago gives STALE and no
					// playlist.
					if (maxAge <= 0L || (as >= 0L && as <= maxAge)) {
						playlist = playlistLoader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string matches no constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or no playlist, is reported as an error without touching the
		// store.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					// SAVED is set only if save returned without an IOException.
					this.setStatus(PlaylistStatus.SAVED);
					final Intent listenerIntent =
							new Intent();
					listenerIntent.setAction(Audio185946_PlaylistManager.ACTION_PLAYLIST_SAVED);
					listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					listenerIntent.putExtra(Audio185946_PlaylistManager.EXTRA_FILENAME, filename);
					this.sendBroadcast(listenerIntent);
				} catch (IOException e) {
					e.printStackTrace();

					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so by the time the broadcast that follows is sent,
				// readStatus already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers must call setStatus first, since the broadcast carries the current status name.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, so any component with a context can ask without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio185946_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio185946_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio185946_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins over any result, including
					// one from the expander, since a cancel intent flags both.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						final Intent listenerIntent =
								new Intent();
						listenerIntent.setAction(Audio185946_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						listenerIntent.putExtra(Audio185946_PlaylistManager.EXTRA_STATUS, this.status.name());
						listenerIntent.putExtra(Audio185946_PlaylistManager.EXTRA_FILENAME, filename);
						this.sendBroadcast(listenerIntent);
					} else {
						if (p != null) {
							final Intent listenerIntent =
									new Intent();
							listenerIntent.setAction(Audio185946_PlaylistManager.ACTION_PLAYLIST_LOADED);
							listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers calling
							// getLoadedPlaylist already see it.
							currentPlaylist = p;
							listenerIntent.putExtra(Audio185946_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(listenerIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist src = getLoadedPlaylist();
				if (src == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is kept so error broadcasts can name the source playlist.
					final String incomingPlaylistId = src.id;
					// Extras that are absent default to resource id 0; the four arrays are later
					// passed together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	Playlist destPl = null;
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else {
						if (src != null) {
							final Resources ressrc = this.getResources();
							if (ressrc != null) {
								playlistExpander = new Playlist.PlaylistExpander(src.id, src.title);
								if (playlistExpander != null) {
			    					final String[] files = ressrc.getStringArray(filesResId);
			    					final String[] titles = ressrc.getStringArray(titlesResId);
			    					final String[] descrs = ressrc.getStringArray(descrsResId);
			    					final String[] trackTypes = ressrc.getStringArray(trackTypesResId);
									// The local copy pins one instance, even if the volatile field
									// is replaced while building.
									final Playlist.PlaylistExpander expander = playlistExpander;
									// The source playlist's metadata is copied so the expanded
									// playlist keeps it.
									expander.creator = src.creator;
									expander.info = src.info;
									expander.annotation = src.annotation;
									expander.image = src.image;
									destPl = expander.
											addTracks(files, titles, descrs, trackTypes).
											build();
								}
							}
						}
					}
					// The expander's own flag catches a cancel that arrived while tracks were
					// being added.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomingPlaylistId);
					} else if (destPl == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, incomingPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (destPl != null) {
							final Intent broadcastIntent =
									new Intent();
							broadcastIntent.setAction(Audio185946_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a later ACTION_SAVE writes it.
							currentPlaylist = destPl;
							broadcastIntent.putExtra(Audio185946_PlaylistManager.EXTRA_PLAYLIST_ID, destPl.id);
							this.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(destPl, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING before the filename is checked means onDestroy won't cancel the
				// store while this request is handled.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while the worker may be mid-request; the
				// volatile fields make these writes visible there.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still handed to super, so it is queued and later ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
