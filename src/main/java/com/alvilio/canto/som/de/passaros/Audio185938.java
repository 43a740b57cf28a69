/*
 * Runs an audio player screen: it builds or loads a playlist, binds to AudioService to play it,
 * and mirrors the service's state in a list, a seek bar, play and pause buttons, and shuffle and
 * repeat indicators. Loading, expanding and saving the playlist go to Audio185938_PlaylistManager
 * as intents, and the results come back as broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver relays playback state, position, title and error changes, but only while
 * the service is playing this activity's own playlist. Binding and receiver registration are
 * paired between onStart and onStop. Each row's context menu offers track info dialogs, sharing,
 * and setting a track as ringtone, notification or alarm sound behind a settings-then-storage
 * permission chain.
 */
package com.alvilio.canto.som.de.passaros;

import android.Manifest;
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

/**
 * Gets clicks from its music control buttons through onClick, and row taps and row context menus
 * from PlaylistAdapter through the two listener interfaces, so setupList passes the activity to
 * the adapter as both listeners.
 */
public class Audio185938 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Minus one means not read yet; onCreate fills it from the theme, and the share fallbacks pass
	 * it to ColorUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * With pendingIndex, holds the type code (1, 2 or 3) and row position while permission dialogs
	 * or the settings screen are open. Minus one in either means nothing is pending, and every way
	 * out of the permission flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean trackingEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether up navigation has a target.
	 */
	private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

	// Child views used to reduce findViewById() calls.
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	// Track info dialog.
	private View trackInfoView;   // supplied by dialog lifecycle
	/**
	 * showingTrackInfo, trackInfoScrollY and the trackInfo strings are saved in
	 * onSaveInstanceState and restored in onCreate, so an open track info dialog is rebuilt with
	 * the same text and scroll position after recreation.
	 */
	boolean showingTrackInfo;	// activity needs to remember
	int trackInfoScrollY;      // activity needs to remember
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The lookup started by onPrepareDialog; onDestroy or the progress dialog's cancel listener
	 * cancels it, and it is cleared when the lookup completes.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose lookup gave no result, so the next request for the same
	 * URL shows empty info without querying again. The lookup callback writes it, and volatile
	 * makes each write visible to later reads on any thread.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private boolean playlistExpandable;
	private CacheBinding pendingLoad;

	// This field is initialized during service start/bind.
	private AudioService audioService;

	private AudioCacheService cacheService;
	/**
	 * cacheService and cacheBound are set only through cacheConnection. While cacheService is
	 * null, the cache menu actions fall back to starting AudioCacheService with intents.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	// Which context and options menu items are enabled.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Type code for a ringtone; the notification and alarm codes appear as the literals 2 and 3 in
	 * onContextItemSelected.
	 */
	private static final int READ_FILE_PERMISSION = 1;

	// Preferences holding the shuffle and repeat modes.
	private static final String SHARED_PREF = "com.alvilio.canto.som.de.passaros.AudioActivity" ;
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	// Colors applied to the music controls.
	private int toolbarColor;
	private int themeColor = -0x20000001;
	private int controlColor = -0x20000001;

	/**
	 * serviceStarting is set before bindService, and serviceBound once onServiceConnected runs, so
	 * onStart does not bind again while a connection is pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Set true when the instance is retained across a configuration change, and back to false in
	 * onPause.
	 */
	private boolean retained;
	/**
	 * True only on a fresh start with no saved state. Whichever of setupList or onServiceConnected
	 * first finds both a playlist and a service may auto-play track 0, and then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Records that refresh progress was asked for before the options menu created refreshItem;
	 * onCreateOptionsMenu shows it then, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	private String statusText;
	/**
	 * Whether the options menu keeps its refresh item; true only for playlists that the manager
	 * can expand.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	/**
	 * Dialog ids for showDialog and removeDialog: the finished info dialog, and the spinner shown
	 * while the info is fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * permission flow when it sees this code.
	 */
	protected static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * A single toast is reused, so rapid mode toggles replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	// Visibility state of the elapsed time display while blinking.
	private boolean flipFlop = false;

	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; the track info
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation as read in onCreate.
	 */
	private int lastRotation = -1;

	// Post-creation initialization.
	@Override
	public void onCreate(Bundle state) {
		// Allow superclass to do its stuff, including inflating the activity view.
		super.onCreate(state);
		setToolbarTitle(R.string.Audio185938_activity_title);

		// Initialize music control state.
		ImageButton playButton;
		ImageButton pauseButton;
		ImageButton prevButton;
		ImageButton nextButton;
		ImageButton shuffleButton;
		ImageButton repeatButton;

		// Inflate music controls into the main content area.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// Minus one is View.NO_ID, so the inflated root keeps the id from its own layout
			// instead of taking a new one.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up click handlers for music control buttons.
		playButton = this.playButton;
		// A button field that is already set is reused; otherwise the button is looked up once and
		// cached, so updateControls can toggle it without searching the view tree again.
		if (playButton == null) {
			this.playButton = playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = this.pauseButton;
		if (pauseButton == null) {
			this.pauseButton = pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Get handles to shared views.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because unlike the buttons this view is used
		// without a null check. A fixed size tells RecyclerView that changes to the adapter's
		// contents do not change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.accentColor == -1) {
			this.accentColor = ColorUtils.getThemeColor(this);
		}

		// Restore state.
		boolean gettingTrackInfo;
		// On recreation the saved fields come back before the playlist decision below, because
		// that decision depends on whether a track info dialog was open or being fetched.
		if (state != null) {
			boolean showing = this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = state.getString("LastBad7Html");
			trackInfoItem = state.getParcelable("GettingTrackInfo");
			// True if a lookup item was saved or the dialog was showing; either one makes the load
			// below pass an age limit of zero instead of one day.
			gettingTrackInfo = (trackInfoItem != null) ? true : showing;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// Initialize services.
		refreshPending = (state == null);
		// This instance starts its own work only when the manager is neither loading nor
		// expanding. Otherwise it waits for the manager's broadcast and, if an expansion is
		// running, shows the refresh spinner.
		if (!Audio185938_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio185938_track_types, R.array.Audio185938_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0;
				if (!this.showingTrackInfo && !gettingTrackInfo) {
					// Reuse a saved playlist that is less than a day old.
					maxAgeMillis = 24L * 60L * 60L * 1000L;
				}
				// The limit is 24 × 60 × 60 × 1000 = 86,400,000 ms when no track info is involved,
				// and zero with a dialog open or a lookup pending; the result arrives as
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(maxAgeMillis);
			} else {
				// Initialize the playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// expandPlaylist builds with the same key, source, modes and class name, so both
				// paths describe the playlist the same way.
				builder.key = "Audio185938/playlist_660936_341420_185938";
				Playlist.PlaylistExpander parsed = builder.fromResources(this, R.array.Audio185938_track_files, R.array.Audio185938_track_titles,
						R.array.Audio185938_track_descriptions, R.array.Audio185938_track_types);
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays, takes the saved shuffle and repeat modes, and is shown by setupList.
				parsed.source = Playlist.PlaylistSource.AUTOMATIC;
				parsed.shuffleMode = getShuffleMode();
				parsed.repeatMode = getRepeatMode();
				parsed.className = getClass().getName();

				this.playlist = parsed.build();
				setupList();
			}
		} else {
			// A fresh instance that arrives while the manager is busy still has to decide whether
			// it needs the refresh menu item; a recreated one already restored that flag from
			// state.
			if (state == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio185938_track_types, R.array.Audio185938_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Audio185938_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Allow control of media volume from the device volume controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad into the ad placeholder.
		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current screen rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, and then lastRotation stays at minus one.
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Set initial colors for window elements.
		applyColors(-1);
	}

	// Apply new colors, either when they change spontaneously or when switching themes.
	private void applyColors(int themeColor) {
		// Minus one asks for the color to be read from the toolbar theme; if no toolbar theme is
		// set, the previous themeColor is kept.
		if (themeColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.themeColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, theme));
			}
		} else {
			this.themeColor = themeColor;
		}

		// controlColor is the idle tint for the shuffle and repeat indicators. It comes from the
		// toolbar theme, with themeColor as its fallback, and the indicators switch to themeColor
		// when a mode is on.
		controlColor = this.themeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			controlColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, theme), this.themeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
	}

	// Cancel any pending track info lookup.
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling with interruption stops a lookup whose callback would otherwise show a dialog
		// on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	// Bind to the service when activity becomes visible.
	@Override
	protected void onStart() {
		super.onStart();

		// Read here rather than in onCreate, so a preference changed while the activity was
		// stopped applies when it returns.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the media service if necessary. This has the side effect of creating it if necessary.
		if (!this.serviceBound && !serviceStarting) {
			// BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
			// later in serviceConnection.onServiceConnected, which is where audioService is set.
			serviceStarting = true;
			Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the event receivers.
		if (this.audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null, and onStop nulls the field
			// after unregistering, so these registrations stay paired one to one.
			IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
			filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
			filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
			filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Initialize controls.
		updateSeekBar();
	}

	// Stop service when activity is no longer visible.
	@Override
	protected void onStop() {
		super.onStop();

		// Store the playlist for the current activity.
		if (playlistExpandable && !Audio185938_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is written to file only if it can be expanded and the manager is not
			// already saving or expanding; expansions started here ask the manager to save
			// afterwards.
			savePlaylistToFile();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind the media service.
		if (this.serviceBound) {
			// A service that was also started through startService, as playTrack and onClick do,
			// keeps running after unbinding, so playback can go on while the activity is stopped.
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		// Shut off the event receivers.
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clean up external references.
		titleView = null;
		// Both cached views are cleared so that the next setTrackTitle and updateSeekBar look them
		// up again; a null titleView also makes updateSeekBar reload the title from the service.
		seekBar = null;

		// Clean up control state.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Save activity state.
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// The item is saved only while a lookup is running, and onCreate reads its presence as a
		// lookup that was interrupted.
		if (this.trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		state.putString("LastBad7Html", this.lastBadHtml);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing and its view exists;
		// otherwise the key is absent and onCreate falls back to zero.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.progressPending);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}

	// Restore activity state.
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	// Save preferences that depend on changing state.
	@Override
	protected void onPause() {
		super.onPause();

		// Save the last list selection.
		savePreferences();

		// Paired with onRetainCustomNonConfigurationInstance, which sets the flag again when the
		// instance is kept across a configuration change.
		this.retained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Remember that the instance is retained across a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this while handling a configuration change; the superclass result is
		// returned unchanged.
		this.retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Start auto-expand, if necessary.
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed here, so a playlist built from resources skips
		// both the ad refresh and the reload.
		if (playlistExpandable) {
			AdHelper.refresh();

			// Refresh the playlist.
			PlaylistStatus status = Audio185938_PlaylistManager.readStatus(this);
			// EXPANDED starts a new expansion, and SAVED reloads the file with a one-day age
			// limit; any other status does nothing here.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAgeMillis = 24L * 60L * 60L * 1000L;   // 1 day
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	// Service binding handlers.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose service field yields the service through
			// get(), and it must not be null, since the next lines call the service without a
			// check.
			audioService = (AudioService)((ServiceBinder)service).service.get();
			serviceBound = true;
			updateSeekBar();
			// A paused player shows a steady elapsed time rather than a blinking one.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only if it is the same playlist, so the
				// list shows the service's current track and state. An empty or missing service
				// playlist is replaced by this one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy of this playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here on, the activity and its adapter use the object returned by
						// the service.
						playlist = servicePlaylist;
						// Every handoff of a playlist in this class sets startIndex to 0 and turns
						// auto-start off before any play intent is sent.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// refreshPending is set only on a fresh start with no saved state, so the first
				// track plays automatically just once, and only if the service is stopped, or
				// paused on a different list.
				if (refreshPending) {
					boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
					// Track 0 plays only if the service is stopped, or paused on a different
					// playlist; a service paused on this same list keeps its place.
					if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
			// The indicators are refreshed after binding because getShuffleMode and getRepeatMode
			// may ask the service when neither preferences nor a playlist are available.
			refreshModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches AudioCacheService to this activity's cache file; on disconnect, clears
	 * pendingLoad along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheBound = true;
			cacheService.switchCache("Audio185938_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoad = null;
		}
	};

	// Blinks the elapsed time display.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the elapsed time between visible and invisible, so two ticks
				// make one blink. Ticks do nothing until currentTimeView has been looked up.
				if (flipFlop) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				flipFlop = !flipFlop;
			}
		}
	});

	// Periodically update the seek bar while playing.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				SeekBar seekBar = Audio185938.this.seekBar;
				if (seekBar != null) {
					// getPosition gives minus one when there is no position, and the label then
					// shows 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Keep updating as long as the track is playing.
					if (audioService.isPlaying()) {
						// The runnable reposts itself every 1000 ms only while playing, so the
						// loop ends by itself on pause or stop; updateSeekBar starts it again.
						seekBar.postDelayed(Audio185938.this.progressRunnable, 1000);
					}
				}
			}
		}
	};

	// Play the track that was just selected.
	@Override
	public void onTrackSelected(final int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	// Build the context menu for a track.
	@Override
	public void onCreateRowContextMenu(ContextMenu contextMenu, final int position) {
		// Each item added here uses its action as the group id and the row position as the item
		// id; onContextItemSelected decodes them the same way.
		if (playlist != null && playlist.isInRange(position)) {
			// Build a correctly labeled context menu.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone choice is offered only on devices with a phone radio; setAsSound checks
			// this again for type 1.
			if (this.ringtoneEnabled && isPhoneNetwork()) {
				contextMenu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareTrackEnabled) {
				contextMenu.add(MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Start playing the given track through the service.
	private void playTrack(int index) {
		// The selection moves even when nothing can be played yet, so the list shows the chosen
		// row.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// Playback starts only if the adapter has an item at the index and the service is bound.
		// The service gets this playlist first, then a play intent carrying TRACK_INDEX.
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar reload the track title from the
			// service.
			titleView = null;
			// If the service is not bound yet, bindService with the same intent completes the
			// connection, and onServiceConnected then updates the seek bar.
			if (!this.serviceBound) {
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Save the current list selection in persistent storage.
	private void savePreferences() {
		if (this.layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives minus one when no row is fully visible;
			// 0 is stored instead, and setupList then scrolls to the top.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				// No fully visible item.
				first = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (this.playlist != null) {
						// playerState is stored by enum name; currentTrack may be minus one when
						// the playlist has no current item.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Whether the service is playing this activity's playlist.
	private boolean isPlayingPlaylist() {
		// The main guard for the screen: broadcast handling, enabling the seek bar, the pause
		// button and prev/next routing all depend on the service playing a list that
		// isSamePlaylist matches to this one.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	// Return true if the URL is not the last one that gave no stream info.
	private boolean isNewHtml(String html) {
		// Null counts as not new, so a live item with no URL never starts a lookup.
		if (html != null) {
			if (html.equals(this.lastBadHtml)) return false;
			return true;
		} else return false;
	}

	// Return true if the device has a phone radio.
	private boolean isPhoneNetwork() {
		TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as a phone device; only PHONE_TYPE_NONE turns the
		// ringtone options off.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Show indeterminate progress from the menu item position.
	@SuppressWarnings("deprecation")
	private void showRefreshProgress() {
		// If the menu does not exist yet, the request is remembered in progressPending and
		// replayed by onCreateOptionsMenu.
		MenuItem refreshItem = this.refreshItem;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	// Hide the indeterminate progress.
	private void hideRefreshProgress() {
		MenuItem refreshItem = this.refreshItem;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		// Hiding always clears the pending flag, so a spinner requested before the menu existed is
		// not shown later.
		this.progressPending = false;
	}

	// Synchronize the seek bar with the service state and enable/disable as necessary.
	private void updateSeekBar() {
		// The seek bar is looked up on every call and cached, because onStop clears the cached
		// reference.
		SeekBar seekBar = this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; for any other list it
			// stays disabled, so a drag cannot seek another playlist's track.
			if (this.audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				// Until the player is ready, duration and position are not read and the bar rests
				// at zero.
				if (this.audioService.isPlayerReady()) {
					seekBar.setMax(this.audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(this.audioService.getTrackTitle());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = this.audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}
					// A refresh loop starts only while playing; a call while paused draws the
					// current position once.
					if (this.audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so setProgress calls from the progress loop and
						// from broadcasts do not send seeks back to the service. The label follows
						// the drag even if the service has moved to another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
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
				// updateControls runs only in this branch; while the bar is disabled, the buttons
				// keep their last state.
				updateControls(this.audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Show either the play or the pause button.
	private void updateControls(boolean playing) {
		// Pause shows only when the service is playing and the playlist is this one; in every
		// other case play shows.
		boolean showPause = playing && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Reset the seek bar and the elapsed time.
	private void resetSeekBar() {
		// Used when playback stops. The cached bar is reused if present, and the label is reset
		// even when no bar exists.
		SeekBar seekBar = this.seekBar;
		if (seekBar == null) {
			seekBar = this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Hand a new playlist to the service, keeping the current track where possible.
	private void syncPlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the service has no playlist, the new
		// list is handed over without carrying any index or state across.
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.validateState();
				// If the service's list already matches this.playlist, the new list is handed over
				// with its current index unchanged. Otherwise it goes on only if isSamePlaylist
				// accepts it; a different playlist returns early and leaves the service untouched.
				if (!current.matches(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Look up the service's current track in the new list and start from there.
					int currentIndex = current.getCurrentIndex();
					// The service's index is trusted only if it still points at the track being
					// played; otherwise that track is searched for in the new list, first as an
					// item and then by URL. Example: the service says index 3, but index 3 now
					// holds another track; indexOf finds the playing item at 5, and 5 becomes the
					// current index.
					if (currentIndex == -1 || !AudioItem.isSameTrack(current.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem serviceItem = this.audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(serviceItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A track that was not found gives minus one, which fails isInRange and leaves
					// the new list's own index in place.
					if (newPlaylist.isInRange(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so the list rows reflect it after the
				// swap.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	// Set the text for the elapsed time value.
	private void setCurrentTime(String value) {
		// Looked up once and cached; if the view is missing, the text is dropped.
		TextView currentTimeView = this.currentTimeView;
		if (currentTimeView == null) {
			this.currentTimeView = currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	// Set the text for the total time value.
	private void setTotalTime(String value) {
		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView == null) {
			this.totalTimeView = totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	// Update the shuffle mode indicator.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// SEQUENTIAL and any other mode draw the shuffle icon in the idle controlColor.
			// SHUFFLE only retints it with themeColor and keeps whatever drawable is current.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Update the repeat mode indicator.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF and any other mode draw the repeat icon idle, and ONE_TRACK swaps in the
			// repeat-one icon. ALL_TRACKS keeps the plain icon with themeColor, so only its tint
			// tells it apart from OFF.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Set the shuffle mode instead of toggling.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
		// The mode is set on the activity's list and, separately, on the service's list, because
		// after a playlist reload the two may be different objects.
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when sharesOrderWith says it does not share
				// order with the activity's list, so a shared order is not shuffled a second time.
				if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Saved by enum name under SHUFFLE_MODE_KEY, where getShuffleMode reads it back at the
		// next start.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF, AndromoActivity.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		// Null or an empty string suppresses the toast; the menu choices pass null, while the
		// indicator button passes a message.
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	// Set the LoopMode instead of toggling.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
		// The service gets the mode through its setter, while the local playlist field is written
		// directly. The preference is saved either way, so the choice survives even with no
		// playlist or service.
		AudioService service = this.audioService;
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF, AndromoActivity.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	// Get the shuffle mode appropriate for this view.
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
		// While preferences are available, the saved name is the only source; the fallbacks below
		// apply only if getSharedPreferences returns null. Enum valueOf throws
		// IllegalArgumentException for a name that is not a ShuffleMode constant.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF, AndromoActivity.MODE_PRIVATE);
		if (preferences != null) {
			String key = preferences.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(key);
		}
		// Fallback order: the activity's playlist, then the service, then SEQUENTIAL.
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	// Get the repeat mode appropriate for this view.
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF, AndromoActivity.MODE_PRIVATE);
		if (preferences != null) {
			// Same scheme as getShuffleMode, with OFF as the default when nothing is saved.
			String key = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(key);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Update the mode indicators.
	private void refreshModes() {
		// Both indicators are drawn from the resolved modes, so the icons follow the saved
		// preference rather than any one playlist.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Show the playlist in the list view.
	private void setupList() {
		if (this.recyclerView != null) {
			// The adapter is created once; later playlists are swapped into the same adapter with
			// setPlaylist.
			if (this.recyclerView.getAdapter() == null) {
				Context context = this;
				this.recyclerView.setAdapter(new PlaylistAdapter(context, this, this, this.playlist, R.layout.audio_list_row_audio185938));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			// The row saved by savePreferences in onPause is restored every time a playlist is
			// shown, including after reloads.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Same auto-play rule as onServiceConnected. Whichever of the two first finds both
			// service and playlist plays track 0 if needed and clears refreshPending, so it
			// happens at most once.
			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean matches = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				this.refreshPending = false;
			}
		}
	}

	// Start fetching tracks.
	private void expandPlaylist() {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio185938_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.key = "Audio185938/playlist_660936_341420_185938";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		// The manager is seeded with a playlist built only from the key, source, modes and class
		// name. The intent then supplies the resource arrays and asks for the result to be saved
		// to the same JSON file that loadPlaylist reads.
		Audio185938_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185938_track_files);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185938_track_titles);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185938_track_descriptions);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185938_track_types);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185938_playlist.json");
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner shows now and is hidden when PLAYLIST_EXPANDED arrives or an ERROR broadcast
		// carries ERROR_EXPANDING.
		showRefreshProgress();
	}

	// Load and parse the playlist from the filename specified as an Intent extra.
	private void loadPlaylist(long maxAgeMillis) {
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one starts a
		// fresh expansion.
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.action.LOAD", null, this, Audio185938_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185938_playlist.json");
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Save the playlist to the filename specified as an Intent extra.
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.action.SAVE", null, this, Audio185938_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185938_playlist.json");
		// The current playlist goes to the manager through the static setLoadedPlaylist before the
		// intent is sent, so the manager saves this object.
		Audio185938_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	// Update the status text.
	private void setTrackTitle(String value) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can save it and
		// onCreate can show it again.
		this.statusText = value;
		TextView titleView = this.titleView;
		if (titleView == null) {
			this.titleView = titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	// Start blinking the TIME_CURRENT indicator.
	private void startBlink() {
		BlinkTimer blinkTimer = this.blinkTimer;
		// Blinking needs the elapsed time view, which setCurrentTime looks up; the view is made
		// visible when blinking starts.
		if (blinkTimer != null && this.currentTimeView != null) {
			blinkTimer.start();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Stop blinking the TIME_CURRENT indicator.
	private void stopBlink() {
		BlinkTimer blinkTimer = this.blinkTimer;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	// Whether the cache holds a file for the given URI.
	private boolean isCachedFile(String uri) {
		// True only with a bound cache service, a non-empty URI and an existing file at the path
		// the cache reports; CacheSyncTask uses it to decide whether a downloaded flag still
		// holds.
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
	}

	// Return the "listening to" text for a track.
	private String describeItem(AudioItem item) {
		// Builds the track part of the listening_to string: the title with optional details in
		// parentheses, plus the URL for streams, or the URL alone when there is no title.
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Details are joined with ", " in the order album, artist, year, skipping empty
				// ones. Example: title T, album A, no artist and year Y give "T (A, Y)"; title T
				// with only artist B gives "T (B)".
				if (hasAlbum || hasArtist || hasYear) {
					name = title + " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				} else {
					name = title;
				}
				// For a stream, the URL follows after a space, as in "T (B)" plus a space and the
				// stream URL.
				if (item.isStream()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.url;
				}
			} else {
				// Without a title, the URL alone is used; with neither, the name is empty.
				String filename = item.url;
				if (filename != null && filename.length() > 0) {
					name = item.url;
				} else {
					name = "";
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	// Handle track and notification intents from the service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's events do not change this screen.
			if (isPlayingPlaylist()) {
				if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
					intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
					switch (state) {
						// Preparing clears the position and blinks the time while the new track
						// loads; the title is read straight from the service.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updateControls(true);
							startBlink();
							if (Audio185938.this.seekBar != null) {
								Audio185938.this.seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Stopped resets the bar, shows play and blinks. The title is blanked
						// unless it already reads no_track, so the placeholder stays.
						case Stopped:
							resetSeekBar();
							updateControls(false);
							startBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updateControls(true);
							startBlink();
							break;
						// Paused stops the blink. Playing goes through updateSeekBar, which also
						// restarts the one-second progress loop.
						case Paused:
							updateControls(false);
							stopBlink();
							break;
						default:
							break;
					}
					// The rows are redrawn after any state change so they can follow the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
					// Position events move the bar and the label together; with no cached bar, the
					// event is dropped.
					SeekBar seekBar = Audio185938.this.seekBar;
					if (seekBar != null) {
						int positionMillis = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
						seekBar.setProgress(positionMillis);
						setCurrentTime(TimeFormatter.format(positionMillis));
					}
				} else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. When the service is stopped,
					// other text is blanked instead, unless the status already reads no_track,
					// matching the Stopped case above.
					if (value == null || value.length() == 0) {
						value = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							value = "";
						}
					}
					setTrackTitle(value);
				} else if (!"com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)
						&& "com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
					// An error message replaces the title text; a missing message leaves the title
					// as it was.
					String error = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
					if (error != null) {
						Audio185938.this.setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Gets the manager's results; unlike AudioServiceReceiver, it acts whatever the service is
	 * playing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist,
				// or its playlist is the same as the activity's current one. This decides whether
				// the loaded list is pushed to the service below.
				boolean playlistWasPlaying = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio185938_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					// syncPlaylist runs before playlist is reassigned, so its matches check
					// compares the service's list with the previous activity list;
					// PLAYLIST_EXPANDED assigns first and syncs afterwards.
					syncPlaylist(loaded);
					playlist = loaded;

					// The saved preferences overwrite the modes that came with the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setupList();
					refreshModes();

					// The list is written straight back with the current modes; savePlaylistToFile
					// hands this same object to the manager.
					savePlaylistToFile();
					// The list is handed to the service again because syncPlaylist can return
					// early without doing so.
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Redraws after the swap; a paused service gets a steady time instead of a
					// blink.
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState audioState = audioService.getState();
						if (audioState == AudioService.PlaybackState.Paused) {
							stopBlink();
						}
					}
				}
			} else if ("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A NOT_LOADED result falls back to a full expansion, which saves its result.
				expandPlaylist();
			} else if ("com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistWasPlaying = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio185938_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Here playlist is already the new list, so syncPlaylist's matches check
					// compares the service's list with the expanded one.
					syncPlaylist(playlist);
					setupList();
					refreshModes();

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if (!"com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.alvilio.canto.som.de.passaros.Audio185938.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR_EXPANDING status hides the spinner; other statuses are ignored.
				// PlaylistStatus.valueOf needs the exact name of a constant.
				String status = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Handle ringtone updates from the service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Handle special functions for menu items.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row position travels in the item id (see onCreateRowContextMenu); an item id of
		// minus one goes to the superclass.
		int position = item.getItemId();
		boolean handled = (position != -1);
		if (!handled) {
			return super.onContextItemSelected(item);
		} else {
			// The group id names the action; unknown groups reach the superclass through the
			// default branch.
			switch (item.getGroupId()) {
				case MENU_TRACK_INFO:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLive();
							this.trackInfoItem = audioItem;
							// trackInfoItem must be set before showDialog: onPrepareDialog reads
							// it to start the lookup, and onSaveInstanceState saves it while the
							// lookup runs.
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				case MENU_TRACK_PLAY:
					playTrack(position);
					break;
				case MENU_TRACK_PAUSE:
					// Pause and stop act only when the service plays this playlist and the row is
					// selectable; they send the service's own action strings as intents.
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isSelectable(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case MENU_TRACK_RESUME:
					playTrack(position);
					break;
				case MENU_TRACK_STOP:
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isSelectable(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case MENU_TRACK_RESET:
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						// On this playlist, the service seeks to zero and the row's cached
						// progress is reset. On another playlist, only the cached progress is
						// reset, and only with a bound cache service. The rows are redrawn when
						// either happened.
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSelectable(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.urlAt(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.urlAt(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_SET_RINGTONE:
					if (this.ringtoneEnabled) {
						// Settings write access comes first, then storage permission. Without
						// write access, the user is sent to the system settings screen, and
						// onActivityResult resumes the chain.
						if (canWriteSettings()) {
							requestStoragePermission(READ_FILE_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(READ_FILE_PERMISSION, position);
						}
					}
					break;
				case MENU_SET_NOTIFICATION_SOUND:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							// 2 is the notification code and 3 the alarm code;
							// requestStoragePermission maps 3 to sound type 4 for setAsSound.
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case MENU_SET_ALARM_SOUND:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case MENU_TRACK_CACHE_PLAY:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							// Only items that can be downloaded and are not live get cached;
							// others are ignored without a message.
							if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
								if (this.cacheService != null) {
									// The last argument is true here and false for
									// MENU_TRACK_CACHE, as the AUTOPLAY extra is in the intent
									// fallbacks.
									this.cacheService.download(audioItem.url, false, true);
								} else {
									// Without a bound cache service, the request goes out as a
									// DOWNLOAD intent to AudioCacheService.
									Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
									this.startService(intent);
								}
							}
						}
					}
					break;
				case MENU_TRACK_CACHE:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
								if (this.cacheService != null) {
									this.cacheService.download(audioItem.url, false, false);
								} else {
									Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}
					break;
				case MENU_CANCEL_CACHE:
					// Cancelling needs a bound cache service; with none, this choice does nothing.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case MENU_DELETE_FROM_CACHE:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
								this.startService(intent);
							}
						}
					}
					break;
				case MENU_SHARE_TRACK:
					if (!this.shareTrackEnabled) {
						break;
					}
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							// If there is no item for the row, an error toast shows and nothing is
							// shared.
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								// If the description is empty, the app name, found with the accent
								// color, goes into listening_to instead.
								shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, this.accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return handled;
	}

	// Inflate the options menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Enable the Share menu item.
		if (this.shareMenuEnabled) {
			// The share item is pinned to the action bar with its own icon only when sharing is
			// enabled; otherwise it is removed from the menu.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only when the playlist can be refreshed.
		if (this.needRefreshAction) {
			// Keeping refreshItem lets showRefreshProgress and hideRefreshProgress swap its action
			// view. When the item is removed, the reference is cleared, so they only change
			// progressPending.
			this.refreshItem = menu.findItem(R.id.refresh);

			// Show progress that was requested before the menu existed.
			if (this.progressPending) {
				showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Check the current shuffle and repeat modes.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks the off item; any other mode checks the on item.
				MenuItem modeMenu = subMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeMenu != null) {
					modeMenu.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				final int ids[] = {
						R.id.repeat_mode_off,
						R.id.repeat_mode_single,
						R.id.repeat_mode_all
				};
				Playlist.RepeatMode mode = getRepeatMode();
				// The index into ids follows the enum: OFF is 0, ONE_TRACK 1 and ALL_TRACKS 2, so
				// ONE_TRACK checks R.id.repeat_mode_single. A mode not listed keeps index 0.
				int index = 0;
				switch (mode) {
					case OFF:
						index = 0;
						break;
					case ONE_TRACK:
						index = 1;
						break;
					case ALL_TRACKS:
						index = 2;
						break;
				}
				MenuItem modeMenu = subMenu.findItem(ids[index]);
				if (modeMenu != null) {
					modeMenu.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Handle options menu items.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// When the player is ready, the text comes from the service's title, skipped if it
				// is the no_track placeholder, plus the URL of a stream item. Otherwise it comes
				// from the playlist's current item through describeItem.
				if (this.audioService != null && this.audioService.isPlayerReady()) {
					String title = this.audioService.getTrackTitle();
					if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isStream()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += item2.url;
						}
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// Reached only when getCurrentIndex is not minus one.
					shareText = describeItem(this.playlist.currentItem());
				}
				// If nothing was found, the app name, obtained with the accent color, fills
				// listening_to; the send intent is always started for this item.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, this.accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the expansion, so setupList can scroll back to
				// it when the expanded list arrives.
				savePreferences();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are handled only when there is a playlist; without one, the item
				// passes to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	// Restore track info when dialog is re-created.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// The dialog is filled only while showingTrackInfo is true and onCreateDialog has
				// supplied trackInfoView.
				if (!this.showingTrackInfo || this.trackInfoView == null) break;
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, extra stream info, description)
				// shows its heading, divider and text only for a non-empty value and hides all
				// three otherwise. The title always shows, with a placeholder if empty.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied only in the description branch.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the view's queue, so the scroll runs after this method
							// returns and the dialog's content has been set.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG: {
				// Preparing the progress dialog is what starts the lookup; the context menu set
				// trackInfoItem just before calling showDialog.
				final AudioItem item = this.trackInfoItem;
				if (item != null) {
					// Live items go to RemoteInfoTask with their URL; other items have their
					// metadata read from an asset or through LocalInfoTask.
					if (item.source.isLive()) {
						// A URL whose last lookup failed shows empty info at once instead of
						// querying again. lastBadHtml is set on an empty or null result and
						// cleared on success.
						if (isNewHtml(item.url)) {
							this.trackInfoItem = item;
							TrackInfoCallback streamInfoTaskResultListener = new TrackInfoCallback() {
								@Override
								public void onComplete(TrackResult result) {
									// The identity comparison matches the shared
									// TrackResult.empty() object; an exception calls
									// onComplete(null), which also marks the URL.
									if (result == null || result == TrackResult.empty()) {
										Audio185938.this.lastBadHtml = item.url;
									} else {
										Audio185938.this.lastBadHtml = null;
									}
									showTrackInfo(item, result);
								}

								@Override
								public void onTrackInfoException(String error) {
									onComplete(null);
								}
							};
							RemoteInfoTask streamInfoTask = new RemoteInfoTask(streamInfoTaskResultListener);
							this.trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.url });
						} else {
							// showTrackInfo posts to the handler, so the progress dialog is
							// removed after onPrepareDialog returns.
							showTrackInfo(item, TrackResult.empty());
						}
					} else {
						this.trackInfoItem = item;
						TrackInfoCallback metadataTaskResultListener = new TrackInfoCallback() {
							@Override
							public void onComplete(TrackResult result) {
								// The task and item are cleared first, so a later save no longer
								// records a lookup in progress. A null result only removes the
								// spinner.
								trackInfoTask = null;
								trackInfoItem = null;
								Audio185938.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								if (result != null) {
									trackInfoTitle = result.title;
									if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
										trackInfoTitle = item.title;
									}
									trackInfoAlbum = result.album;
									trackInfoArtist = result.artist;
									// An unknown year is empty, which hides the year section.
									trackInfoYear = result.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							}

							@Override
							public void onTrackInfoException(String error) {
								onComplete(null);
							}
						};
						// Assets are opened as file descriptors, with the playlist folder prefixed
						// when one is set. Example: folder sounds and URL a.mp3 open sounds/a.mp3.
						if (item.isLocalAsset()) {
							AssetInfoTask assetMetadataTask = new AssetInfoTask(metadataTaskResultListener);
							this.trackInfoTask = assetMetadataTask;
							try {
								String filename = item.url;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
								assetMetadataTask.execute(fileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								// If the open fails, no task runs, so the state is cleared here
								// and the spinner's removal is posted instead of done inside
								// onPrepareDialog.
								this.trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										}
									});
								}
							}
						} else {
							LocalInfoTask remoteInfoTask = new LocalInfoTask(metadataTaskResultListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { item.url });
						}
					}
				} else {
					// With no item to look up, the spinner is removed on the handler's next turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
				}
				break;
			}
		}
	}

	// Prepare track info state for next track.
	private void setTrackInfo(AudioItem item, TrackResult result) {
		// A live result puts its summary under the title after a blank line and builds the stream
		// block from the online flag and listener counts. Example: title T with summary S gives T,
		// two line separators, then S.
		if (result != null && result != TrackResult.empty()) {
			String newLine = System.getProperty("line.separator");
			if (result.summary().length() > 0) {
				this.trackInfoTitle = item.title + newLine + newLine + result.summary();
			} else {
				this.trackInfoTitle = item.title;
			}
			// Five lines: online or offline status, current and unique listeners, peak, maximum,
			// and bitrate, each from its own format string.
			this.trackInfoShoutcast =
					((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so live track info shows only the title, the stream
		// block and the description.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	// Show the track info dialog on the UI thread.
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// The task and item are cleared before posting, so a cancel that arrives meanwhile finds
		// no task to cancel.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			// The dialog swap is posted to the handler, which runs it on the UI thread whatever
			// thread the callback came from.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.url);
				}
			});
		}
	}

	// Return a newly created dialog appropriate for the message ID.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads for the scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so a dismissed dialog
								// is not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// An indeterminate spinner. Cancelling it cancels the running lookup and removes
				// the dialog, so the next request builds it fresh.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// If no task is running, cancelling only dismisses the dialog without
						// removing it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	// Update the cache status from the file system, under control of the cacheSyncTask.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist, cache service and audio service are read from the
		 * background thread.
		 */
		Audio185938 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
        protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			// Nothing is checked without a playlist and a bound cache service; the result is then
			// false, and onPostExecute does nothing.
			Playlist playlist = this.activity.playlist;
			AudioCacheService cacheService = this.activity.cacheService;
			if (playlist != null && cacheService != null) {
				// With keepCached false, every downloaded flag on the list is cleared; with it
				// true, only entries whose cached file isCachedFile cannot find.
				final boolean keepCached = CachePolicy.isCleanupEnabled();
				final boolean downloadQueued = CachePolicy.isPrefetchEnabled();
				AudioService audioService = this.activity.audioService;
				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, isPlayingPlaylist is false, so every
					// PLAYING or STREAMING entry becomes STOPPED and the current-item block below
					// is skipped.
					AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Cancellation is checked for each row, so the cancel in onStop ends the
						// scan early.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (cacheService.contains(filename)) {
								CacheItem cacheItem = cacheService.getItem(filename);
								// Mark as not downloaded unless it is kept and its file still exists.
								if (cacheItem.downloaded && !(keepCached && this.activity.isCachedFile(filename))) {
									cacheService.setDownloaded(filename, false);
									changed = true;
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// With prefetch on, entries still QUEUED are downloaded now, with
								// the same flags as MENU_TRACK_CACHE.
								if (downloadQueued && cacheStatus == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										cacheService.download(audioItem.url, false, false);
									}
								} else if (cacheStatus == CacheItem.CacheState.PLAYING ||
										cacheStatus == CacheItem.CacheState.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentItem) {
										cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// status as set above.
							if (isPlayingPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only downloaded flags are checked, and playing
					// states are left as they are.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.url;
							if (cacheService.contains(filename)) {
								CacheItem cacheItem = cacheService.getItem(filename);
								if (cacheItem.downloaded && !(keepCached && this.activity.isCachedFile(filename))) {
									cacheService.setDownloaded(filename, false);
									changed = true;
								}
							}
						}
					}
				}
			}
            return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The rows are redrawn only if something changed and the task was not cancelled.
			if (!isCancelled() && changed) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean canWriteSettings() {
		boolean granted = true;
		// Settings.System.canWrite exists from API level 23; below that, no check is made and true
		// is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	private void setAsSound(int index, int type) {
		// Setting a sound requires mounted external storage; otherwise a toast names the sound
		// type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Check that there is a valid playlist.
			AudioItem audioItem = null;
			if (this.playlist != null) {
				if (this.playlist.isInRange(index)) {
					audioItem = this.playlist.getItem(index);
				}
				if (audioItem != null) {
					// A live stream cannot be set as a sound; the toast names the type through
					// getSoundTypeName.
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Type 1, the ringtone, needs a phone radio; the notification and alarm
						// types are allowed on any device.
						if (isPhoneNetwork() || type != 1) {
							// The service gets the item, the playlist folder and the type; its
							// outcome arrives as a RINGTONE_SET or ERROR broadcast to
							// SetRingtoneReceiver.
							Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
							setSoundIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", audioItem);
							setSoundIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							setSoundIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setSoundIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		String result = "";
		// setAsSound uses the type codes 1, 2 and 4; any other value throws, so callers must map
		// menu code 3 to 4 first.
		switch (type) {
			case 1:
				result = getString(R.string.ringtone); break;
			case 2:
				result = getString(R.string.notification_sound); break;
			case 4:
				result = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private void requestStoragePermission(int typeCode, int positionValue) {
		// The pending values are stored first because the permission may be granted later, in
		// onRequestPermissionsResult or after the settings screen.
		pendingRequestCode = typeCode;
		pendingIndex = positionValue;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The explanation dialog comes first when the system says one should be shown; the request
		// itself goes out only after OK, using the stored code.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed; the request follows the user's answer.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// The type code doubles as the permission request code, which
									// onRequestPermissionsResult switches on.
									ActivityCompat.requestPermissions(Audio185938.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingIndex = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						typeCode);
			}
		} else {
			// Already granted: code 1 maps to sound type 1, 2 to 2 and 3 to 4, and the pending
			// values are cleared at once. Example: alarm from the menu sends 3, which setAsSound
			// receives as 4.
			switch (typeCode) {
				case 1:
					setAsSound(positionValue, 1);
					break;
				case 2:
					setAsSound(positionValue, 2);
					break;
				case 3:
					setAsSound(positionValue, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int typeCode, int positionValue) {
		// Settings access is asked for through an explanation dialog; OK opens the system screen
		// for this package, and the result comes back to onActivityResult.
		pendingRequestCode = typeCode;
		pendingIndex = positionValue;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The package URI opens the settings screen directly at this app's
								// entry.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
								startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; the handlers tell them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, the chain continues only if access is now granted
		// and both pending values are set; otherwise the pending request is dropped.
		if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int RequestCode,
	                                       String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the type codes passed by requestStoragePermission, mapped to
		// sound types 1, 2 and 4 as there; a denied or empty result sets nothing.
		switch (RequestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(RequestCode, permissions, grantResults);
				break;
		}
        // Cleared for every request code, granted or not, so a later result cannot act on a stale
        // row.
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
	}

	private void showToast(String newText) {
		if (newText != null && newText.length() > 0) {
			// Empty text is ignored; the toast is created once with empty text, and after that
			// only its text changes.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(newText);
				this.toast.show();
			}
		}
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
	protected boolean isParentReachable() {
		return navigationChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// Minus one means no swatch, and the controls keep their background. The body text color
		// is applied either way, and minus one there makes applyColors read the theme.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this playlist to the service and starts at its current index, or at 0 without
		// a playlist; player type 0 matches the bind intent in onStart.
		if (id ==R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
			return;
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null,
						this, this.audioService.getClass()));
			}
			return;
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass()));
			}
			return;
		} else if (id == R.id.prev) {
			// Prev and next go to the service when it plays this list. Otherwise they only move
			// the list's own selection and redraw, so the next press of play starts from there.
			if (isPlayingPlaylist()) {
				startService(new Intent(this.audioService.getRewindAction(), null,
						this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(this.audioService.getSkipAction(), null,
						this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes and announces the new state in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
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
			}
			return;
		}
	}

	@Override
	public void onBackPressed() {
		// Allow parent to handle back.
		super.onBackPressed();
	}

    /**
     * Context menu group ids: onCreateRowContextMenu adds items with them, and
     * onContextItemSelected switches on them.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_TRACK_PLAY = 14;
    private static final int MENU_TRACK_RESUME = 15;
    private static final int MENU_TRACK_PAUSE = 16;
    private static final int MENU_TRACK_STOP = 17;
    private static final int MENU_TRACK_RESET = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;
    private static final int MENU_TRACK_CACHE_PLAY = 11;
    private static final int MENU_TRACK_CACHE = 12;
    private static final int MENU_CANCEL_CACHE = 13;
}
