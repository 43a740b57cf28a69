/*
 * Shows a fixed list of audio tracks and drives a separately bound playback service and a cache
 * service from it. On create, the screen either builds its playlist straight from resource arrays
 * or asks a playlist manager service to load or expand a saved copy; the manager's broadcasts then
 * swap the new playlist in and reconcile it with the player's. onStart binds the player and
 * registers three broadcast receivers, and onStop unbinds, unregisters them and saves the
 * playlist, so each start is paired with that teardown. Player broadcasts drive the seek bar, play
 * and pause buttons, title and a blinking time label, while a row's context menu starts track info
 * lookups, a permission chain for setting ringtones, sharing and cache downloads. Shuffle and
 * repeat modes persist in shared preferences and are pushed to both the local playlist and the
 * service's playlist.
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

public class Audio185930 extends AndromoActivity 
		implements View.OnClickListener, 
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean sAutoPlay = true;
	/**
	 * Static, so every instance of this screen shares one helper; it is consulted only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();	
	private int toolbarColor;
	/**
	 * -1 means "not yet resolved"; onCreate fills it from the theme, and the share paths pass it
	 * to ColorUtils.getAppName when no track text is available.
	 */
	int accentColor = -1;
	
	/**
	 * Together with pendingTrackIndex, this carries a ringtone request across the confirm dialog,
	 * the system write-settings screen and the runtime permission prompt. -1 means nothing is
	 * pending, and every branch that ends the chain (grant, denial, cancel, negative button)
	 * resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	/**
	 * highlightColor marks active controls and dimColor marks inactive shuffle and repeat icons;
	 * applyThemeColors recomputes both from the toolbar theme or from a swatch colour.
	 */
	private int highlightColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set by the connection callback; serviceBinding is set as soon as bindService
	 * is called, so onStart does not issue a second bind while a connection is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state. It asks for a one-time autoplay of track 0,
	 * which is consumed by whichever of onServiceConnected or refreshPlaylistView first sees both
	 * a playlist and a bound service.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needsActionRefresh;
	private boolean retainingInstance;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private View infoDialogView;
	/**
	 * The trackInfo fields hold the text of the info dialog. They are written by showTrackInfo,
	 * read by onPrepareDialog, and saved in onSaveInstanceState so that the dialog can be rebuilt
	 * after the activity is recreated.
	 */
	boolean showingTrackInfo;
    int infoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressRequested;
	private MenuItem refreshMenuItem;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private BlinkTimer blinker;
	private int lastRotation = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Playlist playlist;
	private CacheBinding playlistHolder;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioService playerService;
	private CacheCheckTask cacheCheckTask;
	private String statusText;
	/**
	 * The item whose info is being fetched. While it is non-null, preparing the progress dialog
	 * starts a lookup, and it is saved as a parcelable so a rotation restarts the lookup.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel listener can cancel it.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * hasChangedHtml compares a live item's URL against this value; an equal URL skips the remote
	 * lookup. It is restored from and written to the saved instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * The blink timer is built here rather than in a field initializer because its runnable reads
	 * instance fields. It is started when playback is paused and stopped on Preparing, Playing and
	 * Stopped states.
	 */
	public Audio185930() {
		super();

		blinker = new BlinkTimer(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					// Each tick shows or hides the time label according to the current flag and
					// then flips it, so consecutive ticks alternate visible and invisible.
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs when the player service binds. It adopts or hands over the playlist, refreshes the
		// seek bar and icons, and resumes blinking if the service is paused.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder wraps the service in a holder that is read with get(); the cast assumes
			// only AudioService is bound through this connection.
			playerService = (AudioService) serviceBinder.service.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused when the screen binds needs the blinking time label
			// straight away, because no STATE_CHANGED broadcast will arrive to start it.
			if (playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null) {
				if (playerService != null) {
					boolean isSameAsService = false;
					Playlist servicePlaylist = playerService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// If the service already holds this playlist, use its copy.
						isSameAsService = playlist.isSamePlaylist(servicePlaylist);
						// Adopting the service's instance means the activity and the service now
						// share one object, so index changes on either side are seen by both; the
						// adapter is pointed at it so rows reflect the service's state.
						if (isSameAsService) {
							playlist = servicePlaylist;
							playerService.startIndex = 0;
							playerService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					} else {
						// Hand the local playlist to the service.
						playerService.setPlaylist(playlist);
						// Reset the service's start index to 0 and turn auto-start off whenever
						// its playlist is replaced. The play paths below choose the track
						// explicitly through the TRACK_INDEX extra.
						playerService.startIndex = 0;
						playerService.setAutoStart(false);
					}
					// Autoplay on a first launch, under the same conditions as in
					// refreshPlaylistView. The flag is cleared so that rebinding does not
					// restart playback.
					if (needsPlaylistRefresh) {
						boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
						// For example, a stopped service plays track 0, and a service paused on
						// another screen's playlist is switched to this one. A service that is
						// playing, or is paused on this same playlist, is left untouched.
						if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
							playTrackAt(0);
						}
						needsPlaylistRefresh = false;
					}
				}
			}
			// Icons follow the persisted modes rather than the service's, since getShuffleMode and
			// getRepeatMode read the preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is switched to this screen's own cache file, so the download
	 * and progress state it reports belongs to this list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.service
					.get();
			cacheBound = true;
			cacheService.switchCache("Audio185930_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistHolder = null;
		}
	};

	/**
	 * Refreshes the seek bar and the current time once per second. It re-posts itself only while
	 * the service is playing, and updateSeekBar restarts it on the next Playing state.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				int position;

				if (seekBar != null) {
					position = playerService.getPosition();
					// A position of -1 means the player has none yet, so the label shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (playerService.isPlaying()) {
						// The runnable is posted through the seek bar, so it runs on the UI thread
						// that owns the view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, rejecting files older
	 * than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to playlistReceiver, and the latter leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.action.LOAD", null, this,
				Audio185930_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185930_playlist.json");
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service and saves it
	 * afterwards. A seed playlist carrying the key, current modes and class name is built first,
	 * and the resource array ids go in the intent. The spinner shown here is hidden on
	 * PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio185930_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio185930/playlist_660936_341420_185930";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The seed is put in the manager's static slot before the intent is sent; the receiver
		// later reads the finished playlist from the same slot with getLoadedPlaylist.
		Audio185930_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185930_track_files);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185930_track_titles);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185930_track_descriptions);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185930_track_types);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185930_playlist.json");
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Puts the current playlist into the list, creating the adapter on first use and swapping its
	 * playlist afterwards. It then restores the scroll position saved by savePlaylistState and
	 * performs the one-time autoplay if it is still pending.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio185930));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's private file, which is separate from the shared
			// "AudioActivity" file that holds the shuffle and repeat modes.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int scrollIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollIndex);
				}
			}

			// This mirrors the check in onServiceConnected. Whichever runs second finds
			// needsPlaylistRefresh already false, so track 0 is started at most once.
			if (needsPlaylistRefresh && playlist != null && playerService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this screen's playlist; while it
		// plays another screen's playlist, this screen still shows play.
		boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Colours the player controls. A requestedColor of -1 means "use the toolbar theme's colour"
	 * (the call made in onCreate); any other value comes from the toolbar swatch. Play, pause,
	 * prev, next and the time labels get highlightColor, while shuffle and repeat start with
	 * dimColor until their update methods highlight an active mode.
	 */
	private void applyThemeColors(int requestedColor) {
		if (requestedColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				highlightColor = ThemeUtils.getToolbarColor(
						ThemeUtils.getToolbarTheme(this, toolbarThemeId));
			}
		} else {
			highlightColor = requestedColor;
		}
		// dimColor starts equal to highlightColor. If no toolbar theme is found, both stay the
		// same and active and inactive icons look alike.
		dimColor = highlightColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			dimColor = ThemeUtils.getToolbarColor(
					ThemeUtils.getToolbarTheme(this, toolbarThemeId), highlightColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}

	/**
	 * Looks up the view once and caches it. The label is also the view the blink timer toggles, so
	 * it must be found before blinking can show anything.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * The seek bar is looked up again on every call because onStop drops the cached reference. It
	 * is enabled only while the service plays this screen's playlist, and in that case its max,
	 * progress, time labels, listener and play/pause buttons are all refreshed. Otherwise it is
	 * disabled and left as it is.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.isPlayerReady()) {
					seekBar.setMax(playerService.getDuration());
					// playTrackAt and onStop clear trackTitleView, so after a track change this
					// branch pulls the new title from the service. While the view is still cached,
					// the title comes from broadcasts instead.
					if (trackTitleView == null) {
						setTrackTitle(playerService.getTitle());
					}
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = playerService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the per-second updater for a track that is already playing when the
					// bar is refreshed.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// A drag seeks the player only when it is playing this playlist, but the
						// time label follows the thumb in either case.
						if (fromUser && playerService != null) {
							if (isPlayingCurrentPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * OFF and any unknown mode show the plain repeat icon dimmed, ONE_TRACK shows the repeat-one
	 * icon highlighted, and ALL_TRACKS shows the plain icon highlighted.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_repeat);
		if (shuffle != null) {
			switch (mode) {
				case OFF:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					shuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					shuffle.setColorFilter(ThemeUtils.getColorAttr(Audio185930.this,
							R.attr.colorPrimary));
					shuffle.setColorFilter(highlightColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the icon, then stores its enum
	 * name under REPEAT_MODE in the shared "AudioActivity" preferences, where getRepeatMode reads
	 * it back. A null or empty message suppresses the toast, which the options-menu path uses.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only highlights it; the other cases reset to the
	 * shuffle drawable and dim it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(highlightColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist, shuffling it when turning shuffle on, and then
	 * on the service's playlist. The mode is then persisted under PLAYLIST_MODE and reflected in
	 * the icon. Turning shuffle off only changes the mode field; neither playlist is reordered
	 * here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (playerService != null) {
			servicePlaylist = playerService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Only shuffle service playlists if they're different from the
				// current local playlist.
				boolean reshuffleOk = playlist != null ? !servicePlaylist
						.sharesOrderWith(playlist) : true;
				if (reshuffleOk) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the persisted mode, which defaults to OFF. The fallback chain of local playlist, then
	 * service, then OFF is reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			// The stored string must be an exact constant name, as setRepeatMode writes it;
			// Enum.valueOf throws IllegalArgumentException for any other value.
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (playerService != null) {
				mode = playerService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, with
	 * the playlist and service as fallbacks only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
				MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (playerService != null) {
				mode = playerService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setTrackTitle(String text) {
		// Save the title text so it can be restored when the activity is
		// recreated.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Selects a track locally and asks the service to play it. The item is read through the
	 * adapter, so recyclerView must already have one; with no adapter, no item or no bound
	 * service, only the local index changes. After starting, the service is bound if it is not yet
	 * bound, or else the seek bar is refreshed.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem newItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			newItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (newItem != null && playerService != null) {
			// Start the selected new track.
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setAutoStart(false);
			Intent intent = new Intent(playerService.getPlayAction(), null, this,
					playerService.getClass());
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar fetch the new track's
			// title from the service.
			trackTitleView = null;
			if (serviceBound == false) {
				serviceBinding = true;
				// The same play intent is reused to bind, so the connection callback can reconcile
				// the playlist once the service is up.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * A single Toast is reused, so rapid clicks replace its text instead of queuing several
	 * messages.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Returns true when no TelephonyManager is available; it is false only for devices reporting
	 * PHONE_TYPE_NONE, that is, with no phone radio.
	 */
	private boolean hasTelephony() {
		boolean ok = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23) // Build.VERSION.RELEASE == "6.0"
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * The last step of the ringtone chain. The checks run in order: external storage mounted,
	 * playlist present, index in range, item not a live stream, and for the ringtone type only, a
	 * phone radio present. Each failure shows its own toast. On success the item, playlist folder
	 * and type go to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isInRange(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used when writing system settings is not yet allowed. The request is stored, and on OK the
	 * system "modify settings" screen for this package opens with request code 50;
	 * onActivityResult then continues to requestStoragePermission. The negative button and
	 * cancelling both clear the pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
								startActivityForResult(intent, PERMISSIONS_REQUEST_FROM_SYSTEM_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

}

	/**
	 * Second step of the ringtone chain. The request code passed in (1 to 3) is stored and either
	 * reused as the runtime permission request code, optionally after a rationale dialog, or, if
	 * storage permission is already granted, mapped straight to a RingtoneManager type. For
	 * example, code 2 becomes TYPE_NOTIFICATION and calls setAsRingtone at once.
	 */
	private void requestStoragePermission (int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio185930.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Audio185930.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still holds the code stored at the
										// top, so onRequestPermissionsResult receives the same 1
										// to 3 value.
										ActivityCompat.requestPermissions(Audio185930.this,
												new String[]{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE
												}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio185930.this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The direct path finishes the request here; the other paths clear it in the
			// permission callback or the dialog listeners.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings used in error toasts; any other
	 * value throws, and setAsRingtone only passes these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * The same click listener is attached to both buttons, so it must switch on which; back or
	 * touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Builds share text such as "Song (A, B)" for title "Song", artist "A" and album "B". Details
	 * that are present are joined with ", " inside parentheses, a stream's URL is appended after a
	 * space, and an item with no title falls back to its URL or to "". The result is always
	 * wrapped in the listening_to string.
	 */
	private String buildTrackTitle(AudioItem item) {
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// The URL is appended only in the titled branch; an untitled item already shows
				// its URL as the title.
				if (item.isStream()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Called when a lookup finishes. It clears the task and pending item immediately, then posts
	 * the dialog work to the handler so it runs on the main looper after the current callback
	 * returns. The posted step removes the progress dialog, fills the trackInfo fields and shows
	 * the info dialog.
	 */
	private void showTrackInfo(AudioItem item, TrackResult trackResult) {
		infoLoadTask = null;
		pendingInfoItem = null;
	    if (handler != null) {
		    final TrackResult result = trackResult;
		    final AudioItem saveItem = item;
		    handler.post(new Runnable() {
			    public void run() {
				    removeDialog(DIALOG_INFO_PROGRESS_ID);
				    // With no usable result, only the item's own title is shown and the
				    // server-status block is left empty, which onPrepareDialog hides.
				    if (result == null || result == TrackResult.empty()) {
					    trackInfoTitle = saveItem.title;
					    trackInfoShoutcast = "";
				    } else {
					    String newline = System.getProperty("line.separator");
					    if (result.summary().length() > 0) {
						    trackInfoTitle = saveItem.title + newline + newline
								    + result.summary();
					    } else {
						    trackInfoTitle = saveItem.title;
					    }
					    // A status of 0 is shown as offline. Any other value is shown as online.
					    // Only a live stream's result holds a server status; tag results do not.
					    trackInfoShoutcast = !saveItem.source.isLive() ? "" : (result.online != 0 ? getString(R.string.metadata_status_online)
							    : getString(R.string.metadata_status_offline))
							    + newline
							    + getString(R.string.metadata_current_listeners,
							    result.currentListeners, result.uniqueListeners)
							    + newline
							    + getString(R.string.metadata_peak_listeners, result.peakListeners)
							    + newline
							    + getString(R.string.metadata_max_listeners, result.maxListeners)
							    + newline
							    + getString(R.string.metadata_bitrate, result.bitrate);
				    }
				    // Asset and local tracks show their embedded tags.
				    trackInfoArtist = result != null ? result.artist : "";
				    // Without a result, these fields become "", which onPrepareDialog treats like
				    // null and hides.
				    trackInfoAlbum = result != null ? result.album : "";
				    trackInfoYear = result != null ? result.year : "";
				    trackInfoDescription = saveItem.description;
				    // A fresh lookup starts the dialog scrolled to the top; onPrepareDialog
				    // scrolls to infoScrollY.
				    infoScrollY = 0;
				    showingTrackInfo = true;
				    showDialog(DIALOG_INFO_ID);
				    Audio185930.this.hasChangedHtml(saveItem.url);
			    }
		    });
	    }
	}

	/**
	 * Returns false for a null url and true for any non-null url that differs from lastBadHtml,
	 * including when lastBadHtml itself is null.
	 */
	private boolean hasChangedHtml(String url) {
		boolean changed = false;
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * The common gate for seek, prev/next, button state and broadcast handling: true only when
	 * both exist and the service holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		if (playerService != null && playlist != null) {
			isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
		}
		return isCurrent;
	}

	// True if the cache service has a file on disk for this URI.
	private boolean cachedFileExists(String uri) {
		// The short-circuit order makes sure getFilePath is only called with a bound service and a
		// non-empty URI.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Moves the service to the new playlist, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist already matches the local one, the index search is skipped.
		// When it is a different playlist altogether, the method returns without touching the
		// service. When it is an older copy of the same playlist, the service's current track is
		// located in the new copy: kept by index if that slot still holds it, else found by item,
		// else by URL. For example, index 4 becomes 5 if a track was inserted in front. A service
		// with no playlist simply receives the new one.
		if (playerService != null && newPlaylist != null) {
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The old index is trusted only while the entry at that index is still the
					// item the service is playing.
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
							playerService.getCurrentItem())) {
						AudioItem serviceItem = playerService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(serviceItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isInRange(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new copy takes over the service's playback state, so rows can render playing
				// or paused correctly.
				newPlaylist.playerState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent reachability is delegated to the shared static helper, with the style name
	 * "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The swatch's primary colour paints the controls bar, and its contrasting colour becomes the
	 * highlight through applyThemeColors. -1 for either means the swatch has none, and the theme
	 * colours are kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int contrastingColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrastingColor);
	}

	/**
	 * Sets up the screen. It inflates the controls, wires the buttons, restores the dialog and
	 * title state, then either starts a playlist load or builds the playlist directly from
	 * resources. needsPlaylistRefresh is set only on a fresh launch, so autoplay happens once per
	 * launch and not after rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio185930_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID, the inflated view keeps the id from its own layout, and
			// onToolbarSwatchReady later looks up R.id.music_controls expecting a LinearLayout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// All six control buttons report to onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view is assumed to exist; playTrackAt, the receivers and the click handlers
		// call getAdapter on it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1) {
			accentColor = ColorUtils.getThemeColor(this);
        }
		
		boolean showingInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The info state counts as showing if either a lookup was in flight or the dialog was
			// open; both cases force a fresh playlist load below.
			showingInfo = pendingInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);	
			}
	        progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needsActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsPlaylistRefresh = (savedInstanceState == null);

		// If the manager is already loading or expanding, for example after a rotation during a
		// load, no second request is sent. Only the flags and spinner are restored, and the
		// pending result still arrives through the receiver.
		if (!Audio185930_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this,
		                R.array.Audio185930_track_types, R.array.Audio185930_track_files);
			if (playlistExpandable) {
				// The maximum age of 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is used while
				// the info state is showing.
				needsActionRefresh = true;
				// Load the saved playlist; the maximum age is zero while track info is being shown.
				startPlaylistLoad(showingTrackInfo || showingInfo ?
						0L : 86400000L);
			} else {
				// Else just create a new playlist using the R.array arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built synchronously, so the list is filled here
				// without any manager broadcast.
				expander.key = "Audio185930/playlist_660936_341420_185930";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio185930_track_files, R.array.Audio185930_track_titles,
						R.array.Audio185930_track_descriptions, R.array.Audio185930_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio185930_track_types, R.array.Audio185930_track_files);
				needsActionRefresh = playlistExpandable;
			}
			if (Audio185930_PlaylistManager.isExpanding(this)) {
	            showRefreshProgress();
	        }
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }
	    // Applies theme colours now with -1; onToolbarSwatchReady may recolour the controls later
	    // from the swatch.
	    applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in infoDialogView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. OK and
	 * cancel clear showingTrackInfo, so the dialog is not brought back after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    
	    switch (id) {
			case DIALOG_INFO_ID:
			{
				infoDialogView = LayoutInflater.from(Audio185930.this).inflate(
						R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
						Audio185930.this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
			}
				break;
			case DIALOG_INFO_PROGRESS_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling stops the lookup and forgets the item; removeDialog
								// discards the dialog so the next showDialog builds and prepares a
								// new one.
								if (infoLoadTask != null) {
									infoLoadTask.cancel(true);
									infoLoadTask = null;
									pendingInfoItem = null;
									removeDialog(DIALOG_INFO_PROGRESS_ID);
								}
							}
						});
			}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
	     
	    return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, hiding each section's heading, divider and
	 * text when its value is null or empty. Preparing the progress dialog is where lookups start:
	 * live items use a remote task only when the URL passes hasChangedHtml, assets open a file
	 * descriptor, and other items use a local task. All paths end in showTrackInfo, or in removing
	 * the dialog when nothing is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    
    	switch (id) {
			case DIALOG_INFO_ID:
				if (showingTrackInfo && infoDialogView != null) {
					TextView infoView = (TextView) infoDialogView.findViewById(R.id.title_text);
					if (infoView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							infoView.setText(trackInfoTitle);
						} else {
							infoView.setText(getString(R.string.track_has_no_title));
						}
					}					
					View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
					View artistLine = infoDialogView.findViewById(R.id.artist_line);
					infoView = (TextView) infoDialogView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoArtist);
							infoView.setVisibility(View.VISIBLE);
						}
					}					
					View albumHeading = infoDialogView.findViewById(R.id.album_heading);
					View albumLine = infoDialogView.findViewById(R.id.album_line);
					infoView = (TextView) infoDialogView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoAlbum);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = infoDialogView.findViewById(R.id.year_heading);
					View yearLine = infoDialogView.findViewById(R.id.year_line);
					infoView = (TextView) infoDialogView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoYear);
							infoView.setVisibility(View.VISIBLE);
						}
					}		
					View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
					infoView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoShoutcast);
							infoView.setVisibility(View.VISIBLE);
						}
					}	
					View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
					View descriptionLine = infoDialogView.findViewById(R.id.description_line);
					infoView = (TextView) infoDialogView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (infoView != null) {
							infoView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (infoView != null) {
							infoView.setText(trackInfoDescription);
							infoView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling immediately could be clamped to the old content
							// height.
							final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}	
				}
				break;
			case DIALOG_INFO_PROGRESS_ID:
				if (pendingInfoItem != null) {
					final AudioItem pendingItem = pendingInfoItem;
					if (pendingItem.source.isLive()) {
						boolean needsInfo = hasChangedHtml(pendingItem.url);
						if (needsInfo) {
							pendingInfoItem = pendingItem;
							TrackInfoCallback callback = new TrackInfoCallback() {
								public void onComplete(TrackResult result) {
									showTrackInfo(pendingItem, result);
								}
								public void onTrackInfoException(String error) {
									showTrackInfo(pendingItem, TrackResult.empty());
								}
							};
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoLoadTask = task;
							task.execute(new String[]{pendingItem.url});
						} else {
							showTrackInfo(pendingItem, TrackResult.empty());
						}
					} else {
						pendingInfoItem = pendingItem;
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void onComplete(TrackResult result) {
								showTrackInfo(pendingItem, result);
							}
							public void onTrackInfoException(String error) {
								showTrackInfo(pendingItem, TrackResult.empty());
							}
						};
						if (pendingItem.isLocalAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoLoadTask = task;
							try {
								String assetFile = pendingItem.url;
								// Asset paths are relative to the playlist folder when one is set;
								// for example, folder "sounds" and url "a.mp3" open
								// "sounds/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetFile = folder + "/" + assetFile;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, showing
								// only the item's own title and description.
								e.printStackTrace();
								infoLoadTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_INFO_PROGRESS_ID);
											if (pendingItem != null) {
												showTrackInfo(pendingItem, TrackResult.empty());
											}
										}
									});
								}
							}
						} else {
							final LocalInfoTask task = new LocalInfoTask(callback);
							infoLoadTask = task;
							task.execute(new String[] {
									pendingItem.url });
						}
					}
				} else {
					// Reached when the dialog is prepared with nothing pending, for example
					// restored after its lookup already finished; the dialog is dismissed on the
					// next loop pass.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_INFO_PROGRESS_ID);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Share is forced into the toolbar or removed entirely. The refresh item is kept, and its
	 * reference stored for the spinner, only when needsActionRefresh is set; a spinner requested
	 * earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater applicationMenuInflater = getMenuInflater();
		applicationMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsActionRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRequested) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(applicationMenuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the correct menu items for shuffle and repeat modes.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// The submenus are treated as radio groups: any mode other than SEQUENTIAL checks the "on"
		// item, and unknown repeat modes check "off".
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share, refresh, stop and goto are fully handled here. The shuffle items and, when a playlist
	 * exists, the repeat items update state here, but shuffle items always, and repeat items only
	 * with no playlist, also fall through to the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.share:
			{
				// Share text comes from the service when its player is ready, except when the
				// title is the no_track placeholder; a stream's URL is appended. Without a ready
				// player it comes from the playlist's current item, and with neither, the app name
				// is used.
				String trackText = "";
				if (playerService != null && playerService.isPlayerReady()) {
					String title = playerService.getTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = playerService.getCurrentItem();
					if (item1 != null && item1.isStream()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += item1.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item1 = playlist.currentItem();
						String title = buildTrackTitle(item1);
						if (title.length() > 0) {
							trackText = title;
					    } else {
							trackText = "";
						}
					} 
				}					
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, ColorUtils.getAppName(this,
							accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(sendIntent);
			}
			break;
			case R.id.refresh:
			{
				// Saving the scroll and track state first lets refreshPlaylistView restore the
				// same position after the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist(); // Refresh file URLs and reload
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
			{
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(),
							null, this, playerService.getClass()));
				}
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		
	    if (!handled) {
	    	handled = super.onOptionsItemSelected(item);
	    }
		return handled;
	}

	/**
	 * Context items encode the action in the group id and the row position in the item id, as set
	 * in onCreateRowContextMenu. Groups 1 to 3 start the ringtone chain: settings permission first
	 * if needed, then storage. Group 4 shares, 6 shows info, 11 and 12 download with and without
	 * autoplay, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes
	 * the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int menuGroup = item.getGroupId();
		int menuId = item.getItemId();
		// An item id of -1 carries no row position and is passed to the superclass.
		if (menuId != -1) {
			switch (menuGroup) {
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, menuId);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, menuId);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, menuId);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, menuId);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, menuId);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, menuId);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(menuId);
							if (playlistItem != null) {
								String trackText = buildTrackTitle(playlistItem);
								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to, ColorUtils.getAppName(this,
											accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(menuId);
						if (playlistItem != null) {
							playlistItem.source.isLive();
							// The info task is started when the progress dialog is prepared.
							pendingInfoItem = playlistItem;
							// Showing the progress dialog triggers onPrepareDialog, which reads
							// pendingInfoItem and starts the lookup.
							showDialog(DIALOG_INFO_PROGRESS_ID);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(menuId);
						if (playlistItem != null) {
							if (playlistItem.isDownloadable()) {
                                if (!playlistItem.source.isLive()) {
									if (cacheService != null) {
										cacheService.download(playlistItem.url, false, true); // Autoplay
									} else {
										// Without a bound cache service, the same download is
										// requested through an intent, so the request works
										// whether or not the connection exists.
										Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", playlistItem.url);
										intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(menuId);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(playlistItem.url, false, false); // No autoplay
                                    } else {
                                        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", playlistItem.url);
                                        intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
					}
					break;
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem playlistItem = playlist.getItem(menuId);
							if (playlistItem != null) {
								cacheService.cancelDownload(playlistItem.url);
							}
						}
					}
					break;
				case 14:
					playTrackAt(menuId);
					break;
				case 15:
					playTrackAt(menuId);
					break;
				case 16:
				{
					if (playerService != null) {
						if (playlist != null) {
							// Only act on the current track of the playlist the service is playing.
							boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
							// Pause and stop are sent only for a selectable row of the playlist
							// the service is actually playing; otherwise the item does nothing.
							if (isSamePlaylist && playlist.isSelectable(menuId)) {
								playerService.startIndex = 0;
								playerService.setAutoStart(false);
								startService(new Intent(playerService.getPauseAction(),
										null, this, playerService.getClass()));
							}
						}
					}
					break;
				}
				case 17:
				{
					if (playerService != null) {
						if (playlist != null) {
							// Only act on the current track of the playlist the service is playing.
							boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
							if (isSamePlaylist && playlist.isSelectable(menuId)) {
								playerService.startIndex = 0;
								playerService.setAutoStart(false);
								startService(new Intent(playerService.getStopAction(),
										null, this, playerService.getClass()));
							}
						}
					}
					break;
				}
				case 18:
				{
					if (playerService != null) {
						if (playlist != null) {
							boolean responded = false;
							boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
							if (isSamePlaylist && playlist.isSelectable(menuId)) {
								responded = true;
								playerService.startIndex = 0;
								playerService.setAutoStart(false);
								// For the track in play, playback is restarted from 0 and its
								// cached progress cleared; for any other row only the cached
								// progress is cleared. Rows are redrawn only if something changed.
								playerService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.urlAt(menuId), 0);
								}
							} else {
								if (cacheService != null) {
									cacheService.setProgress(playlist.urlAt(menuId), 0);
									responded = true;
								}
							}
                            if (responded)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
						}
					}
					break;
				}
				case 19:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(menuId);
						if (playlistItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(playlistItem.url);
							} else {
								Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", playlistItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Saves the scroll position and playlist state every time the screen leaves the foreground, so
	 * refreshPlaylistView can restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row under listIndex, plus the player state name and current
	 * track index when a playlist exists, in this activity's private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visiblePosition == -1) { 	// Layout finished but no views visible?
				visiblePosition = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returning from the system settings screen resumes the ringtone chain only if writing
	 * settings is now allowed and a request is still pending; otherwise the request is dropped.
	 * There is no break, so this case also falls through to the superclass call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_FROM_SYSTEM_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Runtime permission answers for codes 1 to 3 set the stored row as ringtone, notification or
	 * alarm sound when granted. The pending request is cleared afterwards in every case, including
	 * denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys written here mirror the ones read in onCreate and must stay identical. The scroll
	 * offset is read live from the dialog's scroll view and saved only while the info dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);		
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRequested);
        savedInstanceState.putBoolean("NeedRefreshAction", needsActionRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
  	}
	
	/**
	 * Binds the player service unless bound or already binding, and registers the three receivers
	 * only while their fields are null, so repeated starts do not double-register. onStop undoes
	 * both.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null,
					this, AudioService.class);
			// The same player type value 0 is sent with the play intent in onClick.
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
			filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
			filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
			filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Called before the connection completes, this usually finds no service and disables the
		// seek bar; onServiceConnected refreshes it again.
		updateSeekBar();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands over the playlist and its current index. Prev and next control the service when
	 * it plays this playlist, and otherwise only move the local selection and redraw rows. Shuffle
	 * toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this,
							playerService.getClass());
					intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(), null, this,
							playerService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this,
							playerService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(playerService.getRewindAction(), null, this,
							playerService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(playerService.getSkipAction(), null, this,
							playerService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache check, unbinds, unregisters receivers and drops the cached views, so onStart and
	 * the lazy lookups re-find them next time.
	 */
	@Override
	protected  void onStop() {
		super.onStop();
	
		if (playlistExpandable && !Audio185930_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Puts the current playlist in the manager's static slot and asks the service to write it to
	 * the JSON file; PLAYLIST_SAVED comes back to the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.action.SAVE", null,
				this, Audio185930_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185930_playlist.json");
		Audio185930_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On returning to this screen, a manager status of EXPANDED triggers a fresh expansion and
	 * SAVED reloads the file. Any other status leaves the playlist unchanged.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status;
			status = Audio185930_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				// Reload a saved playlist that is at most one day old.
				if (status == PlaylistStatus.SAVED) {
					startPlaylistLoad(86400000L);
				}
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in progressRequested and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRequested = false;
		} else {
			progressRequested = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRequested = false;
	}

	@Override
	public void onTrackSelected(int pos) {
		// RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
		if (pos >= 0) {
			playTrackAt(pos);
		}
	}

	/**
	 * Items are added with the action as the group id and the row position as the item id, which
	 * onContextItemSelected decodes. The info entry appears only for a non-null item, and the
	 * ringtone entry only on devices with a phone radio.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int pos) {
		if (playlist != null) {
			if (playlist.isInRange(pos)) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
					menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled) {
					menu.add(4, pos, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Updates the screen from player broadcasts, but only while the service is playing this
	 * screen's playlist; broadcasts about other playlists are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent
							.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
					int playerType = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playerState = AudioService.PlaybackState
							.valueOf(stateString);
					switch (playerState) {
						case Preparing:
							if (playerService != null) {
								setTrackTitle(playerService.getTitle());
							}
							updatePlayPauseButtons(true);
							// Preparing, Playing and Stopped all stop the blinker and force the
							// time label visible, in case blinking left it hidden.
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView
										.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// Reset the seek bar.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView
										.setVisibility(View.VISIBLE);
							}

							// After a stop, the title is cleared unless it already shows the
							// no_track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
	         			break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView
										.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
					}
					// Rows are redrawn after every state change so the playing or paused marker
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlaying = intent
							.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While stopped, any other text becomes ""
					// unless the title already shows no_track, so a stop keeps the title cleared.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (playerService != null) {
						if (playerService.getState() ==
								AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					if (nowPlaying != null) {
						setTrackTitle(nowPlaying);
					}
				} else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// Nothing to do when the track changes.
				} else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's per-track records with the playlist on a background thread
	 * and reports whether anything changed. For each track, the downloaded flag is cleared unless
	 * cleanup is enabled and the file exists; queued tracks are downloaded when prefetch is on;
	 * stale playing or streaming marks on non-current tracks become STOPPED. The current track is
	 * marked STREAMING, PLAYING or PAUSED from the service.
	 */
	final class CacheCheckTask extends AsyncTask {
		Audio185930 activity;
		
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cleanCache = CachePolicy.isCleanupEnabled();
				boolean prefetchAudio = CachePolicy.isPrefetchEnabled();
				if (activity.playerService != null) {
					boolean playingCurrent = activity.playlist.isSamePlaylist(activity.playerService
							.getPlaylist());
					AudioItem currentItem = playingCurrent ? activity.playerService
							.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled on every item, so onStop's cancel(true) ends the
					// pass early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;

							boolean equal = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Clear the cached flag unless cleaning is enabled and the file is on disk.
								if (cacheItem.downloaded && !(cleanCache && activity.cachedFileExists(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (prefetchAudio && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
										&& (!playingCurrent || !equal)) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingCurrent) {
								if (equal) {
									if (activity.playerService.isPlaying()) {
										if (activity.playerService.isStreaming()) {
											activity.cacheService.setStatus(uri,
													CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											activity.cacheService.setStatus(uri,
													CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (activity.playerService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a player service, only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;

							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(cleanCache && activity.cachedFileExists(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			
			Boolean result = new Boolean(changed);
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the list untouched even if its pass found changes.
			if (!isCancelled()) {
				if (changed.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist is synced with the service,
	 * adopted with the current modes, shown and handed to the service when allowed. A missing
	 * saved file triggers expansion from resources, and an expansion error only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean havePlaylist = true;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it holds none or the same playlist.
				if (playerService == null || playerService.getPlaylist() != null
						&& !playerService.getPlaylist().isSamePlaylist(playlist)) {
					// Evaluated against the old local playlist before it is replaced: no service
					// gives false, a service with no playlist gives true, the same playlist gives
					// true and a different one gives false.
					havePlaylist = false;
				}
				// The modes are read before the swap and reapplied, because the loaded copy
				// carries whatever modes it was saved with.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newestPlaylist = Audio185930_PlaylistManager.getLoadedPlaylist();
				if (newestPlaylist != null) {
					syncServicePlaylist(newestPlaylist);
					playlist = newestPlaylist;
					// Preserve RepeatMode and PlaylistMode from previous items.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved again right away, so the file carries the
					// reapplied modes.
					savePlaylist();

					if (havePlaylist) {
						// havePlaylist can only be true when playerService is non-null, so this
						// dereference is guarded by the check above.
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					updateSeekBar();
					if (playerService != null && isPlayingCurrentPlaylist()) {
						if (playerService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, for example one older than the maximum age, so the
				// playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (playerService == null || playerService.getPlaylist() != null
						&& !playerService.getPlaylist().isSamePlaylist(playlist)) {
					havePlaylist = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newestPlaylist = Audio185930_PlaylistManager.getLoadedPlaylist();
				if (newestPlaylist != null) {
					playlist = newestPlaylist;
					// Preserve RepeatMode and PlaylistMode from previous items.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Unlike the loaded case, the playlist is adopted before syncing, so matches
					// in syncServicePlaylist compares the service's copy against the new playlist
					// itself.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (havePlaylist) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.alvilio.canto.som.de.passaros.Audio185930.PlaylistManager.broadcast.ERROR".equals(action)) {
		        String statusString = intent
		        		.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
		        if (statusString != null) {
		        	// PlaylistStatus.valueOf requires the extra to be an exact constant name.
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		        	switch (status) {
		        		case ERROR_EXPANDING:
		        			hideRefreshProgress();
		        			break;
		        		default:
		        			break;
		        	}
		        }
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_INFO_ID = 2;
	private static final int DIALOG_INFO_PROGRESS_ID = 3;
	/**
	 * Request codes 1 to 3 are passed to requestPermissions and stored in pendingRequestCode;
	 * requestStoragePermission and onRequestPermissionsResult map each back to a RingtoneManager
	 * type.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * The startActivityForResult code for the system settings screen; it differs from 1 to 3, so
	 * onActivityResult's switch can tell it apart.
	 */
	private static final int PERMISSIONS_REQUEST_FROM_SYSTEM_SETTINGS = 50;
}
