/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService whose broadcasts update the title,
 * seek bar and buttons. The list is built directly from resource arrays, or, when it is
 * expandable, is loaded or expanded by the Audio187734_PlaylistManager service, which reports back
 * by broadcast. Each new list is reconciled with the service's list through syncServicePlaylist
 * before the service receives it. Shuffle and repeat modes live in shared preferences and are
 * applied to both the local and the service list. Row context menus open a track info dialog
 * filled by background tasks, share text, or set a track as ringtone, notification or alarm sound
 * behind write-settings and storage permission checks. Binding and receiver registration happen in
 * onStart and are undone in onStop.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Serves as click listener for its own control buttons and as the adapter's row-click and
 * context-menu listener, so taps on buttons and rows all come back into onClick, onTrackSelected
 * and onCreateRowContextMenu.
 */
public class Audio187734 extends AndromoActivity
	implements
	View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Static, so every instance shares it; only isParentReachable uses it, with the "material"
	 * style name.
	 */
	private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the playback service connects and cleared only in onDestroy, so it can remain
	 * non-null after onStop unbinds; most callers check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Filled in by cacheConnection; where it is null, the download and delete menu actions start
	 * AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * These three values are the request codes for the storage permission request and also the
	 * context menu group IDs of the matching rows, so onContextItemSelected and
	 * onRequestPermissionsResult switch on the same numbers.
	 */
	private final static int PERMISSION_STORAGE_RINGTONE = 1;
	private final static int PERMISSION_STORAGE_NOTIFICATION = 2;
	private final static int PERMISSION_STORAGE_ALARM = 3;
	/**
	 * Dialog IDs for showDialog: onCreateDialog builds the result dialog for SHOW_TRACK_INFO and a
	 * progress dialog for GETTING_TRACK_INFO. Dialog IDs and permission request codes are separate
	 * number spaces, so equal values do not clash.
	 */
	private static final int SHOW_TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;
	/**
	 * Request code of the system write-settings screen; onActivityResult matches on it to resume
	 * the pending media action.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Remember which media action and which row wait for a permission answer; -1 in either means
	 * nothing is pending, and every dialog outcome other than the positive button resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
	 * the description scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text for the sections of the track info dialog; a null or empty value hides that section.
	 * All of them go into the saved state so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * URL of the last live stream whose metadata request raised an exception; onPrepareDialog
	 * skips the network request for that URL and shows empty info. Declared volatile so a write on
	 * one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up. It is saved with
	 * the instance state, and a restored value makes onCreate load the list with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;

	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list this screen shows; replaced by each loaded or expanded list and compared with the
	 * service's list through isSamePlaylist to decide whether playback updates apply here.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the refresh menu item is kept; set only for expandable lists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private int toolbarColor;
	/**
	 * -1 means not read yet; onCreate fills it from the theme, and it is passed to
	 * ColorUtils.getAppName for the fallback share text.
	 */
	int defaultColor = -1;

	/**
	 * True while the result dialog should show; cleared by its OK button or by cancel, and
	 * onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * shows the spinner once the item is created.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	/**
	 * True only for a creation with no saved state; cleared after the first auto-play attempt in
	 * onServiceConnected or refreshPlaylistView, whichever first has both a list and a service.
	 */
	private boolean needsPlaylistLoad;
	/**
	 * One Toast is reused so a new message replaces the text of the previous one.
	 */
	private Toast toast = null;
	/**
	 * ARGB tints for enabled and disabled indicators; both start equal and applyToolbarColors
	 * recomputes them from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true from connection until onStop or disconnection; serviceBindRequested
	 * stops onStart from binding again while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean blinkVisible = false;
	private boolean cacheBound;
	/**
	 * These flags gate which rows onCreateRowContextMenu adds and which actions
	 * onContextItemSelected performs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Bound to the looper of the thread that constructs the activity; showTrackInfo and the dialog
	 * code post their UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text passed to setTrackTitle; saved with the instance state and compared with the
	 * no-track string when playback stops.
	 */
	private String statusText;
	private int lastRotation = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheBinding;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder must be a ServiceBinder or the cast throws; the service instance comes
			// from its service holder.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			// Refreshes the bar before the lists are reconciled, using whatever the service holds
			// now.
			updateSeekBar();

			// A service that is already paused stops the blink timer, as the Paused broadcast
			// does.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.stop();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service holding a non-empty list keeps it; when that list is the same as ours,
				// the screen adopts the service's object so rows show its current index and state.
				// A service with no list, or an empty one, gets ours without auto-start.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Only a fresh start, with no saved state, plays the first track automatically
				// once the service is bound, and only if the service is idle or is paused on
				// another list.
				if (needsPlaylistLoad)
				{
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					// && binds tighter than ||, so this reads: stopped, or paused while holding a
					// different list.
					if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying)
					{
						playTrack(0);
					}

					// Cleared whatever the outcome, so auto-play is attempted at most once per
					// fresh start.
					needsPlaylistLoad = false;
				}
			}

			// Indicators follow the modes stored in preferences, not the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			// Points the cache service at this activity's own cache file before any entry is
			// looked up.
			cacheService.switchCache("Audio187734_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the current time label while playback is not running
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick flips visibility, so the label blinks at the timer's period until it
				// is stopped.
				if (currentTimeView != null)
				{
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}

					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the chain ends on its own
	 * once playback pauses or stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED replace the list and push it to
	 * the service, NOT_LOADED starts an expansion, and ERROR clears the spinner only for a failed
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the list is swapped: true when the service holds no list or holds
				// the same list as the current one.
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read from preferences before the swap so the new list keeps the user's
				// shuffle and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio187734_PlaylistManager.getLoadedPlaylist();

				if (updatedPlaylist != null)
				{
					// Runs before playlist is replaced, so inside syncServicePlaylist the field
					// still holds the old list when it is compared with the service's.
					syncServicePlaylist(updatedPlaylist);

					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back through the manager's SAVE action.
					savePlaylist();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.stop();
								}
							}
						}
					}
				}
			}

			else if ("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the list is expanded from the resource arrays, which
				// later produces EXPANDED.
				expandPlaylist();
			}

			else if ("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio187734_PlaylistManager.getLoadedPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Here the field already holds the new list when syncServicePlaylist compares
					// it with the service's.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a list came back, so the spinner never stays after an
				// expansion reports in.
				hideRefreshSpinner();
			}

			else if ("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra must name a PlaylistStatus constant; any other non-null name makes
				// valueOf throw.
				String statusString = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this screen's list, so playback
			// of another list does not change these controls.
			if (isPlayingPlaylist())
			{
				if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}

				else if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
					intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);

					// The STATE extra must be present and name a PlaybackState constant, otherwise
					// valueOf throws.
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
						case Playing:
						{
							// Re-reads duration and position and restarts the once-a-second
							// progress updates.
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}

						case Preparing:
						{
							// A new track is loading: the title comes from the service, and the
							// bar and time restart at zero.
							if (audioService != null)
							{
								setTrackTitle(audioService.getTitle());
							}

							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
						}

						case Paused:
						{
							updatePlayPauseButtons(false);

							if (blinkTimer != null)
							{
								blinkTimer.stop();
							}

							break;
						}

						case Stopped:
						{
							// seekBar is nulled in onStop, so it is looked up again before the
							// reset.
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is kept only when it already shows the no-track text; any
							// other title is cleared once playback stops.
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									setTrackTitle("");
								}
							}

							break;
						}

						default:
						{
							break;
						}
					}

					// Rebinds every row so per-row play state follows the new playback state.
					if (recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action))
				{
				}

				else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");

					if (message != null)
					{
						setTrackTitle(message);
					}
				}

				else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");

					// Empty or missing text shows the no-track string. Example: stopped,
					// statusText "Song A", new text "Song B" gives a blank title.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}

					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									nowPlaying = "";
								}
							}
						}
					}

					setTrackTitle(nowPlaying);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if (!"com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background pass that checks each list item's cache entry against the files on disk and the
	 * service's playback, queues prefetch downloads, and returns whether any entry changed so
	 * onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be assigned before execute, since doInBackground dereferences it without a check.
		 */
		Audio187734 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] parms)
		{
			boolean shouldNotify = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// When this flag is false no file is kept, so every downloaded flag found below is
				// cleared.
				boolean cacheEnabled = CachePolicy.isCleanupEnabled();
				boolean startDownloads = CachePolicy.isPrefetchEnabled();

				if (activity.audioService != null)
				{
					// See if service is playing the current playlist
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The current item is taken from the service only when it plays this list;
					// otherwise the empty item is used for the comparison.
					AudioItem currentItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount; i++)
					{
						// Checked per item so cancel(true) in onStop ends the loop early.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// See if the downloaded flag is still valid
								if (cacheItem.downloaded)
								{
									// Example: cleanup enabled and the file at getFilePath(uri)
									// exists keeps the flag; a missing file or a null or empty uri
									// clears it and marks the result as changed.
									boolean keepFile = false;

									if (cacheEnabled)
									{
										if (uri != null && uri.length() > 0)
										{
											final File file = new File(activity.cacheService.getFilePath(uri));

											if (file.exists())
											{
												keepFile = true;
											}
										}
									}

									if (!keepFile)
									{
										activity.cacheService.setDownloaded(uri, false);
										shouldNotify = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;

								// Only queued, downloadable, non-live items are downloaded, and
								// only when prefetch is enabled.
								if (startDownloads && status == CacheItem.CacheState.QUEUED)
								{
									// Start downloading if allowed
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.cacheService.download(item.url, false, false);
									}
								}

								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// Entries left in a playing or streaming state by an earlier
									// track are reset.
									if (!isPlaylistPlaying || !isCurrentItem)
									{
										// Mark as stopped when it is not the track being played
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										shouldNotify = true;
									}
								}
							}

							// Runs even for an item with no cache entry, so the current track
							// always gets its state recorded.
							if (isPlaylistPlaying && isCurrentItem)
							{
								// Streaming playback records STREAMING, other playback records
								// PLAYING, and a pause records PAUSED; a stopped service leaves
								// the entry unchanged.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										shouldNotify = true;
									}

									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										shouldNotify = true;
									}
								}

								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									shouldNotify = true;
								}
							}
						}
					}
				}

				else
				{
					// Without a service only the downloaded-flag check runs; no download is
					// started and no state is changed.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.url;

							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// See if the downloaded flag is still valid
								if (cacheItem.downloaded)
								{
									boolean keepFile = false;

									if (cacheEnabled)
									{
										if (uri != null && uri.length() > 0)
										{
											final File file = new File(activity.cacheService.getFilePath(uri));

											if (file.exists())
											{
												keepFile = true;
											}
										}
									}

									if (!keepFile)
									{
										activity.cacheService.setDownloaded(uri, false);
										shouldNotify = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(shouldNotify);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean shouldNotify = (Boolean) result;

			// A cancelled task never redraws, even if it found changes.
			if (!isCancelled() && shouldNotify)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Only a telephony manager that reports PHONE_TYPE_NONE counts as no radio; a missing
	 * telephony service counts as having one.
	 */
	private boolean hasCellRadio()
	{
		boolean found = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager == null)
		{
			found = true;
		}

		else
		{
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				found = true;
			}
		}

		return found;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Decides whether up navigation can reach a parent, using the shared helper with the
		// "material" style.
		return navigationChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * SEQUENTIAL and any other mode reset the icon and use the inactive tint; SHUFFLE keeps the
	 * current icon and only switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The mode stored under PLAYLIST_MODE wins, defaulting to SEQUENTIAL when none is stored; a
	 * stored name that is no ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		// Only when no mode was obtained is the list, then the service, then SEQUENTIAL used.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}

			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}

			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the local list and the service's list, reshuffling for SHUFFLE, then
	 * updates the indicator, stores the mode and shows the optional toast.
	 */
	private void setShuffle(Playlist.ShuffleMode mode, String toast)
	{
		Playlist updatedPlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			updatedPlaylist = audioService.getPlaylist();
		}

		if (updatedPlaylist != null)
		{
			updatedPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when it does not already share its order
				// with the local list, which was just shuffled above.
				if (playlist == null || !updatedPlaylist.sharesOrderWith(playlist))
				{
					updatedPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so an immediate getShuffleMode reads the new value.
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
	 * active tint; OFF and any other mode use the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// Defaults to OFF when nothing is stored; a stored name that is no RepeatMode constant
			// makes valueOf throw.
			String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}

			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}

			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Sets the mode on the service and on the local list, then updates the indicator, stores the
	 * mode under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeat(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Called by the info callbacks and error runnables; it clears the task and pending item at
	 * once so a later save does not restart the fetch, then does the UI work through the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			// The dialog work is posted so it runs on the handler's thread, whichever thread
			// delivered the result.
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO);

						// Compared by reference with TrackResult.empty(); an empty result shows
						// only the item's title.
						if (result != null && result != TrackResult.empty())
						{
							String lineSeparator = System.getProperty("line.separator");

							// Example: title "Song" with summary "Live" gives "Song", two line
							// separators, then "Live".
							if (result.summary().length() > 0)
							{
								trackInfoTitle = item.title + lineSeparator + lineSeparator + result.summary();
							}

							else
							{
								trackInfoTitle = item.title;
							}

							StringBuilder builder = new StringBuilder();
							// A non-zero online field selects the online label.
							builder = builder.append(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
							builder = builder.append(lineSeparator);
							builder = builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
							builder = builder.append(lineSeparator);
							builder = builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
							builder = builder.append(lineSeparator);
							builder = builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
							builder = builder.append(lineSeparator);
							builder = builder.append(getString(R.string.metadata_bitrate, result.bitrate));

							// Only a live stream's result holds a server status; an asset's or file's tags do not.
							trackInfoShoutcast = item.source.isLive() ? builder.toString() : "";
						}

						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

						// These three always end up blank here, so the artist, album and year
						// sections stay hidden.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						// Set before showDialog because onPrepareDialog fills the dialog only
						// while this flag is true.
						showingTrackInfo = true;
						showDialog(SHOW_TRACK_INFO);

						differsFromLastHtml(item.url);
					}
				}
			);
		}
	}

	// Keeps the service's playlist in step with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new list nothing happens. When the service has a list, the new
		// list takes over its current index and player state before the service receives it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.validateState();

				// When the service's list matches the current list, only the player state is
				// copied below.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// The service is playing an unrelated list, which is left alone and is not
						// replaced.
						return;
					}

					// Example: the service list's index 3 holds the service's current item, so
					// index 3 is copied. When the index is -1 or holds another item, the current
					// item is looked up in the new list by item, then by URL, giving -1 if absent.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.url);
							}
						}

						else
						{
							index = -1;
						}
					}

					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isInRange(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			// Reached whenever the service has no list or the lists were reconciled above.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Chooses the active tint from the given text color, or from the toolbar theme when it is -1,
	 * derives the inactive tint from the theme, then tints every control.
	 */
	private void applyToolbarColors(int toolbarTextColor)
	{
		// With -1 and no toolbar theme attribute, activeColor keeps its previous value.
		if (toolbarTextColor == -1)
		{
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeRes != 0)
			{
				android.content.res.Resources.Theme themedContext = ThemeUtils.getToolbarTheme(this, themeRes);
				activeColor = ThemeUtils.getToolbarColor(themedContext);
			}
		}

		else
		{
			activeColor = toolbarTextColor;
		}

		// Starts equal to the active tint; the theme lookup below can replace it.
		inactiveColor = activeColor;

		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeRes != 0)
		{
			android.content.res.Resources.Theme themedContext = ThemeUtils.getToolbarTheme(this, themeRes);
			inactiveColor = ThemeUtils.getToolbarColor(themedContext, activeColor);
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Empty or null text is ignored; the single Toast is created on first use and reused
	 * afterwards.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Below API 23 no write-settings grant is needed, so the answer is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	/**
	 * Records the pending action and row, then explains and offers the system screen where the app
	 * can be allowed to modify system settings.
	 */
	private void showWriteSettingsDialog(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
			message,

			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					switch (whichButton)
					{
						case AlertDialog.BUTTON_POSITIVE:
						{
							// The package URI opens the settings page of this app; the answer
							// comes back to onActivityResult with WRITE_SETTINGS_PERMISSION.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
							break;
						}

						case AlertDialog.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingIndex = -1;
							break;
						}

						default:
						{
							pendingRequestCode = -1;
							pendingIndex = -1;
							break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingIndex = -1;
				}
			}
		);
	}

	/**
	 * Resumes the pending media action only when settings can now be written and both pending
	 * values are set; otherwise the pending values are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				// Continues into the storage permission check with the same action and row.
				if (pendingRequestCode != -1 && pendingIndex != -1)
				{
					handleStoragePermission(pendingRequestCode, pendingIndex);
				}
			}

			else
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Publishes the list through the static setter before starting SAVE, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.action.SAVE", null, this, Audio187734_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio187734_playlist.json");
		Audio187734_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service holds a list that isSamePlaylist considers equal to this screen's
	 * list.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the list's player state and
	 * current index, in this activity's private preferences; nothing is stored before the layout
	 * manager exists.
	 */
	private void savePosition()
	{
		int index = 0;

		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflates the controls, wires listeners, restores dialog and title state, then either asks
	 * the playlist manager to load or expand the list or builds it directly from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio187734_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated root with the id from its layout file.
			viewStub.setInflatedId(-1);

			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		ImageButton imageButton;

		// Every control is looked up by id and skipped when absent from the layout.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.prev);

		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);

		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The layout must contain this view; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = ColorUtils.getThemeColor(this);
		}

		boolean getTrackInfo = false;

		// A restored pending info item means the progress dialog was open, so the list is loaded
		// with a max age of 0 below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				getTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start auto-plays the first track once the list and service are ready.
		needsPlaylistLoad = (savedInstanceState == null);

		// When the manager is idle, an expandable list is loaded through the manager and the rest
		// is built right here.
		if (!Audio187734_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio187734_track_types, R.array.Audio187734_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
				int maxAge = 24 * 60 * 60 * 1000;

				// An open or pending info dialog passes a max age of 0 instead.
				if (showingTrackInfo || getTrackInfo)
				{
					maxAge = 0;
				}

				startLoadService(maxAge);
			}

			else
			{
				// Builds the list from the track file, title, description and type arrays under
				// this activity's key and the stored modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio187734/playlist_660936_341420_187734";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio187734_track_files, R.array.Audio187734_track_titles, R.array.Audio187734_track_descriptions, R.array.Audio187734_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();

				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}

		else
		{
			// The manager is already busy, so its result will arrive by broadcast; a fresh start
			// still works out whether the list is expandable.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio187734_track_types, R.array.Audio187734_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio187734_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		if (windowManager != null)
		{
			Display display = windowManager.getDefaultDisplay();

			if (display != null)
			{
				lastRotation = display.getRotation();
			}
		}

		// -1 takes the colors from the toolbar theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Saves the dialog texts, spinner flags and title so onCreate can rebuild them; the
	 * description scroll offset is read only while the result dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position every time the screen leaves the foreground.
		savePosition();

		retainingInstance = false;
	}

	/**
	 * For expandable lists the manager's stored status decides the next step: EXPANDED expands
	 * again, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio187734_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}

			else if (status == PlaylistStatus.SAVED)
			{
				final int maxAge = 24 * 60 * 60 * 1000;
				startLoadService(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels a running info task; unbinding already happens in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A background of -1 means the swatch has none, so the controls keep their color; the text
	 * color is always passed on, where -1 selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int bodyText)
	{
		if (background != -1)
		{
			toolbarColor = background;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(bodyText);
	}

	/**
	 * Binds the playback service once, registers the three receivers if they are not registered,
	 * and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			final Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this, AudioService.class);
			// The extra asks the service for player type 0.
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and drops cached views so they are found
	 * again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio187734_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Set to null so setTrackTitle and updateSeekBar look them up again.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an action with the share icon; otherwise the item is removed.
		if (shareInMenu)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists, and a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshSpinner();
			}
		}

		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the superclass overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles share, refresh, stop, shuffle, repeat and go-to-track; anything not marked handled
	 * goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				isHandled = true;
				String text = "";

				// Share text comes from the service when its player is ready: "listening to" with
				// the title unless it is the no-track text, plus the URL for streams.
				if (audioService != null && audioService.isPlayerReady())
				{
					String title = audioService.getTitle();

					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (audioItem.isStream())
						{
							if (text.length() > 0)
							{
								text += " ";
							}

							text += audioItem.url;
						}
					}
				}

				else if (playlist != null)
				{
					// Without a ready service, the local list's current item supplies the text
					// through getListeningText.
					if (playlist.getCurrentIndex() != -1)
					{
						text = getListeningText(playlist.currentItem());
					}
				}

				// Nothing gathered falls back to "listening to" with the app name.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				break;
			}

			case R.id.refresh:
			{
				isHandled = true;
				savePosition();
				expandPlaylist();
				break;
			}

			case R.id.stop:
			{
				isHandled = true;

				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat changes are applied and marked handled only when a list exists.
				if (playlist != null)
				{
					isHandled = true;
					setRepeat(Playlist.RepeatMode.OFF, null);
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					isHandled = true;
					setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					isHandled = true;
					setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				break;
			}

			case R.id.goto_current_track:
			{
				isHandled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			default:
			{
				break;
			}
		}

		if (!isHandled)
		{
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean wasPrepared = false;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resID;

				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					resID = R.id.shuffle_mode_off;
				}

				else
				{
					resID = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(resID);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				int resID;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
					{
						resID = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						resID = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						resID = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						resID = R.id.repeat_mode_off;
						break;
					}
				}

				menuItem = subMenu.findItem(resID);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		wasPrepared = super.onPrepareOptionsMenu(menu);
		return wasPrepared;
	}

	/**
	 * Builds the managed dialogs; Activity keeps each one until removeDialog, so onPrepareDialog
	 * does the work for each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		LayoutInflater inflater;

		switch (id)
		{
			// Indeterminate progress while track info is fetched; cancelling it also cancels the
			// task.
			case GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// Removing the dialog makes the next showDialog build a fresh one.
								removeDialog(GETTING_TRACK_INFO);
							}
						}
					}
				);

				break;
			}

			// Result dialog; both OK and cancel clear showingTrackInfo.
			case SHOW_TRACK_INFO:
			{
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)

						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})

						.create();

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For SHOW_TRACK_INFO it fills each section from the stored fields, hiding empty ones; for
	 * GETTING_TRACK_INFO it starts the task that fetches info for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View heading;
		View line;

		if (id == SHOW_TRACK_INFO)
		{
			// Nothing is filled unless the flag is set and the view was inflated.
			if (showingTrackInfo && trackInfoView != null)
			{
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					// A missing title shows the no-title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}

					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section shows its heading, divider and text together, or hides all three
				// when its value is empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the restored offset
						// can take effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}

				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}

		else if (id == GETTING_TRACK_INFO)
		{
			// A live stream fetches remote metadata unless its URL equals lastBadHtml. A local
			// asset reads tags from an asset file descriptor, and any other item reads them from
			// its URL. Without a pending item the progress dialog is closed.
			AudioItem pendingItem = pendingTrackInfoItem;

			if (pendingItem != null)
			{
				if (pendingItem.source.isLive())
				{
					if (differsFromLastHtml(pendingItem.url))
					{
						pendingTrackInfoItem = pendingItem;
						StreamMetadataCallback callback = new StreamMetadataCallback(this, pendingItem);
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{pendingItem.url});
					}

					else
					{
						// A stream that already raised an exception shows empty info without a new
						// request.
						showTrackInfo(pendingItem, TrackResult.empty());
					}
				}

				else
				{
					pendingTrackInfoItem = pendingItem;
					AssetMetadataCallback callback = new AssetMetadataCallback(this, pendingItem);

					if (pendingItem.isLocalAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;

						try
						{
							String assetUri = pendingItem.url;
							// Example: folder "audio" and URL "a.mp3" open the asset
							// "audio/a.mp3"; a null or empty folder uses the URL alone.
							String folder = (playlist != null) ? playlist.folder : null;

							if (folder != null && !"".equals(folder))
							{
								assetUri = folder + "/" + assetUri;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetUri);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}

						catch (IOException exception)
						{
							exception.printStackTrace();
							// Clears the task and item so a later save does not restart a fetch
							// that never began, then reports through the handler.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new AssetErrorRunnable(this, pendingItem));
							}
						}
					}

					else
					{
						LocalInfoTask localTask = new LocalInfoTask(callback);
						trackInfoTask = localTask;
						localTask.execute(new String[]{pendingItem.url});
					}
				}
			}

			else if (handler != null)
			{
				// No item to fetch, so the progress dialog is removed.
				handler.post(new NoTrackRunnable(this));
			}
		}
	}

	/**
	 * Shows empty info for the item and a toast with its URL after an asset could not be opened.
	 */
	static class AssetErrorRunnable implements Runnable
	{
		private AudioItem item;
		private Audio187734 activity;

		AssetErrorRunnable(Audio187734 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.showTrackInfo(item, TrackResult.empty());
			activity.showToast(item.url);
		}
	}

	/**
	 * Passes the task's result back to the activity; an exception is treated as an empty result.
	 */
	static class AssetMetadataCallback implements TrackInfoCallback
	{
		/**
		 * Held weakly so a pending task does not keep a destroyed activity in memory; a collected
		 * activity drops the result.
		 */
		private WeakReference<Audio187734> activityWeakReference;
		AudioItem pendingItem;

		AssetMetadataCallback(Audio187734 activity, AudioItem pendingItem)
		{
			activityWeakReference = new WeakReference<Audio187734>(activity);
			this.pendingItem = pendingItem;
		}

		@Override
		public void onComplete(TrackResult result)
		{
			if (activityWeakReference != null)
			{
				Audio187734 activity = activityWeakReference.get();

				if (activity != null)
				{
					activity.showTrackInfo(pendingItem, result);
				}
			}
		}

		@Override
		public void onTrackInfoException(String error)
		{
			onComplete(TrackResult.empty());
		}
	}

	/**
	 * Passes a stream's metadata result back to the activity; on an exception it records the
	 * stream URL in lastBadHtml so the next request for it skips the network.
	 */
	static class StreamMetadataCallback implements TrackInfoCallback
	{
		private WeakReference<Audio187734> activityWeakReference;
		AudioItem pendingItem;

		StreamMetadataCallback(Audio187734 activity, AudioItem pendingItem)
		{
			activityWeakReference = new WeakReference<Audio187734>(activity);
			this.pendingItem = pendingItem;
		}

		@Override
		public void onComplete(TrackResult result)
		{
			if (activityWeakReference != null)
			{
				Audio187734 activity = activityWeakReference.get();

				if (activity != null)
				{
					activity.showTrackInfo(pendingItem, result);
				}
			}
		}

		@Override
		public void onTrackInfoException(String content)
		{
			if (activityWeakReference != null)
			{
				Audio187734 activity = activityWeakReference.get();

				if (activity != null)
				{
					activity.lastBadHtml = pendingItem.url;
					activity.showTrackInfo(pendingItem, TrackResult.empty());
				}
			}
		}
	}

	/**
	 * Closes the progress dialog when there is no item to fetch, holding the activity weakly.
	 */
	static class NoTrackRunnable implements Runnable
	{
		private WeakReference<Audio187734> activityWeakReference;

		NoTrackRunnable(Audio187734 activity)
		{
			activityWeakReference = new WeakReference<Audio187734>(activity);
		}

		@Override
		public void run()
		{
			if (activityWeakReference != null)
			{
				Audio187734 activity = activityWeakReference.get();

				if (activity != null)
				{
					activity.removeDialog(GETTING_TRACK_INFO);
				}
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
		}
	}

	/**
	 * Builds a row's context menu: the group ID selects the action and the item ID carries the row
	 * index for onContextItemSelected.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isInRange(index))
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					String title = item.title;
					menu.setHeaderTitle(title);
					// Group 6 opens the track info dialog.
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}

				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled)
				{
					// The ringtone row is offered only on devices with a phone radio.
					if (hasCellRadio())
					{
						menu.add(PERMISSION_STORAGE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationEnabled)
				{
					menu.add(PERMISSION_STORAGE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(PERMISSION_STORAGE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					// Group 4 shares the row's text.
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Builds "listening to" text for an item, adding album, artist and year in parentheses and the
	 * URL for streams; a title-less item uses its URL.
	 */
	private String getListeningText(final AudioItem item)
	{
		String output = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Example: title "Song", album "A", year "2000" gives "Song (A, 2000)"; only an
				// artist "B" gives "Song (B)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}

					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							title += ", " + year;
						}
					}

					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				output = title;

				if (item.isStream())
				{
					if (output.length() > 0)
					{
						output += " ";
					}

					output += item.url;
				}
			}

			else
			{
				// Without a title the URL is used even for streams, and a missing URL leaves the
				// text empty.
				String uri = item.url;

				if (uri != null && uri.length() > 0)
				{
					output = item.url;
				}

				else
				{
					output = "";
				}
			}
		}

		return getString(R.string.listening_to, output);
	}

	/**
	 * Runs the media action at once when storage permission is held; otherwise it asks, with an
	 * explanation dialog when the system says one is due, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void handleStoragePermission(int requestCode, int index)
	{
		// Stored first because onRequestPermissionsResult reads the row from pendingIndex.
		pendingRequestCode = requestCode;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				// Show explanation dialog and request permission
				showPermissionDialog(
					message,

					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							switch (whichButton)
							{
								case AlertDialog.BUTTON_POSITIVE:
								{
									// The request code is the pending action, so the result switch
									// can tell which media type to set.
									ActivityCompat.requestPermissions(Audio187734.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}

								case AlertDialog.BUTTON_NEGATIVE:
								{
									pendingRequestCode = -1;
									pendingIndex = -1;
									break;
								}

								default:
								{
									pendingRequestCode = -1;
									pendingIndex = -1;
									break;
								}
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingIndex = -1;
						}
					}
				);
			}

			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}

		else
		{
			// Request codes other than the three media types do nothing here.
			switch (requestCode)
			{
				case PERMISSION_STORAGE_RINGTONE:
				{
					setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_STORAGE_NOTIFICATION:
				{
					setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_STORAGE_ALARM:
				{
					setAsMedia(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by whichButton; cancelling goes
	 * to the separate cancel listener.
	 */
	private void showPermissionDialog(final String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}

	/**
	 * An empty grantResults array counts as a denial; the pending action and row are dropped after
	 * every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean permissionGranted;

		switch (requestCode)
		{
			case PERMISSION_STORAGE_RINGTONE:
			{
				permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

				if (permissionGranted)
				{
					setAsMedia(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case PERMISSION_STORAGE_NOTIFICATION:
			{
				permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

				if (permissionGranted)
				{
					setAsMedia(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case PERMISSION_STORAGE_ALARM:
			{
				permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

				if (permissionGranted)
				{
					setAsMedia(pendingIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * The item ID is the row index from onCreateRowContextMenu and the group ID picks the action;
	 * an index of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean wasHandled = false;
		int index = item.getItemId();
		int groupID;

		if (index != -1)
		{
			wasHandled = true;
			groupID = item.getGroupId();

			switch (groupID)
			{
				case PERMISSION_STORAGE_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						// Setting a sound needs write-settings access first, then storage
						// permission.
						if (canWriteSettings())
						{
							handleStoragePermission(PERMISSION_STORAGE_RINGTONE, index);
						}

						else
						{
							showWriteSettingsDialog(PERMISSION_STORAGE_RINGTONE, index);
						}
					}

					break;
				}

				case PERMISSION_STORAGE_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(PERMISSION_STORAGE_NOTIFICATION, index);
						}

						else
						{
							showWriteSettingsDialog(PERMISSION_STORAGE_NOTIFICATION, index);
						}
					}

					break;
				}

				case PERMISSION_STORAGE_ALARM:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(PERMISSION_STORAGE_ALARM, index);
						}

						else
						{
							showWriteSettingsDialog(PERMISSION_STORAGE_ALARM, index);
						}
					}

					break;
				}

				case 4:
				{
					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							// An index outside the list that yields no item shows an error toast
							// instead of sharing.
							AudioItem item1 = playlist.getItem(index);

							if (item1 != null)
							{
								String url = getListeningText(item1);

								if (url.length() == 0)
								{
									url = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, url);
							}

							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}

						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}

				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							audioItem.source.isLive();
							// Storing the item before showDialog lets onPrepareDialog start the
							// fetch for it.
							pendingTrackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO);
						}
					}

					break;
				}

				// Group 11 downloads a downloadable, non-live item with autoplay, group 12
				// downloads without it, and both start the cache service by intent when it is not
				// bound.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, true);
							}

							else
							{
								Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}

					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, false);
							}

							else
							{
								Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				// Needs a bound cache service; nothing happens without one.
				case 13:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}

					break;
				}

				// Groups 14 and 15 both play the row.
				case 14:
				{
					playTrack(index);
					break;
				}

				case 15:
				{
					playTrack(index);
					break;
				}

				case 16:
				{
					// Pause and stop act only when the service plays this list and the row is
					// selectable.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;
				}

				// Resets a track's progress to zero: when this list is playing and the row is
				// selectable the service also seeks to the start; otherwise only the cache entry
				// changes.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean changed;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.urlAt(index), 0);
							}

							changed = true;
						}

						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.urlAt(index), 0);
							changed = true;
						}

						else
						{
							changed = false;
						}

						// Rows are redrawn only when some progress was reset.
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				// Deletes the row's cached file, through the bound cache service or by a DELETE
				// intent.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.url);
							}

							else
							{
								Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
				{
					wasHandled = super.onContextItemSelected(item);
					break;
				}
			}
		}

		else
		{
			wasHandled = super.onContextItemSelected(item);
		}

		return wasHandled;
	}

	/**
	 * Records the text in statusText so it survives recreation, then shows it in the title view.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;

		// The view is looked up lazily because onStop and playTrack null it.
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTime(final String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Always looks the bar up again, enables it only while the service plays this list, sets max
	 * and progress from the service, and restarts the once-a-second updater when playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPlayerReady())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the title view has not been
					// looked up since it was last nulled.
					if (titleView == null)
					{
						setTrackTitle(audioService.getTitle());
					}

					int position = audioService.getPosition();

					// A position or duration of -1 shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}

					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this list is playing; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingPlaylist())
									{
										audioService.seekTo(progress);
									}

									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}

			else
			{
				// Disabled whenever the service is absent or playing another list.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * A null URL counts as not different, so callers skip it.
	 */
	private boolean differsFromLastHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Creates the adapter on first use or hands it the new list, scrolls to the saved row, and
	 * tries the first-load auto-play if the service is already bound.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187734));
			}

			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				int index = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// Same auto-play rule as onServiceConnected; whichever of the two first has both list
			// and service plays track 0.
			if (needsPlaylistLoad && playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying)
				{
					playTrack(0);
				}

				needsPlaylistLoad = false;
			}
		}
	}

	/**
	 * Without a refresh item the request is remembered and onCreateOptionsMenu shows the spinner.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}

		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, even when no spinner was shown.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this screen's list, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}

			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}

			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Routes taps on the control buttons to service actions, or to the local list when the service
	 * is not playing it.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play hands this list to the service and plays the list's current index;
						// with no list the index sent is 0.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
						startService(intent);
					}

					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;
				}

				case R.id.prev:
				{
					// When the service plays this list, previous and next go to the service;
					// otherwise only the local cursor moves and the rows redraw.
					if (isPlayingPlaylist())
					{
						startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
					}

					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}

					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.next:
				{
					if (isPlayingPlaylist())
					{
						startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
					}

					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}

					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.indicator_shuffle:
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}

					else
					{
						setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				}

				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
					// toast.
					Playlist.RepeatMode mode = getRepeatMode();

					switch (mode)
					{
						case OFF:
						{
							setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}

						default:
						{
							break;
						}
					}

					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Selects the row in the list, hands the list to the service and starts playback at that
	 * index. It binds again when not bound, otherwise refreshes the seek bar; nothing is sent when
	 * the adapter has no item at the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The recycler view must exist here; it is used without a null check.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
				startService(intent);

				// Nulled so updateSeekBar takes the new title from the service.
				titleView = null;

				// The play intent also names AudioService, so it can serve for binding.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}

				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Checks storage, list and row, rejects live streams and ringtones on devices without a phone
	 * radio, then hands the item, folder and sound type to SetRingtoneService.
	 */
	private void setAsMedia(int index, int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
		// can be written.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isInRange(index))
				{
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}

					else if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					else
					{
						Intent intent = new Intent(Audio187734.this, SetRingtoneService.class);
						intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		String label;

		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				label = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				label = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				label = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return label;
	}

	/**
	 * Asks the manager to load the saved list file, passing the max age in milliseconds; the
	 * result arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void startLoadService(final long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.action.LOAD", null, this, Audio187734_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio187734_playlist.json");
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save it, seeding it with a
	 * list built from the expander's settings only; the result arrives as EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio187734.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187734_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio187734/playlist_660936_341420_187734";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// The seed list is set before the service starts because the intent carries only resource
		// IDs and the file name.
		Audio187734_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187734_track_files);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187734_track_titles);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187734_track_descriptions);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187734_track_types);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio187734_playlist.json");
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshSpinner();
	}
}
