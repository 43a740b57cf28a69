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

public class Audio185946 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstRun = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable is its only user in
     * this class.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Request codes for the storage permission prompt. Each one also selects the sound type in
     * setSoundWithPermission and onRequestPermissionsResult, so 1, 2 and 3 must stay distinct.
     * Request codes and dialog ids are separate namespaces, so sharing the value 2 with
     * TRACK_INFO_DIALOG causes no clash.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
     * showDialog is called.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAIT_DIALOG = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; only their uniqueness
     * within the bundle matters.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String PROGRESS_VISIBLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Handed to the cache service when it connects, so it reads and writes the cache records kept
     * under this name.
     */
    private static final String CACHE_FILENAME = "Audio185946_cache.dat";
    /**
     * Passed to the playlist manager with every load, save and expand request, so all three work
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio185946_playlist.json";
    /**
     * Keys of the playback snapshot that savePlaybackState writes into this activity's own
     * preferences, next to the saved list position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * View references are looked up lazily. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so the next use finds them again and reloads their content.
     */
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Default ARGB colours for the transport controls and for the shuffle and repeat icons, kept
     * until applyColors replaces them.
     */
    private int controlColor = -536870913;
    private int toolbarColor;
    private int iconTint = -536870913;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect or unbind, so a
     * non-null value does not prove the service is still bound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from connection until onStop unbinds. serviceBinding stops onStart from
     * issuing a second bindService while a bind is still outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart only when null, and unregistered and nulled in onStop, so each is
     * registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Feature switches checked both when building the row context menu and when handling its
     * items.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase of the blinking current-time text, flipped on each blink tick.
     */
    private boolean blinkOn = false;

    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and compared with the no-track string.
     */
    private String statusText;
    /**
     * True only after a fresh create. Whichever of onServiceConnected and refreshList first sees
     * both a playlist and a bound service may auto-start track 0, and then clears the flag.
     */
    private boolean pendingPlaylistLoad;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask activeCacheSync;
    /**
     * Created along with the activity on the main thread, so runnables posted from loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingLoader;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * -1 means not yet resolved; onCreate fills it from the theme, and the share fallback passes
     * it when building the app name.
     */
    int accentColor = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * Set up in onCreate with a vertical LinearLayoutManager. savePlaybackState and refreshList
     * use the layout manager to store and restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when onCreateOptionsMenu removed it; showRefreshProgress and
     * hideRefreshProgress only touch it when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * replay it; it is also saved across recreation together with needRefreshAction.
     */
    private boolean progressVisible;
    private boolean needRefreshAction;
    /**
     * The pending sound request, as a permission request code and a row position, both -1 when
     * nothing is pending. Every outcome of a permission or settings prompt resets them.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;


    /**
     * Binder callback that adopts or seeds the service's playlist, restores the blink and the
     * icons, and, on a fresh create, may start playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() yields the instance, which is
            // then cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused gets the blinking time text, the same cue the
            // Paused broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Without an activity playlist there is nothing to reconcile, and only the icons are
            // updated below.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // An empty service playlist counts as none, so ours is pushed in the else
                    // branch. When the service holds a different non-empty playlist, neither side
                    // changes.
                    if (existingPlaylist != null && existingPlaylist.size() != 0) {
                        // Taking the service's object means the list, the current index and the
                        // service share one Playlist, so later index changes are seen by both.
                        if (playlist.isSamePlaylist(existingPlaylist)) {
                            // Use the service's playlist and let the adapter show it.
                            playlist = existingPlaylist;
                            // startIndex 0 and auto-start off are set each time the service is
                            // handed this playlist in this class: here, in playTrack, and in the
                            // pause, stop and rewind handlers.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }
                        }
                    } else {
                        // No current playlist, update service with our playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }

                    // Operator precedence makes the test stopped || (paused && !samePlaylist). A
                    // stopped service auto-plays track 0, a paused one does so only when it was
                    // paused on another playlist, and a playing one never does.
                    if (pendingPlaylistLoad) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                        pendingPlaylistLoad = false;
                    }
                }
            }

            // The icons follow the stored modes, because loadShuffleMode and loadRepeatMode read
            // preferences first.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
         }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Points the cache service at this activity's cache file before any cache call is made
            // through it.
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending loader tied to the lost connection is dropped.
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. The Paused paths start
     * the timer; Preparing, Stopped and Playing stop it and force the text visible so it never
     * stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling progress loop. It reposts itself one second later only while the service
     * reports playing, so it ends by itself on pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();

                    // A position of -1 means there is no position. The text then shows 0:00, and
                    // the bar, which clamps progress to its range, shows the start.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The check runs after the update, so the final position is still drawn on the
                    // tick in which playback stopped.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track info dialog state. The trackInfo* strings are what onPrepareDialog renders, and
     * trackInfoScrollY restores the dialog's scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * The item whose info is being fetched, null when no lookup is running. It is parcelled in
     * onSaveInstanceState so a running lookup's target survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled in onDestroy and when the wait dialog is cancelled.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live item whose lookup came back as TrackResult.empty(); isNewBadHtml uses
     * it to skip asking again for that URL. Being volatile, a write from a callback on another
     * thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the control bar and the list, restores saved dialog and menu state, and then either
     * builds the playlist at once or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio185946_activity_title);

        // The control bar comes from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();

            if (v == null) {
                // We couldn't inflate the view so hide the stub.
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and wired only if present, so a layout without one of them
        // still works; onClick handles all of their clicks.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list view is required: it is used here, in playTrack and in several handlers without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getThemeColor(this);
        }

        // Set when a track info lookup was running before recreation; it later keeps the one-day
        // max age from being used.
        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            // Dialog state is restored before the playlist request below, because showingTrackInfo
            // and showTrackInfo decide the max age.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Putting the saved title back before any broadcast arrives keeps the bar from showing
            // a blank title after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The menu flags are restored so onCreateOptionsMenu rebuilds the refresh action and
            // its spinner as they were.
            progressVisible = savedInstanceState.getBoolean(PROGRESS_VISIBLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }

        // Only a fresh start, not a recreation, may auto-start playback.
        pendingPlaylistLoad = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is requested from it, and a fixed one
        // is built here.
        if (!Audio185946_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio185946_track_types, R.array.Audio185946_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 1000 * 60 * 60 * 24 = 86,400,000 ms in the normal case. It is 0 when
                // the info dialog was open or a lookup was pending at recreation. The manager
                // applies the value to the stored playlist file.
                long maxAge = 0;
                if (!showingTrackInfo) {
                    if (!showTrackInfo) {
                        maxAge = 1000 * 60 * 60 * 24; // max age of a day
                    }
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is built synchronously from four parallel
                // resource arrays, with the same key, source, stored modes and class name that
                // expandPlaylist uses, and is then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio185946/playlist_660936_341420_185946";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio185946_track_files, R.array.Audio185946_track_titles, R.array.Audio185946_track_descriptions, R.array.Audio185946_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so no new request is made; its result arrives later
            // through PlaylistManagerReceiver. Only a fresh create recomputes the flags, since a
            // recreation restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio185946_track_types, R.array.Audio185946_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio185946_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display when one is returned, and otherwise stays
        // -1.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means there is no accent yet, so the colours come from the toolbar theme;
        // onToolbarSwatchReady calls this again with the palette accent.
        applyColors(-1);
    }

    /**
     * The info dialog's scroll offset is read from its ScrollView only while the dialog is
     * showing; otherwise the previous trackInfoScrollY is kept unwritten.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup in progress is saved as its item, so onCreate can tell that the wait dialog was
        // up.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(PROGRESS_VISIBLE_KEY, progressVisible);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);

        // The status text is saved so onCreate can restore the title before any broadcast arrives.
        outState.putString(STATUS_TEXT_KEY, statusText);
   }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags a teardown for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running track info lookup so its callback does not act on a destroyed activity;
     * the service was already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        // Dropping these references ends any hand-over a late callback might still try to make.
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the fixed "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A palette of -1 leaves the bar background alone. The accent goes to applyColors, where -1
     * also falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int palette, int accent) {
        if (palette != -1) {
            toolbarColor = palette;
            LinearLayout playControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(accent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps the storage permission result back to a sound type and applies it to the pending row.
     * The pending request is cleared whatever the outcome, including for codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // Only the first grant is read, since each request asks for exactly one
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the write-settings screen. The result code is not read; the
     * permission is checked directly. If it is granted and a request is pending, the request moves
     * on to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView for onPrepareDialog to fill.
     * WAIT_DIALOG is an indeterminate progress dialog whose cancel aborts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // saving the scroll offset once the dialog is closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case WAIT_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            // Removing the managed dialog makes the next showDialog call
                            // onCreateDialog again, with a fresh instance.
                            removeDialog(WAIT_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh action
     * is kept only when needRefreshAction is set, and a pending spinner request is replayed on it.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that also takes the inflater; its third argument is passed
        // as false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The share text comes from the service when its player is ready, otherwise from the activity
     * playlist's current item, and falls back to the app name when nothing else produced text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPlayerReady()) {
                    String trackTitle = audioService.getTitle();
                    // The service title is left out when it is empty or equal to the no-track
                    // placeholder. A stream then adds a space and its URL.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2= playlist.currentItem();
                    nowPlaying = getNowPlayingText(item2);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop goes to the service as a started-service intent carrying its stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The list position is saved first, so the reload after expansion can scroll back to
            // it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items return false, so the superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // This screen answers with a fixed no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * TRACK_INFO_DIALOG copies the saved trackInfo* fields into the view. WAIT_DIALOG starts the
     * lookup for pendingTrackItem each time it is shown.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView text;
						View line;
						View header;

						// A missing title falls back to the no-title string. Artist, album, year,
						// status and description instead hide their heading, divider and text when
						// null or empty.
						text = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (text != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text.setText(trackInfoTitle);
                            } else {
                                text.setText(getString(R.string.track_has_no_title));
                            }
						}

						header = trackInfoView.findViewById(R.id.artist_heading);
						line = trackInfoView.findViewById(R.id.artist_line);
						text = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						text = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						text = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						text = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);
                                // The scroll offset is applied in a posted runnable, so it runs
                                // after the new text has been laid out.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo( 0, trackInfoScrollY);
                                        }
                                    });
                                }
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
				}
                break;
			case WAIT_DIALOG: {
                // There are three lookup paths: live items go to RemoteInfoTask unless their URL
                // is the last bad one, asset items go to AssetInfoTask, and other local items go
                // to LocalInfoTask. Each callback clears the lookup state and posts its UI work
                // through the handler.
                final AudioItem item = pendingTrackItem;
				if (item != null) {
				    if (item.source.isLive()) {
                        // A URL whose last lookup gave an empty result is not requested again; it
                        // goes straight to showTrackInfo with an empty result.
                        if (isNewBadHtml(item.url)) {
                            // call the loader and tell it to process the resource
                            pendingTrackItem = item;
                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onComplete(TrackResult result) {
                                    // A callback that arrives while the activity is finishing only
                                    // clears the lookup state.
                                    if (isFinishing()) {
                                        trackInfoLoader = null;
                                        pendingTrackItem = null;
                                        return;
                                    }
                                    if (result != null) {
                                        showTrackInfo(item, result);
                                        // Compared by reference with TrackResult.empty(). An empty
                                        // answer marks this URL as bad, so the next request for it
                                        // skips the remote lookup.
                                        if (result == TrackResult.empty()) {
                                            lastBadHtml = item.url;
                                        }
                                    } else {
                                        // A null result, which onTrackInfoException also produces,
                                        // clears the state and posts the closing of the wait
                                        // dialog together with a failure toast naming the track.
                                        trackInfoLoader = null;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(WAIT_DIALOG);
                                                    String message = getString(R.string.unable_getting_track_info, item.title);
                                                    Toast.makeText(Audio185946.this, message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onTrackInfoException(String error) {
                                    onComplete(null);
                                }
                            };

                            // The task is stored before execute, so a cancel of the wait dialog
                            // can reach it at once.
                            RemoteInfoTask localLoader = new RemoteInfoTask(listener);
                            trackInfoLoader = localLoader;
                            localLoader.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onComplete(TrackResult result) {
                                if (isFinishing()) {
                                    trackInfoLoader = null;
                                    pendingTrackItem = null;
                                    return;
                                }
                                if (result != null) {
                                    showTrackInfo(item, result);
                                } else {
                                    trackInfoLoader = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(WAIT_DIALOG);
                                                String message = getString(R.string.unable_getting_track_info, item.title);
                                                Toast.makeText(Audio185946.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onTrackInfoException(String error) {
                                onComplete(null);
                            }
                        };

                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "birds" with url "a.mp3" opens "birds/a.mp3", while a null or empty
                        // folder opens "a.mp3".
                        if (item.isLocalAsset()) {
                            AssetInfoTask localLoader = new AssetInfoTask(listener);
                            trackInfoLoader = localLoader;
                            try {
                                String file = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(file);

                                localLoader.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(WAIT_DIALOG);

                                            String message = getString(R.string.unable_getting_track_info, item.title);
                                            Toast.makeText(Audio185946.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset local items are read from their URL by LocalInfoTask.
                            LocalInfoTask localLoader = new LocalInfoTask(listener);
                            trackInfoLoader = localLoader;
                            localLoader.execute(item.url);
                        }
                    }
                } else {
				    if (handler != null) {
				        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(WAIT_DIALOG);
                                String message = getString(R.string.no_selected_track);
                                Toast.makeText(Audio185946.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu agrees with the
     * control-bar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem item2 = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                                    R.id.shuffle_mode_off :
                                                                    R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;

                // Any mode other than the three listed is shown as off.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item2 = submenu.findItem(itemId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Row context items carry the row position as their item id and the action as their group id;
     * an id of -1 means no row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first need the write-settings permission and then the
                // storage permission in setSoundWithPermission. Both steps keep the request code
                // and the position in the pending fields until the request completes or is
                // dropped.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                    }
                    handled = true;
                    break;

                // Shares the selected row's text, which need not be the track now playing; errors
                // are shown as toasts instead.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Opening the wait dialog starts the lookup, since onPrepareDialog reads
                // pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem detailItem = playlist.getItem(itemId);
                        if (detailItem != null) {
                            detailItem.source.isLive();
                            pendingTrackItem = detailItem;
                            showDialog(WAIT_DIALOG);
                        }
                    }

                    handled = true;
                    break;

                // Group 11 downloads with autoplay and group 12 without; live streams and items
                // that are not downloadable are skipped. Without a bound cache service, the same
                // request goes out as a started-service intent.
                case 11:
                    if (playlist != null) {
                        AudioItem detailItem = playlist.getItem(itemId);
                        if (detailItem != null && detailItem.isDownloadable() &&
                            !detailItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(detailItem.url, false, true);
                            } else {
                                Context context = getApplicationContext();
                                Intent cacheIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null,
                                        context, AudioCacheService.class);
                                cacheIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", detailItem.url);
                                cacheIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem detailItem = playlist.getItem(itemId);
                        if (detailItem != null && detailItem.isDownloadable() &&
                            !detailItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(detailItem.url, false, false);
                            } else {
                                Context context = getApplicationContext();
                                Intent cacheIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null,
                                        context, AudioCacheService.class);
                                cacheIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", detailItem.url);
                                cacheIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem detailItem = playlist.getItem(itemId);
                        if (detailItem != null) {
                            cacheService.cancelDownload(detailItem.url);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    playTrack(itemId);
                    handled = true;
                    break;

                case 15:
                    playTrack(itemId);
                    handled = true;
                    break;

                // Pause and stop act only when the service holds this playlist and the row is
                // selectable; they are sent as started-service intents.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // The service is sought back to the start only when it holds this playlist. The
                // cached progress for the row's URL is reset in either case when the cache service
                // is bound, and the list is redrawn when anything changed.
                case 18: {
                    boolean draw = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(itemId), 0);
                            }
                            draw = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(itemId), 0);
                                draw = true;
                            }
                        }

                        if (draw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached file for the row through the bound service, or through a
                // started-service intent when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem detailItem = playlist.getItem(itemId);
                        if (detailItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(detailItem.url);
                            } else {
                                Context context = getApplicationContext();
                                Intent cacheIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", null,
                                        context, AudioCacheService.class);
                                cacheIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", detailItem.url);
                                startService(cacheIntent);
                            }
                        }
                     }
                    handled = true;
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service and registers the three receivers. onStop undoes each step, so
     * broadcasts are received only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                // BIND_AUTO_CREATE creates the service when no instance exists; the START action
                // and player type 0 travel in the bind intent.
                Intent playIntent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // If the service is not connected yet, the bar is disabled here, and onServiceConnected
        // updates it again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and the playback snapshot on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configRetained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * each step of onStart. The cached title and seek bar views are dropped so they are found
     * again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio185946_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (activeCacheSync != null) {
            activeCacheSync.cancel(true);
            activeCacheSync = null;
        }

        // Both flags are reset together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
     * Catches up with manager work that finished while the activity was stopped and its broadcasts
     * went unreceived: an expanded playlist is expanded again, and a saved one is reloaded with a
     * one-day max age.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio185946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Row taps with a negative position are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Adds entries with the row position as item id. Group 6 is track info, and groups 1 to 4 are
     * ringtone, notification sound, alarm sound and share.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isInRange(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int detailId = 6;
                    menu.add(detailId, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // The ringtone entry is offered only on devices that report a phone radio.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Play hands the whole playlist to the service and starts at its current index, or at 0
     * without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, prev and next are sent to it. Otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
     * The expander built here carries only the key, source, modes and class name. The manager
     * takes it from its static slot, expands it from the resource array ids in the intent, saves
     * it and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent playlistIntent = new Intent("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.action.EXPAND", null, context, Audio185946_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio185946/playlist_660936_341420_185946";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The slot must be filled before startService, because the manager reads it while handling
        // this intent.
        Audio185946_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185946_track_files);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185946_track_titles);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185946_track_descriptions);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185946_track_types);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.action.LOAD", null, this, Audio185946_PlaylistManager.class);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The list then
     * scrolls to the position saved by savePlaybackState, or to 0 if none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio185946);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same auto-start rule as onServiceConnected; whichever path runs first with both a
            // playlist and a service does it.
            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Moves the cursor, then starts the track only if the adapter has an item at the index and the
     * service is connected; otherwise only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar reload the title from the
            // service.
            trackTitleView = null;
            // If the service is not bound, the play intent is reused to bind it, and
            // onServiceConnected then updates the bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Keeps the current track of the service's playlist when a newly loaded playlist replaces it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.matches(playlist)) {
                    // A service that holds a different playlist is left untouched and keeps its
                    // own.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only when it points at the item the
                    // service reports as current. Otherwise the item is looked up in the new
                    // playlist, first as an item and then by URL; for example, a track found only
                    // by URL at position 3 gives index 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isInRange(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, which
                // savePlaybackState later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass over the activity's playlist that reconciles cache records with files on
     * disk and with what the service is playing. The activity field must be set before execute,
     * because it is used without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio185946 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The two policy flags are read once per run.
                boolean offlineActive = CachePolicy.isCleanupEnabled();
                boolean pendingQueued = CachePolicy.isPrefetchEnabled();

                if (activity.audioService != null) {
                    boolean playlistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is current, an empty item is used as the playing item.
                    AudioItem playingItem = playlistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked before each track, so the cancel in onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean playingTrack = audioItem.isSameTrack(playingItem);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem item = activity.cacheService.getItem(fromUri);
                                if (item.downloaded) {
                                    // A downloaded record is kept only when cleanup is enabled and
                                    // its file exists; in every other case it is marked as not
                                    // downloaded.
                                    boolean validCache = false;
                                    if (offlineActive) {
                                        if (activity.cacheService != null &&
                                                fromUri != null && fromUri.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(fromUri);
                                            File downloadedFile = new File(filePath);
                                            validCache = downloadedFile.exists();
                                        }
                                    }

                                    if (!validCache) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState status = item.state;
                                // With prefetch enabled, queued tracks are downloaded now, without
                                // autoplay.
                                if (pendingQueued && status == CacheItem.CacheState.QUEUED) {
                                    // Live streams are never downloaded.
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (playlistCurrent && playingTrack) {
                                        // the service is playing this track so the state is correct.
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The track the service is playing gets STREAMING or PLAYING while
                            // playing and PAUSED while paused, and is left alone when stopped.
                            if (playlistCurrent) {
                                if (playingTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                            cacheChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem item = activity.cacheService.getItem(fromUri);
                                if (item.downloaded) {
                                    boolean validCache = false;
                                    if (offlineActive) {
                                        if (activity.cacheService != null &&
                                                fromUri != null && fromUri.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(fromUri);
                                            File downloadedFile = new File(filePath);
                                            validCache = downloadedFile.exists();
                                        }
                                    }

                                    if (!validCache) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled run leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object o) {
            boolean result = (Boolean)o;
            if (!isCancelled()) {
                // refresh the list when the cache status changed
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the mode from the shared AudioActivity preferences, with OFF as the default.
     * Enum.valueOf throws for a name outside the enum, so only names written by setRepeatMode
     * belong under REPEAT_MODE.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The chain of playlist, then service, then OFF runs only when the value above is null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, so refreshList can
     * scroll back. The playlist's state name and current index are stored too, and commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether or not it is playing; most UI updates
     * are limited to that case.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Receives the playback broadcasts registered in onStart, and ignores them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
                    intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);

                    // The STATE extra carries a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the service's title, the pause button and a reset bar.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // The Stopped case may run after onStop cleared seekBar, so the bar is
                        // looked up again. The title is blanked unless it already shows the
                        // no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Playing re-reads the duration and position and restarts the progress
                        // loop through updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so the row states follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move both the bar and the time text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title text until the next title update.
                    String errorMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlaying = "";
                                    }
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's own,
     * is reconciled with the service and is shown again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String action = intent.getAction();

            if ("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only if it had
                // no playlist or held the one being replaced.
                if (audioService != null) {
                    updateService = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist playlistTemp = Audio185946_PlaylistManager.getLoadedPlaylist();
                if (playlistTemp != null) {
                    // Syncing runs before the field is reassigned, so syncServicePlaylist compares
                    // the service with the old playlist; the modes come from preferences rather
                    // than from the loaded file.
                    syncServicePlaylist(playlistTemp);
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // A freshly loaded playlist is saved back straight away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service restarts the blink once its playlist is this one again.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                expandPlaylist();
            } else if ("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    updateService = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist playlistTemp = Audio185946_PlaylistManager.getLoadedPlaylist();
                if (playlistTemp != null) {
                    // Here the modes are applied and the field replaced before syncing, so
                    // syncServicePlaylist compares against the new playlist. No save follows,
                    // since the expand request already asked the manager to save.
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no playlist was handed over.
                hideRefreshProgress();
            } else if ("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING hides the spinner; other statuses are ignored here.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so the save
     * request finds it there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.alvilio.canto.som.de.passaros.Audio185946.PlaylistManager.action.SAVE", null, this, Audio185946_PlaylistManager.class);
        saveIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio185946_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat;
        repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // OFF uses iconTint; ONE_TRACK and ALL_TRACKS use controlColor and differ only in
            // drawable.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle;
        shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL also resets
            // the drawable.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is turned on; turning shuffle off only changes
     * the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list;
        if (audioService != null) {
            list = audioService.getPlaylist();
        } else {
            list = null;
        }
        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean keepPosition = true;
                if (playlist != null) {
                    // If the service's playlist shares its order with ours, the shuffle above
                    // already covers it; otherwise the service's playlist is shuffled on its own.
                    if (list.sharesOrderWith(playlist) == false) {
                        keepPosition = false;
                    }
                } else {
                    keepPosition = false;
                }
                if (!keepPosition) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE, which loadShuffleMode reads.
        SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service, the local playlist, the icon and preferences, in that order,
     * so a later loadRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Play and pause are exclusive: pause shows only while the service is playing and holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts. For example, title "Song",
     * album "Live" and year "1999" give "Song (Live, 1999)", and a title alone gives "Song". A
     * stream adds a space and its URL, and an item without a title gives its URL alone.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlaying += trackAlbum;
                        if (hasArtist) {
                            nowPlaying += ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlaying += trackArtist;
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += trackYear;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }

                if (audioItem.isStream()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.url;
                }
            } else {
                String audioLocation = audioItem.url;
                if (audioLocation != null && audioLocation.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }

        // Every path is wrapped in the listening_to string, including an item with neither title
        // nor URL.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * With accent -1, the control colour comes from the toolbar theme if one is set, and otherwise
     * the previous colour stays; any other accent is used as given. The icon tint is then derived
     * from the theme, with the control colour as its fallback.
     */
    private void applyColors(int accent) {
        if (accent == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                controlColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, themeRes));
            }
        } else {
            controlColor = accent;
        }
        iconTint = controlColor;

        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconTint = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, themeRes), controlColor);
        }

        // The transport buttons and the time texts use the control colour; shuffle and repeat use
        // the icon tint.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Before the menu exists, the request is only recorded in progressVisible. onCreateOptionsMenu
     * then calls this again, which installs the spinner and clears the flag.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItem action = refreshMenuItem;
            int layoutId = R.layout.actionbar_indeterminate_progress;
            MenuItemCompat.setActionView(action, layoutId);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * A null action view brings back the normal refresh icon.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItem action = refreshMenuItem;
            View actionView = null;
            MenuItemCompat.setActionView(action, actionView);
        }
        progressVisible = false;
    }

    /**
     * statusText is updated even without a view, so the text can still be saved and compared when
     * no bar is shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Looked up again on every call, since onStop drops the reference. The bar is enabled only
     * while the service holds this playlist; otherwise it is disabled and left as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // The maximum and the total come from the service's duration; a value of -1 shows
                // as 0:00.
                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String title = audioService.getTitle();
                        setTrackTitle(title);
                    }
                    int newPosition = audioService.getPosition();

                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    newPosition = audioService.getDuration();
                    if (newPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(newPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop is started only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only user drags seek, and
                // only while the service holds this playlist; the time text follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(i);
                                }
                                setCurrentTimeText(TimeFormatter.format(i));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The button visibility follows the service after each update.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Requires mounted external storage and a playlist item at the index. Live streams are refused
     * for all three sound types, and ringtones are refused on devices without a phone radio.
     * Otherwise the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean mediaMounted;
        String state = Environment.getExternalStorageState();
        mediaMounted = true;
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            mediaMounted = false;
        }
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isInRange(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    boolean error = false;
                    if (audioItem.source.isLive()) {
                        error = true;
                        String typeName = getSoundTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            error = true;
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    if (!error) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are valid; any other value throws.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * A missing telephony manager counts as having phone service, so in that case the ringtone
     * option stays available.
     */
    private boolean hasPhoneService() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            result = true;
        } else {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Empty messages are skipped; the reused Toast means quick taps update one message instead of
     * queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Second permission step. It stores the request, then shows a rationale dialog, or requests
     * WRITE_EXTERNAL_STORAGE directly, or applies the sound at once when the permission is already
     * granted. Both request paths end in onRequestPermissionsResult with the same request code.
     */
    private void setSoundWithPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored code, because this listener runs after the
                                // method has returned.
                                ActivityCompat.requestPermissions(Audio185946.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio185946.this.permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio185946.this.permissionRequestCode = -1;
                                Audio185946.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio185946.this.permissionRequestCode = -1;
                        Audio185946.this.pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), ok, cancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Already granted: dispatch by request code and clear the pending fields; an unknown
            // code only clears them.
            switch (permissionRequestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the method reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * First permission step. OK opens the system write-settings screen for this package and
     * onActivityResult continues from there; cancel, back or the negative button drops the
     * request.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio185946.this.permissionRequestCode = -1;
                        Audio185946.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio185946.this.permissionRequestCode = -1;
                Audio185946.this.pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), click, cancel);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, click)
               .setNegativeButton(android.R.string.cancel, click)
               .setOnCancelListener(cancel);

        builder.create().show();
    }

    /**
     * True for a non-null URL other than the last bad one. With lastBadHtml "x", the URL "x" gives
     * false and "y" gives true; a null URL gives false.
     */
    private boolean isNewBadHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state on the calling thread, then posts the dialog update to the UI
     * thread, where the wait dialog is replaced by the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    Audio185946.this.removeDialog(WAIT_DIALOG);
                    String newline = System.getProperty("line.separator");

                    // Compared by reference, so an empty result shows only the title and no status
                    // text.
                    if (result != null && result != TrackResult.empty()) {
                        // A non-empty summary follows the title after a blank line.
                        if (result.summary().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.summary();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 is shown as offline and any other value as online,
                        // followed by the listener and bitrate lines.
                        // Only a live stream's result holds a server status; tag results do not.
                        trackInfoShoutcast = !item.source.isLive() ? "" : "" + (result.online != 0 ? getString(R.string.metadata_status_online) :
								   getString(R.string.metadata_status_offline)) +
								   newline +
                                   getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                   newline +
                                   getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                   newline +
                                   getString(R.string.metadata_max_listeners, result.maxListeners) +
                                   newline +
                                   getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Asset and local tracks show their embedded tags.
                    trackInfoArtist = result != null ? result.artist : "";
                    // The tag fields are taken from the result even when it is empty; a null
                    // result gives empty strings.
                    trackInfoAlbum = result != null ? result.album : "";
                    trackInfoYear = result != null ? result.year : "";
                    trackInfoDescription = item.description;

                    // A newly shown item starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    Audio185946.this.isNewBadHtml(item.url);
                }
            });
        }
    }
}
