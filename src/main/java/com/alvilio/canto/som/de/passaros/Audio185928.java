/*
 * Runs a playlist screen for audio tracks: a RecyclerView of tracks plus play, pause, previous,
 * next, shuffle and repeat controls. Playback itself happens in AudioService, which the activity
 * binds in onStart and unbinds in onStop. The playlist is either built straight from resource
 * arrays in onCreate or, when expandable, loaded, expanded and saved by
 * Audio185928_PlaylistManager, which hands the result back through its static loaded-playlist slot
 * and a broadcast. Broadcasts from the audio service drive the seek bar, time texts, title and
 * buttons. Shuffle and repeat modes are kept in a shared preferences file and pushed to both the
 * local playlist and the service's copy.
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

/**
 * Serves as the click listener for its own control buttons and as the track-click and
 * row-context-menu listener that PlaylistAdapter calls back into, so all list and button input
 * lands in this class.
 */
public class Audio185928 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string by AudioServiceReceiver to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Pending sound request (1 ringtone, 2 notification, 3 alarm) and the track index it applies
     * to, carried across the write-settings screen, the rationale dialog and the runtime
     * permission prompt; -1 in both means nothing is pending, and every end of that flow resets
     * them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colours used until applyThemeColors replaces them; toolbarTextColor paints the
     * transport buttons and texts, iconTintColor the shuffle and repeat indicators in their off
     * state.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int iconTintColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Set in onServiceConnected and kept after a disconnect; only onDestroy clears it, so code
     * guards on null rather than on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBinding stops onStart from issuing a second bindService while one is already in
     * flight; serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    /**
     * Filled only by cacheServiceConnection; while it is null the context menu falls back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheStatusTask cacheStatusTask;

    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    private static boolean sEnabled = true;
    /**
     * Flipped on each blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2): showTrackInfo fills them, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * shown again with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * for id 3 reads it to start the loader, and it is saved as a Parcelable so a recreated
     * activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running info loader; kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoaderTask;
    /**
     * Compared with a live item's URL by isDifferentHtml; when they are equal, the remote lookup
     * is skipped and an empty result is shown instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager
     * (load, expand, save) rather than being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch (no saved state); the first of refreshPlaylistAdapter or
     * onServiceConnected to find both a playlist and a bound service consumes it and may auto-play
     * track 0.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is on screen; saved so the dialog is rebuilt after rotation
     * and read by onCreate to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner once refreshMenuItem is available.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme colour has not been read yet; onCreate fills it once.
     */
    int themeColor = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheSyncTask;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means "not registered".
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Blink tick: shows the current-time text on one call and hides it on the next, which gives a
     * blinking position display while BlinkTimer keeps calling it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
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
     * Polls the service for its position and reposts itself every 1000 ms for as long as the
     * service reports playing; once playback stops the chain simply ends until updateSeekBar posts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The service reference is cleared in onDestroy, so a tick still queued at that point
            // exits here.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none to report; the text then falls back
                // to "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the bound AudioService and reconciles it with this screen's playlist, mode
     * indicators and seek bar.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps the service in a holder read through get(); the cast assumes the
            // START intent bound AudioService itself.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Refreshes the seek bar first so it reflects the service's current track as soon as
            // the connection exists.
            updateSeekBar();
            // A paused service keeps the position text steady instead of blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this screen's playlist without starting
                // playback, so pressing play later has something to play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A fresh launch defers auto-play until the service is connected, then plays the
                // first track once, under the same conditions as in refreshPlaylistAdapter: the
                // service is stopped, or paused on a different playlist.
                if (refreshPending) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the persisted modes, not from the service, so the buttons
            // match what the menus and toggles wrote.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service; no bindService for it appears in this class, so
     * this callback only runs if some other caller binds with it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            // Selects this screen's own cache index file as soon as the service is reachable.
            audioCacheService.switchCache("Audio185928_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the sync task along with the connection.
            cacheSyncTask = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" style.
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission;
     * when the user returns with the permission, the saved request continues to the storage
     * permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    handleStoragePermission(permissionRequestCode, permissionItemId);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        // Always forwarded so the base activity can handle its own request codes.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles every control button wired in onCreate, telling them apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            // Start playing
            if (audioService != null) {
                // Hands the current playlist to the service before each play so the play intent's
                // track index refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or 0 when there is no playlist; the
                // player type extra is always 0 from this screen.
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (i == R.id.pause) {
            // Pause playback
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            // Go to previous track
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {
            // Go to next track
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist the step came from the user rather than from a
                    // track ending.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode mode = getRepeatMode();
            // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the choice
            // and toasting the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the track index (onCreateRowContextMenu adds items as group, index) and
     * the group id picks the action; an id of -1 or an unknown group is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound; without
                // write-settings permission the request is parked in permissionRequestCode and
                // permissionItemId and resumed from onActivityResult.
                case 1:
                    // set ringtone
                    if (allowRingtone) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, trackIndex);
                        } else {
                            handleStoragePermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // set notification sound
                    if (allowNotificationSound) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, trackIndex);
                        } else {
                            handleStoragePermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // set alarm sound
                    if (allowAlarmSound) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, trackIndex);
                        } else {
                            handleStoragePermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // share
                    Intent shareIntent = null;
                    // Shares a "listening to" line built from the track's tags; when that text is
                    // empty the app name is used instead.
                    if (allowShare) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    break;
                case 6:
                    //track info
                    if (playlist != null) {
                        // Records the track and opens the progress dialog; onPrepareDialog for id
                        // 3 then starts the matching info loader.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    //download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live sources and items that are not downloadable are skipped.
                        if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) {
                            break;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise an intent starts AudioCacheService with the URL. This case
                        // passes true where the background case passes false, matching the
                        // AUTOPLAY extra each sends on the intent path.
                        if (audioCacheService!= null) {
                            audioCacheService.download(audioItem.url, false, true);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                    }
                    break;
                case 12:
                    //download in background
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) {
                            break;
                        }
                        if (audioCacheService!= null) {
                            audioCacheService.download(audioItem.url, false, false);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    break;
                case 13:
                    //cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the chosen row.
                case 14:
                    //play
                    playTrackAt(trackIndex);
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    break;
                case 16:
                    //pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isSelectable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    //stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isSelectable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Start over rewinds the service to 0 when it holds this playlist and resets the
                // cached resume position for the row's URL; the list is redrawn only when one of
                // these actually ran.
                case 18:
                    //start over
                    if (audioService != null && playlist != null) {
                        boolean handledAny;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isSelectable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            }
                            handledAny = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            handledAny = true;
                        } else {
                            handledAny = false;
                        }
                        if (handledAny) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    //delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes through the bound cache service when possible, else sends a
                            // DELETE intent carrying the URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",  null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls and list, restores saved state, then obtains a playlist either from
     * resources or from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio185928_activity_title);
        // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout,
        // which onToolbarSwatchReady later looks up as a LinearLayout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached; every control routes its clicks to
        // onClick.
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
        boolean restoringTrackInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes do not resize the RecyclerView itself, so the fixed-size hint applies.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }
        // Saved state restores the track info dialog, the last status title and the refresh-menu
        // flags; restoringTrackInfo becomes true if the dialog was open or an info fetch was in
        // progress.
        if (savedInstanceState != null) {
            restoringTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String title = savedInstanceState.getString("StatusText");
            statusText = title;
            if (title != null) {
                setTrackTitle(title);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play is armed only on a fresh launch, never on recreation.
        refreshPending = savedInstanceState == null;
        // When the manager is not busy, an expandable playlist is loaded from its saved file with
        // a 86,400,000 ms (24 hour) max age, or 0 while a track info dialog is being restored; a
        // plain playlist is built from the resource arrays and shown immediately.
        if (!Audio185928_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio185928_track_types, R.array.Audio185928_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio185928/playlist_660936_341420_185928";
                expander = expander.fromResources(this, R.array.Audio185928_track_files,
                        R.array.Audio185928_track_titles, R.array.Audio185928_track_descriptions,
                        R.array.Audio185928_track_types);
                // The built playlist takes its modes from the persisted preferences and records
                // this class name.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already working and will broadcast its result; on a fresh launch the
            // refresh flags are recomputed, and the spinner is started if an expansion is under
            // way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio185928_track_types, R.array.Audio185928_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio185928_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track details and id 3 is the progress shown
     * while they load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo so the dialog is not rebuilt
                        // after rotation.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoaderTask != null) {
                            trackInfoLoaderTask.cancel(true);
                            trackInfoLoaderTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the toolbar menu; the share item is forced to an always-visible action, and the
     * refresh item survives only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Remembers the refresh item so showRefreshProgress can swap in a spinner; a spinner
        // requested before the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops references to the item and service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoaderTask != null) {
            trackInfoLoaderTask.cancel(true);
            trackInfoLoaderTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions; results not marked handled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // Share prefers the service: its title (unless empty or the no_track text) wrapped
                // in listening_to, plus the stream URL for streams; without a ready player it uses
                // the playlist's current item, and if nothing yields text it shares the app name.
                if (audioService != null && audioService.isPlayerReady()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.currentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            // Saves the scroll position, then asks the manager to rebuild the playlist from
            // resources; PLAYLIST_EXPANDED later replaces the list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                isHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu need a playlist and change modes without a toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            // Always answers with a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the first fully visible row, player state and current track so
        // refreshPlaylistAdapter can scroll back later.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Called each time a managed dialog is shown: id 2 fills the details view, and id 3 starts the
     * loader that matches the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the open flag or an inflated view there is nothing to fill.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each section (artist, album, year, server status, description) shows its heading,
            // divider and text only when its value is non-empty; otherwise all three are GONE so
            // no empty heading remains.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scroll after making the textview visible
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The local copy keeps the callbacks pointing at this track even if trackInfoItem is
            // cleared later.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live sources query the remote server unless the URL equals lastBadHtml, in which
                // case an empty result is shown at once.
                if (audioItem.source.isLive()) {
                    if (isDifferentHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onComplete(TrackResult result) {
                                if (audioItem != null) {
                                    showTrackInfo(audioItem, result);
                                }
                            }

                            @Override
                            public void onTrackInfoException(String error) {
                                if (audioItem != null) {
                                    showTrackInfo(audioItem, TrackResult.empty());
                                }
                            }

                        };
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoLoaderTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onComplete(TrackResult result) {
                            if (audioItem != null) {
                                showTrackInfo(audioItem, result);
                            }
                        }

                        @Override
                        public void onTrackInfoException(String error) {
                            if (audioItem != null) {
                                showTrackInfo(audioItem, TrackResult.empty());
                            }
                        }

                    };
                    // Packaged assets are opened as file descriptors, with the playlist folder
                    // prefixed when set; for example folder "audio" and URL "a.mp3" open
                    // "audio/a.mp3". Other sources are read from their URL by LocalInfoTask.
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoLoaderTask = assetInfoTask;
                        try {
                            String url = audioItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;//get full path
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoaderTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                        trackInfoLoaderTask = localInfoTask;
                        localInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int shuffleId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // shuffleId is reused here for the repeat item's id; any unmatched mode checks
                // "off".
                switch (repeatMode) {
                    case OFF:
                        shuffleId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        shuffleId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        shuffleId = R.id.repeat_mode_all;
                        break;
                    default:
                        shuffleId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleStoragePermission; on a grant the parked track index is
     * sent with sound type 1, 2 or 4 respectively, and the pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes the ad and reacts to the manager's last
     * status: EXPANDED triggers a new expansion, SAVED reloads the file with a 24 hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio185928_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across the configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Writes the dialog, status and refresh state that onCreate reads back; the dialog's scroll
     * offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers the three receivers if they are not yet registered,
     * then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        // The START action and player type 0 are sent with the bind; BIND_AUTO_CREATE creates the
        // service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error,
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
            filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
            filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
            filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The playlist manager's results for this screen: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Covers the case where the service was already bound, so no onServiceConnected will
        // follow.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves the playlist if the manager is idle, cancels the cache task, unbinds
     * the service and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio185928_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are forgotten so the next updateSeekBar and setTrackTitle look them up again and
        // refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar colour as is; the text colour is passed on, where -1
     * again means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds a row's context menu; each item uses its action as group id and the row index as item
     * id, which onContextItemSelected decodes. The ringtone item appears only on devices with a
     * phone radio.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isInRange(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the "listening to" text: title plus an optional parenthesised artist, album, year
     * list, plus the URL for streams; with no title the URL alone is used. For title "Song",
     * artist "A", no album, year "1999" the inner text is "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }
        // The text is always wrapped in listening_to, so the result is non-empty even when the
        // inner text is "".
        return getString(R.string.listening_to, text);
    }

    /**
     * Before API 23 there is no separate write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canModify = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canModify = Settings.System.canWrite(this);
        }
        return canModify;
    }

    /**
     * Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE counts as a device
     * without a cellular radio.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager;
        boolean isCellular = true;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            isCellular = true;
            return isCellular;
        }
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isCellular = true;
        } else {
            isCellular = false;
        }
        return isCellular;
    }

    /**
     * Puts a spinner in the refresh item, or, if the menu has not been built yet, leaves
     * progressStartPending set for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Second step of setting a sound: parks the request, then asks for storage permission (after a
     * rationale dialog when Android suggests one) with checkReason as request code, or starts
     * SetRingtoneService at once if storage is already granted.
     */
    private void handleStoragePermission(int checkReason, int itemId) {
        permissionRequestCode = checkReason;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the parked code because this runs later, from the
                                    // dialog.
                                    ActivityCompat.requestPermissions(Audio185928.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // fall through
                                default:
                                    permissionRequestCode = -1;
                                    permissionItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemId = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    checkReason);
            }
        } else {
            switch (checkReason) {
                case 1:
                    startSetRingtoneService(itemId, 1);
                    break;
                case 2:
                    startSetRingtoneService(itemId, 2);
                    break;
                // Reason 3 (alarm) maps to sound type 4, the value getTypeLabel expects for
                // alarms.
                case 3:
                    startSetRingtoneService(itemId, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Picks the text colour from the swatch or the toolbar theme, derives the indicator tint from
     * the theme given that text colour, and repaints every control; shuffle and repeat get the
     * tint so their "on" states can switch to the text colour.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarThemeId));
            }
        } else {
            toolbarTextColor = swatchTextColor;
        }
        iconTintColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconTintColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarThemeId), toolbarTextColor);
        }
        ImageView toolbarIcon = (ImageView) findViewById(R.id.play);
        if (toolbarIcon != null) {
            toolbarIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarIcon = (ImageView) findViewById(R.id.pause);
        if (toolbarIcon != null) {
            toolbarIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView toolbarText = (TextView) findViewById(R.id.track_title);
        if (toolbarText != null) {
            toolbarText.setTextColor(toolbarTextColor);
        }
        toolbarText = (TextView) findViewById(R.id.time_current);
        if (toolbarText != null) {
            toolbarText.setTextColor(toolbarTextColor);
        }
        toolbarIcon = (ImageView) findViewById(R.id.prev);
        if (toolbarIcon != null) {
            toolbarIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarIcon = (ImageView) findViewById(R.id.next);
        if (toolbarIcon != null) {
            toolbarIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (toolbarIcon != null) {
            toolbarIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (toolbarIcon != null) {
            toolbarIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarText = (TextView) findViewById(R.id.time_total);
        if (toolbarText != null) {
            toolbarText.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is known and holds the same playlist as this screen, whether or not it
     * is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Records statusText even when the title view is missing, so it still reaches the saved state.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Re-reads the seek bar from the layout, enables it only while the service holds this
     * playlist, and fills the max, position, total time and title from a ready player.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is nulled by onStop and playTrackAt, which is what makes the
                    // title refresh here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos;
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second progressUpdater chain while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service is on this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Sets the play or pause button from the service's state each time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the row saved by savePlaylistState, and on a
     * fresh launch may auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio185928));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parses as stopped OR (paused AND holding another playlist): a service paused on
                // this same list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Hands the manager an empty playlist shell (key, source, modes, class name) through its
     * static slot, then asks it to fill it from the resource arrays and save it to the JSON file;
     * the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio185928_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio185928/playlist_660936_341420_185928";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio185928_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio185928_track_files);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio185928_track_titles);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio185928_track_descriptions);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio185928_track_types);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185928_playlist.json");
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshProgress();
    }

    /**
     * The manager reads the playlist from its static slot, so setLoadedPlaylist must come before
     * startService.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.action.SAVE", null,
                this, Audio185928_PlaylistManager.class);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185928_playlist.json");
        Audio185928_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state name and
     * the current index in this activity's preferences; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", listIndex);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    // Carries the service's current track over to the newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // When the service's list is not the old one but is the same playlist as the new
                // one, the new list's current index is taken from the service: its own index if it
                // still points at the current item, otherwise a search of the new list by item and
                // then by URL.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing some other playlist is left untouched and not given
                        // the new list.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isInRange(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service is
                // handed it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then saves it under
     * "REPEAT_MODE"; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The service's playlist may be a different object; it is reshuffled only when it does not
     * already share order with the local list, so a list both hold keeps one order. The mode is
     * saved under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            //note servicePlaylist may not be the same as playlist
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isEqual = playlist != null
                        ? servicePlaylist.sharesOrderWith(playlist) : false;
                if (!isEqual) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL; the playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same scheme for repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * OFF shows the plain icon in the indicator tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the text colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (newMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeAccentColor = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
                    view.setColorFilter(themeAccentColor);
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and only switches to the text colour; other modes reset the
     * icon and use the indicator tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only for a non-null URL different from lastBadHtml; a null URL gives false.
     */
    private boolean isDifferentHtml(String url) {
        return (url != null && !url.equals(lastBadHtml)) ? true : false;
    }

    /**
     * Asks the manager to read the saved playlist file; its age limit in milliseconds goes in the
     * MAX_AGE_MILLISECS extra, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long duration) {
        Intent playlistIntent = new Intent("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.action.LOAD", null,
                this, Audio185928_PlaylistManager.class);
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185928_playlist.json");
        playlistIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(playlistIntent);
    }

    /**
     * First step of setting a sound: parks the request and, on OK, opens the system write-settings
     * screen for this package with request code 50; onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int checkReason, int itemId) {
        permissionRequestCode = checkReason;
        permissionItemId = itemId;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.alvilio.canto.som.de.passaros");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // fall through
                        default:
                            permissionRequestCode = -1;
                            permissionItemId = -1;
                            break;
                   }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }

            });
    }

    /**
     * Selects the row, hands the playlist to the service and sends a play intent with the index;
     * nothing is sent when the adapter has no item there or the service is not yet known.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the connection was lost, the play intent is reused to bind again; otherwise the
            // seek bar is refreshed straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts SetRingtoneService only when external storage is mounted, the index is in range and
     * the track is not live; type 1 (ringtone) further needs a phone radio. Each refusal shows a
     * toast naming the sound type.
     */
    private void startSetRingtoneService(int itemId, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isInRange(itemId)
                        ? playlist.getItem(itemId) : null;
                if (item != null) {
                    boolean isStream = item.source.isLive();
                    if (isStream) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isCellularPhone() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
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
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 exist; any other value throws, which the callers here never pass.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
        switch (type) {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * The same listener is attached to both buttons; callers tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener positiveButtonListener,
            DialogInterface.OnCancelListener dialogCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveButtonListener)
            .setNegativeButton(android.R.string.cancel, positiveButtonListener)
            .setOnCancelListener(dialogCancelListener)
            .create()
            .show();
    }

    /**
     * Reuses one Toast instance and updates its text on each call.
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
     * Clears the pending fetch, then on the handler's thread closes the progress dialog, fills the
     * details fields and shows dialog 2.
     */
    private void showTrackInfo(AudioItem item, TrackResult result) {
        trackInfoLoaderTask = null;
        trackInfoItem = null;
        final AudioItem audioItem = item;
        final TrackResult trackResult = result;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so the dialog work
            // runs there whatever thread the callback arrives on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        // A summary, when present, follows the title after a blank line, as
                        // "Title", separator, separator, summary.
                        if (trackResult.summary().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + trackResult.summary();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero online flag selects the online label. The listener counts and
                        // the bitrate each go on their own line.
                        // Only a live stream's result holds a server status; tag results do not.
                        trackInfoShoutcast = !audioItem.source.isLive() ? "" : (trackResult.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Asset and local tracks show their embedded tags.
                    trackInfoArtist = trackResult != null ? trackResult.artist : "";
                    trackInfoAlbum = trackResult != null ? trackResult.album : "";
                    trackInfoYear = trackResult != null ? trackResult.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing; everything is read through activity, which must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio185928 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCurrentTrack;
                String url;
                CacheItem.CacheState state;
                boolean cleanupEnabled = CachePolicy.isCleanupEnabled();
                boolean prefetchEnabled = CachePolicy.isPrefetchEnabled();
                boolean sameAs = false;
                AudioItem currentItem = null;
                // With a service, each cached entry is checked for its file, queued entries may be
                // prefetched, and playing or streaming marks on tracks other than the service's
                // current one are reset to STOPPED.
                if (activity.audioService != null) {
                    sameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is an empty
                    // placeholder so no row counts as current.
                    currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        url = item.url;
                        isCurrentTrack = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // fileAvailable becomes true only when cleanup is enabled and the
                                // file exists; otherwise a downloaded entry is marked not
                                // downloaded.
                                boolean fileAvailable = false;
                                if (cleanupEnabled && activity.audioCacheService != null && url != null && url.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(url);
                                    File theFile = new File(filePath);
                                    if (theFile.exists()) {
                                        fileAvailable = true;
                                    }
                                }
                                if (!fileAvailable) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            }
                            state = cacheItem.state;
                            if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!sameAs || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // Only the service's current track continues past here, to be marked
                        // STREAMING, PLAYING or PAUSED from the service's state.
                        if (!sameAs || !isCurrentTrack) continue;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                updated = true;
                                continue;
                            }
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            updated = true;
                            continue;
                        }
                        if (!activity.audioService.isPaused()) continue;
                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        updated = true;
                    }
                } else {
                    // Without a service, only the downloaded-file check runs.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;
                        url = item.url;
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (!cacheItem.downloaded) continue;
                            boolean fileAvailable = false;
                            if (cleanupEnabled && activity.audioCacheService != null && url != null && url.length() > 0) {
                                String filePath = activity.audioCacheService.getFilePath(url);
                                File theFile = new File(filePath);
                                if (theFile.exists()) {
                                    fileAvailable = true;
                                }
                            }
                            if (fileAvailable) continue;
                            activity.audioCacheService.setDownloaded(url, false);
                            updated = true;
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updated = false;
            }
            // The flag tells onPostExecute whether any cache entry changed.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            boolean updated = (Boolean) o;
            if (!isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncService;
            String action = intent.getAction();
            if ("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the service is switched to the new list
                // only if it had no list or held the old one.
                syncService = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio185928_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // syncServicePlaylist runs while playlist still holds the old list, so its
                    // matches check compares the service's list against the old one.
                    syncServicePlaylist(newPlaylist);
                    playlist = newPlaylist;
                    // The loaded file's modes are overridden by the persisted preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file falls back to rebuilding the playlist from resources.
                expandPlaylist();
            } else if ("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio185928_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Unlike the load branch, playlist already holds the new list when
                    // syncServicePlaylist runs, and no save is sent because the expand request
                    // asked the manager to save.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here, to stop the spinner; other statuses
                // are ignored.
                String statusValue = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into control updates, ignoring all of them while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
                intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button, starts blinking and resets position to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position, shows the play button and clears the title unless
                    // it is already null or the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    // Playing re-runs updateSeekBar, which restarts the once-per-second position
                    // updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                }
                // Rows are redrawn after every state change so their playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while stopped, a title other than no_track is
                // replaced by an empty one.
                String text = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                // An error message replaces the title when one is supplied.
                String error = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
}
