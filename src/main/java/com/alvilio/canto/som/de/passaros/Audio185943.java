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
import android.graphics.Color;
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

/**
 * An activity that manages the displaying of and interaction with an audio
 * playlist.
 */
public class Audio185943 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * The receiver for state change broadcasts from the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive a broadcast Intent.
         * 
         * @param context
         *            The context in which to operate.
         * @param intent
         *            The incoming intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this activity's playlist is the one playing.

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play/pause buttons.

                String s = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
                intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is null or not a PlaybackState name, so the service
                // must always send a valid state.
                switch (AudioService.PlaybackState.valueOf(s)) {
                case Preparing:
                    // A new track is cued to play. Update the track title, stop the blinking timer, and reset the seek bar.

                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null) {
                        if (timeCurrent != null) {
                            blinkTimer.stop();
                            // Stopping the blinker can leave the time hidden mid-blink, so it is
                            // made visible again.
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeCurrent("0:00");

                    break;

                case Stopped:
                    // No audio is playing. Reset the seek bar and the time elapsed, show the play button, stop the
                    // blinking timer and clear old track titles but not "No track".

                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeCurrent("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        if (timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                    }

                    // An empty title is written only when the current text is something other than
                    // the "No track" string, so that placeholder stays visible after a stop.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                case Playing:
                    // Audio is playing. Update the seek bar, show the pause button and stop the blinking time
                    // indicator.

                    updateSeekBar();
                    updatePlayPauseButtons(true);

                    if (blinkTimer != null) {
                        if (timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                    }

                    break;

                case Paused:
                    // Audio is paused. Show the play button and start the blinking time indicator.

                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }

                    break;

                default:
                    break;
                }

                // Update the playlist's current track.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // The adapter is refreshed so the row highlight follows the new state.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
                // Audio is playing. Update the seek bar.

                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                    // The position extra sets the bar's progress directly, in the same unit as the
                    // duration given to setMax.
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");

                // Null or empty now-playing text shows "No track". Non-empty text is blanked while
                // the service is stopped, unless "No track" is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // Clear the text if we are now stopped, but leave "No track".

                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored.
            }
            else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // A null error message leaves the current title in place.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The receiver for the results of attempts to set a ringtone, notification
     * sound, or alarm sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receive a broadcast Intent.
         * 
         * @param context
         *            The context in which to operate.
         * @param intent
         *            The incoming intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The receiver for the results of attempts to load or expand a playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive a broadcast Intent.
         * 
         * @param context
         *            The context in which to operate.
         * @param intent
         *            The incoming intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decide whether the service was on this activity's playlist before the field is
                // replaced below. A service with no playlist at all also counts as playing this
                // one, so it is handed the new list.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                                playlist));
                Playlist.RepeatMode repMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio185943_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    syncServicePlaylist(newPlaylist);

                    playlist = newPlaylist;
                    // The saved repeat and shuffle modes override whatever the loaded playlist
                    // carried, so the user's last choice survives a reload.
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saving after a load writes the playlist back through the playlist manager.
                    // The expanded branch below skips this, because the expand request already
                    // asks the manager to save.
                    savePlaylist();

                    // Hand the new playlist to the Audio Service if the old playlist was playing.

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over in this class resets the service's start position to
                        // zero, so the new list starts at the beginning of its current track.
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so build it afresh from the resource arrays.
                expandPlaylist();
            }
            else if ("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                                playlist));
                Playlist.RepeatMode repMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio185943_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Hand the new playlist to the Audio Service if the old playlist was playing.

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if (!"com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent
                        .getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");

                if (s != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();
                        break;
                    }

                    default: {
                        // Ignore other errors here.
                        break;
                    }
                    }
                }
            }
        }
    }

    /**
     * The receiver for the results of attempts to cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receive a broadcast Intent.
         * 
         * @param context
         *            The context in which to operate.
         * @param intent
         *            The incoming intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * An AsyncTask that brings the cache state of the playlist's tracks up to
     * date.
     */
    final class CacheCleanupTask extends AsyncTask {
        /** The activity. */
        Audio185943 activity;

        /**
         * Do nothing when the task is cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * In a background thread, update the cache state of each track and
         * queue downloads where needed.
         * 
         * @param params
         *            The parameters of the task. Not used.
         * @return TRUE if the list needs to be redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateRecyclerView = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean deleteUnusedFiles = CachePolicy.isCleanupEnabled();
                final boolean downloadAllFiles = CachePolicy.isPrefetchEnabled();

                if (activity.audioService != null) {
                    // Check whether we're playing this playlist.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used, so no track of this
                    // list matches as current.
                    AudioItem item = (isPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();

                    // isCancelled is checked on each pass, so onStop can cut a long playlist scan
                    // short.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem tItem = activity.playlist.getItem(i);

                        if (tItem != null) {
                            String fromUri = tItem.url;
                            boolean isCurrentTrack = tItem.isSameTrack(item);
                            CacheItem cacheItem;
                            CacheItem.CacheState cacheState;

                            if (activity.cacheService.contains(fromUri)) {
                                cacheItem = activity.cacheService.getItem(fromUri);

                                // Mark files as not downloaded unless they are kept and still present.

                                if (cacheItem.downloaded
                                        && !(deleteUnusedFiles && activity.isCachedFilePresent(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    updateRecyclerView = true;
                                }

                                cacheState = cacheItem.state;

                                // With the download-all policy, queued tracks are handed to the
                                // cache service, but only cacheable, non-live items. The two false
                                // flags match the prefetch path in onContextItemSelected, which
                                // starts a download without autoplay.
                                if (downloadAllFiles
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queue the content.

                                    if (tItem.isDownloadable() && !tItem.source.isLive()) {
                                        activity.cacheService.download(
                                                tItem.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left over from a track that is
                                    // no longer current is reset to STOPPED.
                                    if (!isPlaying || !isCurrentTrack) {
                                        // Reset state of files no longer
                                        // playing.

                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);

                                        updateRecyclerView = true;
                                    }
                                }
                            }

                            // The current track of the playing list gets a fresh state: STREAMING
                            // or PLAYING while audio plays, or PAUSED. A stopped service leaves
                            // the state as the cache service has it.
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        updateRecyclerView = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        updateRecyclerView = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    updateRecyclerView = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem tItem = activity.playlist.getItem(i);

                        if (tItem != null) {
                            String fromUri = tItem.url;

                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(deleteUnusedFiles && activity.isCachedFilePresent(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                updateRecyclerView = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The flag is boxed because the task is declared with raw Object types.
            return new Boolean(updateRecyclerView);
        }

        /**
         * Get called on a UI thread after execution completes normally. Note
         * that this method is not called if the task is cancelled.
         * 
         * @param result
         *            The result of the computation.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;

            // The unboxing below needs a non-null result, and doInBackground always returns one.
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared across instances of this activity.
     */
    private static boolean firstLaunch = true;
    /**
     * Object to check allowed navigation all the way up to a top-level activity.
     */
    private static NavigationHelper navigationChecker = new NavigationHelper();

    /** The type of player to use. */
    private PlayerType playerType = PlayerType.STREAM;
    /** The playlist to display. */
    private Playlist playlist;
    /** The color of the toolbar. */
    private int toolbarColor;
    /** Whether the playlist is expandable. */
    private boolean playlistExpandable;
    /** Whether this is the initial load of the activity. */
    private boolean initialLoad;
    /** Whether this activity is retaining its instance. */
    private boolean retainingInstance;
    /** Indicates whether binding to the Audio Service is in progress. */
    private boolean serviceBinding = false;
    /** Indicates whether Audio Service is bound. */
    private boolean serviceBound = false;
    /** The Audio Service. */
    private AudioService audioService;
    /** The cache service. */
    private AudioCacheService cacheService;
    /** The cache service binding. */
    private CacheBinding cacheBinding;
    /** Indicates whether the cache service is bound. */
    private boolean cacheBound;
    /** The broadcast receiver for Audio Service. */
    private AudioServiceReceiver audioServiceReceiver;
    /** The broadcast receiver for set ringtone actions. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** The broadcast receiver for PlaylistManager actions. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * An AsyncTask that updates the cache state of the tracks.
     */
    private CacheCleanupTask cacheCleanupTask;
    /** The view of the RecyclerView holding the playlist. */
    protected RecyclerView recyclerView;
    /** The layout manager for the RecyclerView. */
    protected LinearLayoutManager layoutManager;
    /** The Refresh MenuItem. */
    private MenuItem refreshItem;
    /** The color of the player icons and text. */
    private int iconColor = 0xDFFFFFFF;
    /** The color of the mode indicator icons. */
    private int indicatorColor = 0xDFFFFFFF;
    /** Indicates whether to display the playlist refresh menu item. */
    private boolean needRefreshAction;
    /**
     * Indicates whether to start the progress when the refresh menu is ready.
     */
    private boolean startProgressWhenReady;
    /** The view of the track info dialog. */
    private View trackInfoView;
    /** Indicates whether the Track Info dialog is showing. */
    boolean showingTrackInfo;
    /** The AsyncTask that gets track info. */
    TrackInfoTask trackInfoTask;
    /** Previous bad HTML page, to prevent reloading known error pages. */
    volatile String lastBadHtml;
    /** The track whose info we're getting. */
    AudioItem trackInfoItem;
    /** The desired scroll position of the track info panel. */
    int trackInfoScrollY;
    /**
     * Color.WHITE means the default has not been looked up yet. onCreate replaces it on first use.
     */
    int defaultColor = Color.WHITE;

    /** The pending ringtone request code and playlist index. */
    private int pendingType = -1;
    /**
     * -1 in either field means no ringtone request is pending.
     */
    private int pendingIndex = -1;

    /**
     * A Toast that alerts user about various status updates on usage. May be
     * null.
     */
    private Toast toast = null;
    /** Indicates whether use of ringtones is enabled. */
    private boolean ringtoneEnabled = true;
    /** Indicates whether use of notification sounds is enabled. */
    private boolean notificationEnabled = true;
    /** Indicates whether use of alarm sounds is enabled. */
    private boolean alarmEnabled = true;
    /** Indicates whether use of the context-menu share action is enabled. */
    private boolean contextShareEnabled = true;
    /** Indicates whether use of the options-menu share action is enabled. */
    private boolean optionsShareEnabled = true;
    /** The Play button. */
    private ImageButton playButton;
    /** The Pause button. */
    private ImageButton pauseButton;
    /** The Seek bar. */
    private SeekBar seekBar;
    /** The current time TextView. */
    private TextView timeCurrent;
    /** The total time TextView. */
    private TextView timeTotal;
    /** The track title TextView. */
    private TextView trackTitleView;
    /** Indicates whether the blinker is on. */
    private boolean blinkOn = false;
    /** The blinking text status timer task. */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                /**
                 * Update the blinker status. When it was off, start showing it
                 * on. When it was on, start showing it off.
                 */
                @Override
                public final void run() {
                    // Each tick flips the elapsed-time view between visible and invisible, giving
                    // the blink shown while paused.
                    if (timeCurrent != null) {
                        if (blinkOn) {
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        else {
                            timeCurrent.setVisibility(View.INVISIBLE);
                        }

                        blinkOn = !blinkOn;
                    }
                }
            });
    /** The handler for posting work to the UI thread. */
    private final Handler handler = new Handler();
    /** The status string. */
    private String statusText;
    /**
     * The last rotation used to create the current layout.
     */
    private int lastRotation = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service.
         */
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // Get the LocalService instance and save it internally.

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Attempt to update the UI with the data from the service.

            updateSeekBar();

            // Start the blinker if we're paused.

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Give the service our playlist if it has none, or take over the service's playlist if it is the same
            // list.

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                // An empty service playlist is treated like a missing one and replaced with ours.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        // Use the service's copy of the playlist.

                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Replace the adapter's playlist with the new one.

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                else {
                    // The service has no content. Give it the current playlist.

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // This first-launch auto-play runs once, when the service connects, and only if
                // the service is stopped, or paused on another playlist. updateAdapter runs the
                // same check when the playlist arrives after the connection; the flag is cleared by
                // whichever comes first.
                if (initialLoad) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }

                    initialLoad = false;
                }
            }

            // Update shuffle and repeat modes.

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        /**
         * Called when a connection to the Service has been lost. This typically
         * happens when the process hosting the service has crashed or been
         * killed. This does not remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a
         * call to onServiceConnected() when the Service is next running.
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service.
         */
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // Get the LocalService instance and save it internally.

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // Each playlist activity keeps its cache entries in its own file, named after the
            // activity.
            cacheService.switchCache("Audio185943_cache.dat");
        }

        /**
         * Called when a connection to the Service has been lost. This typically
         * happens when the process hosting the service has crashed or been
         * killed. This does not remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a
         * call to onServiceConnected() when the Service is next running.
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Only the binding is dropped here. cacheService still refers to the old instance
            // until the next connection.
            cacheBinding = null;
        }
    };

    /**
     * Get a TrackLabel for the audio item.
     * 
     * @param ai
     *            The audio item. A null value is allowed.
     * @return A label for the track.
     */
    private String getTrackLabel(AudioItem ai) {
        String trackLabel;

        if (ai != null) {
            String name = ai.title;

            if (name != null && name.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    trackLabel = name + " (";

                    if (haveArtist) {
                        trackLabel += artist;

                        if (haveAlbum) {
                            trackLabel += (", " + album);
                        }

                        if (haveYear) {
                            trackLabel += (", " + year);
                        }
                    }
                    else {
                        if (haveAlbum) {
                            trackLabel += album;

                            if (haveYear) {
                                trackLabel += (", " + year);
                            }
                        }
                        else {
                            if (haveYear) {
                                trackLabel += year;
                            }
                        }
                    }

                    trackLabel += ")";
                }
                else {
                    trackLabel = name;
                }

                if (ai.isStream()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }

                    trackLabel += ai.url;
                }
            }
            else {
                String loc = ai.url;

                if (loc != null && loc.length() > 0) {
                    trackLabel = ai.url;
                }
                else {
                    trackLabel = "";
                }
            }
        }
        else {
            trackLabel = "";
        }

        trackLabel = getString(R.string.listening_to, trackLabel);

        return trackLabel;
    }

    /**
     * Make sure the app may write to external storage, then set the track as a
     * sound. Request codes 1, 2 and 3 stand for ringtone, notification sound
     * and alarm sound.
     * 
     * @param rsType
     *            The request code of the sound to set.
     * @param position
     *            The position of the track in the playlist.
     */
    private void ensureStoragePermission(int rsType, int position) {
        // The request is remembered in fields because the permission answer arrives later, in
        // onRequestPermissionsResult, keyed by the same request code, 1, 2 or 3.
        pendingType = rsType;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Once the user positively responds by clicking OK, request the permission.

                                    ActivityCompat.requestPermissions(Audio185943.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingType);
                                    // The request code doubles as the sound type, so
                                    // onRequestPermissionsResult can tell which sound to set.
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Intentional drop through.

                                default:
                                    // Declining or dismissing clears the pending request, so a
                                    // later permission result cannot act on a stale track.
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                // Request the permission right away. Either the user has never seen the dialog,
                // or they checked "Never ask again".

                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        rsType);
            }
        }
        else {
            // The permission is already granted. Carry on.

            switch (rsType) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // The pending request is always cleared once it has been handled or ignored.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Create a playlist and show it in a RecyclerView.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title, if enabled.

        setToolbarTitle(R.string.Audio185943_activity_title);

        // Inflate the music controls.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        View view;

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // Inflate returns a reference to the inflated layout.
            view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Changes in content do not change the layout size of the RecyclerView.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while the field still holds the WHITE marker.
        if (defaultColor == Color.WHITE) {
            defaultColor = ColorUtils.getThemeColor(this);
        }

        // True when a track-info request survived re-creation, which forces a fresh playlist load.
        boolean restored = false;

        if (savedInstanceState != null) {
            // Check whether we were getting track info when our saved state was
            // saved.

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Retrieve the saved audio item. Update this flag if we have one.

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restored = true;
            }

            // Retrieve the track info. This might be null, but that's OK.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Retrieve the status text.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Flag that we're doing the initial load, but don't do it again if we re-create the activity.

        initialLoad = (savedInstanceState == null);

        // While the playlist manager is already loading or expanding, no new request is sent. The
        // flags are recomputed only on a fresh start, and the saved ones are kept after
        // re-creation.
        if (!Audio185943_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio185943_track_types,
                    R.array.Audio185943_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; a fresh load accepts a saved playlist up to a day old.

                needRefreshAction = true;

                // A restored track-info request or dialog asks for a max age of 0 ms. Any other
                // launch accepts a saved playlist up to 86400000 ms old, which is 24 × 60 × 60 ×
                // 1000, one day.
                startPlaylistLoad(showingTrackInfo || restored ? 0
                        : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio185943/playlist_660936_341420_185943";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio185943_track_files,
                        R.array.Audio185943_track_titles,
                        R.array.Audio185943_track_descriptions,
                        R.array.Audio185943_track_types);
                // A fixed playlist is built straight from the resources, with the saved modes
                // applied.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                updateAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio185943_track_types,
                        R.array.Audio185943_track_files);
            }

            if (Audio185943_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress.

                showRefreshProgress();
            }
        }

        // The volume keys control the music stream.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad layout.

        AdHelper.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial rotation.

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The rotation is kept for later layout checks.
            lastRotation = display.getRotation();
        }

        // Set the initial colors to the defaults.

        applyColors(Color.WHITE);
    }

    /**
     * Set the layout of the activity.
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Create a dialog on request.
     * 
     * @param id
     *            The ID of the dialog to create.
     * @return The newly created Dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2: // Track info
        {
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });

            dialog = builder.create();
        }

            break;

        case 3: // Get track info progress
        {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog drops the task and its item, so a
                            // late result cannot open the info dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });

            dialog = progressDialog;
        }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Prepare a dialog. This method is called when the dialog is shown after it
     * was created.
     * 
     * @param id
     *            The ID of the dialog to be prepared.
     * @param theDialog
     *            The Dialog object.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog theDialog) {
        super.onPrepareDialog(id, theDialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Fill in the values of the dialog's subviews.

                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textview != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textview.setText(trackInfoTitle);
                    }
                    else {
                        textview.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textview = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textview = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textview = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textview = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // Restoring the scroll is posted because the ScrollView has no layout
                            // yet while the dialog is being prepared.
                            scroll.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroll.scrollTo(0,
                                                    trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem ai = trackInfoItem;

            if (ai != null) {
                // Live streams are queried remotely by URI, local items from an asset or by URI.
                if (ai.source.isLive()) {
                    // Skip requests for the last bad HTML page.

                    if (isNotLastBad(ai.url)) {
                        trackInfoItem = ai;

                        Audio185943$16 observer = new Audio185943$16(this, ai);
                        RemoteInfoTask task = new RemoteInfoTask(observer);
                        trackInfoTask = task;

                        // Start reading.

                        task.execute(ai.url);
                    }
                    else {
                        // If we got a bad page earlier, show the track info
                        // immediately.

                        showTrackInfo(ai, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = ai;
                    Audio185943$17 observer = new Audio185943$17(this, ai);
                    boolean isAsset = ai.isLocalAsset();

                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(observer);
                        trackInfoTask = task;

                        try {
                            String assetName = ai.url;

                            // If we have a folder for the playlist, prepend the folder name to the asset name.

                            if (playlist != null && playlist.folder != null
                                    && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }

                            // Open the asset as a file descriptor for the task.

                            AssetFileDescriptor assetFd = getAssets().openFd(
                                    assetName);

                            task.execute(assetFd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                // The dialog is shown through a posted runnable so it is not shown
                                // while this dialog is still being prepared.
                                handler.post(new Runnable() {
                                    /**
                                     * Show the track info without the asset's
                                     * details.
                                     */
                                    @Override
                                    public final void run() {
                                        showTrackInfo(ai, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalInfoTask task = new LocalInfoTask(
                                observer);
                        trackInfoTask = task;
                        task.execute(ai.url);
                    }
                }
            }
            else {
                // No track info was set.

                if (handler != null) {
                    // Without an item there is nothing to fetch, so the progress dialog closes
                    // itself on the next loop pass.
                    handler.post(new Runnable() {
                        /** Close the progress dialog. */
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Create a menu on request.
     * 
     * @param menu
     *            The Menu.
     * @return True to displayed the menu, false to suppress it.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Enable options that are configured in the activity but which the menu XML can't.

        if (optionsShareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            // Share is promoted to an always-visible action with its own icon.
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts a progress request that arrived before this menu item existed.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare a menu by setting the initial check of the buttons in each
     * submenu.
     * 
     * @param menu
     *            The Menu.
     * @return TRUE if the menu is to be shown.
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            int id;

            if (subMenu != null) {
                switch (loadShuffleMode()) {
                case SEQUENTIAL:
                    id = R.id.shuffle_mode_off;
                    break;
                case SHUFFLE:
                default:
                    id = R.id.shuffle_mode_on;
                    break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                default:
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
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
     * Save the list position.
     */

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback position.

        savePosition();

        // Cleared on pause. onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Note that the activity is retaining its instance.
     * 
     * @return The object to retain.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Show the track info dialog for an audio item.
     * 
     * @param ai
     *            The audio item.
     * @param trackResult
     *            The stream metadata, if any.
     */
    void showTrackInfo(final AudioItem ai, final TrackResult trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The dialog work runs on the UI thread because showTrackInfo may be called
                    // from a task's callback.
                    removeDialog(3);
                    fillTrackInfo(ai, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(ai.url);
                }
            });
        }
    }

    /**
     * Fill in the track info fields from an audio item and its stream
     * metadata.
     * 
     * @param ai
     *            The audio item.
     * @param trackResult
     *            The stream metadata, if any.
     */
    private void fillTrackInfo(AudioItem ai, TrackResult trackResult) {
        // Stream metadata adds the song title under the item title, separated by a blank line,
        // plus a listener and bitrate summary. Without metadata, only the item title and
        // description are shown.
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String property = System.getProperty("line.separator");

            if (trackResult.summary().length() > 0) {
                trackInfoTitle = ai.title + property + property + trackResult.summary();
            }
            else {
                trackInfoTitle = ai.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(trackResult.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackResult.currentListeners),
                            Integer.valueOf(trackResult.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackResult.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackResult.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackResult.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = ai.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    /**
     * Test whether a URL matches the last bad web page URL, so we don't try to
     * get information for it again.
     * 
     * @param url
     *            The URL.
     * @return true if the URL is not null and is a page other than one that we
     *         picked up as containing bad HTML earlier.
     */
    private boolean isNotLastBad(String url) {
        // Null URLs count as bad, so track info is never requested for them.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Highlight a track in the list as the current track. Cause it to be played
     * if it is not already.
     * 
     * @param listItemNumber
     *            The list item number.
     */
    @Override
    public final void onTrackSelected(int listItemNumber) {
        // Negative positions come from clicks that no longer map to a row, and they are ignored.
        if (listItemNumber >= 0) {
            playTrack(listItemNumber);
        }
    }

    /**
     * Play the audio specified by a track position.
     * 
     * @param playlistPos
     *            The position of the track in the playlist.
     */
    private void playTrack(int playlistPos) {
        Intent i;

        if (playlist != null) {
            // The index is set on the playlist first, but the item is read through the adapter, so
            // both must hold the same list.
            playlist.setCurrentIndex(playlistPos);
        }

        // Get the item number in the list.

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;

        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(playlistPos);
        }

        if (ai != null && audioService != null) {
            // Send this list to the service in case the service was
            // stopped and we need to restart it.

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Send the track to the service for playing.

            i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra(
                    "com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX",
                    playlistPos);

            startService(i);

            // Clear the track title view, so it will be looked up again.

            trackTitleView = null;

            // Start updating the seek bar.

            if (!serviceBound) {
                // Binding with the play intent starts the connection that onServiceConnected
                // completes. serviceBinding stops onStart from binding a second time meanwhile.
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Fill in the context menu for a track.
     * 
     * @param menu
     *            The context menu to use.
     * @param menuItem
     *            The position of the track.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int menuItem) {
        AudioItem audioItem;

        if (playlist != null && playlist.isInRange(menuItem)) {
            audioItem = playlist.getItem(menuItem);

            if (audioItem != null) {
                // Add title text as the header, then add menu items.

                menu.setHeaderTitle(audioItem.title);
                // The group ID selects the action in onContextItemSelected, and the item ID
                // carries the track position.
                menu.add(
                        6,
                        menuItem,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with a phone radio.
                if (hasCellular()) {
                    menu.add(
                            1,
                            menuItem,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(
                        2,
                        menuItem,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        3,
                        menuItem,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(
                        4,
                        menuItem,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle a click on a button.
     * 
     * @param v
     *            The button that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    i.putExtra(
                            "com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    i.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE",
                            0);

                    startService(i);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    // Just move the index back.

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Tapping the shuffle icon toggles between sequential and shuffled play.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Tapping the repeat icon cycles: off, then one track, then all tracks, then off.
                switch (loadRepeatMode()) {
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

                default:
                    break;
                }
            }
        }
    }

    /**
     * Handle a selected context menu item.
     * 
     * @param item
     *            The menu item.
     * @return TRUE if the item was handled.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean rv = true;

        // Menu items with ID -1 carry no track position and go straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
            case 1: // Ringtone
            {
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants in order: system settings first, then
                    // storage. The settings screen resumes the chain through onActivityResult.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1,
                                itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                1, itemId);
                    }
                }
            }
                break;
            case 2: // Notification sound
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(
                                2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                2, itemId);
                    }
                }
            }
                break;
            case 3: // Alarm sound
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3,
                                itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                3, itemId);
                    }
                }
            }
                break;

            case 4: // Share
            {
                if (contextShareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            String trackLabel = getTrackLabel(track);

                            // getTrackLabel always wraps the text in the listening_to string, so
                            // this fallback is used only if that string turns out empty.
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to,
                                        ColorUtils.getAppName(this,
                                                defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
                break;

            case 6: // Track info
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        track.source.isLive();
                        trackInfoItem = track;

                        // Display a progress dialog. Preparing it starts
                        // obtaining the track info data.

                        showDialog(3);
                    }
                }
            }
                break;

            case 11: // Queue download
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.url, false, true);
                        }
                        else {
                            // Start the cache service.

                            Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", track.url);
                            // When the cache service is not bound, the download is sent as an
                            // intent instead. Here the intent asks for autoplay.
                            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
            }
                break;

            case 12: // Pre-fetch. Start download but do not autoplay.
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.url, false, false);
                        }
                        else {
                            // Start the cache service.

                            Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", track.url);
                            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
                break;

            case 13: // Cancel download
            {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                }
            }
                break;

            case 14:
            {
                playTrack(itemId);
            }
                break;

            case 15:
            {
                playTrack(itemId);
            }
                break;

            case 16: // Pause the current track
            {
                // Pause and stop act only on the current track of the playlist the service is
                // playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 17: // Stop
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 18: // Reset the track's progress
            {
                if (audioService != null && playlist != null) {
                    boolean changedService = false;
                    // The service seeks only when this track is the current one of the service's
                    // list. Otherwise only the stored progress is reset.
                    boolean needToLoadAdapter = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(itemId);

                    // Seek to the start only if the track is the current track of the playing playlist.

                    if (needToLoadAdapter) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(itemId), 0);
                        }

                        changedService = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(itemId), 0);
                        changedService = true;
                    }

                    if (changedService) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: // Delete downloaded file
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.url);
                        }
                        else {
                            Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }
            }
                break;

            default:
                rv = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            rv = super.onContextItemSelected(item);
        }

        return rv;
    }

    /**
     * Save the playlist if needed, cancel the cache task, unbind from the
     * Audio Service and unregister the receivers.
     */

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable && !Audio185943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache cleanup task if it is in progress.

        if (cacheCleanupTask != null) {
            // The cleanup task is cancelled because it reads this activity's fields from a
            // background thread.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbind from player service.

        if (serviceBound) {
            // Detach our existing connection.

            unbindService(audioConnection);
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

        trackTitleView = null;
        // The views are dropped here and looked up again on the next start.
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancel the track info task and drop references to the track and the
     * Audio Service.
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return a string identifying the activity type for analytics.
     * 
     * @return A descriptive name of the activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Whether the activity is the parent of a details activity.
     * 
     * @return TRUE if the activity is a detail activity, FALSE otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the entire navigation hierarchy is intact.
     * 
     * @return TRUE if the navigation path to a root activity is intact, FALSE
     *         otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isParentReachable(this, "material");
    }

    /**
     * Whether the toolbar should be enabled.
     * 
     * @return TRUE if the toolbar should be enabled, or FALSE if not.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether to handle custom window colors.
     * 
     * @return TRUE if custom window colors are handled by the derived activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the activities that can be parents of this activity.
     * 
     * @return An array of the parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Handle the return from an activity.
     * 
     * @param requestCode
     *            The activity's request code.
     * @param resultCode
     *            The activity's result code.
     * @param data
     *            The returned data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Request code 50 is the write settings request.

        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The storage step continues only when a request is still pending after the return
                // from the settings screen.
                if (pendingType != -1 && pendingIndex != -1) {
                    ensureStoragePermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // The request code 50 used here must match the one passed to startActivityForResult in
        // requestWriteSettingsPermission.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Respond to a permission request dialog result.
     * 
     * @param requestCode
     *            The request code.
     * @param permissions
     *            The permissions.
     * @param grantResults
     *            The grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If the request is cancelled, the result arrays are empty.

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingIndex was stored when the request started. setAsSound checks it against
                // the playlist, so -1 just shows the item error.
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
            break;

        case 2: {
            // If the request is cancelled, the result arrays are empty.

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
            break;

        case 3: {
            // If the request is cancelled, the result arrays are empty.

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
        }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }

        // The pending request is cleared after every result, including unrelated request codes.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Bind to the Audio Service, register the receivers and update the seek
     * bar.
     */

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Try to link to the service.

        if (!serviceBound && !serviceBinding) {
            // Binding on every start is guarded by both flags, so a binding already in flight is
            // not repeated.
            serviceBinding = true;

            final Intent audioServiceIntent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE",
                    0);
            bindService(audioServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
            audioServiceIntentFilter
                    .addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter
                    .addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter
                    .addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
            // The default category is added to each filter.
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver,
                        audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter cacheServiceIntentFilter = new IntentFilter(
                    "com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
            cacheServiceIntentFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
            cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, cacheServiceIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter
                    .addAction("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter
                    .addAction("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver,
                        playlistManagerIntentFilter);
            }
        }

        // Start updating the seek bar.

        updateSeekBar();
    }

    /**
     * Save the state of the track info dialog and of the activity.
     * 
     * @param outState
     *            The bundle.
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether the dialog is showing.

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackView = trackInfoView.findViewById(R.id.scrollview);

                if (trackView != null) {
                    trackInfoScrollY = trackView.getScrollY();
                    // The live scroll offset is read from the view, because trackInfoScrollY is
                    // only written when the dialog is created or restored.
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save the track info.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether we're showing the refresh progress.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save whether we need a refresh action.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether the playlist is expandable.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status label.
        outState.putString("StatusText", statusText);
    }

    /**
     * Apply the toolbar colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primary_700, int primary) {
        // Color.WHITE means "no color given" here and in applyColors. A truly white toolbar swatch
        // therefore leaves the controls' background unchanged.
        if (primary_700 != Color.WHITE) {
            toolbarColor = primary_700;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(primary);
    }

    /**
     * Handle a selected options menu item.
     * 
     * @param item
     *            The selected menu item.
     * @return TRUE if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        String s;

        switch (item.getItemId()) {
        case R.id.share: {
            s = "";

            if (audioService != null && audioService.isPlayerReady()) {
                String trackName = audioService.getTitle();

                if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, trackName);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isStream()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += audioItem.url;
                }
            }
            else {
                // Without a current track in the service, the share text comes from this
                // playlist's current item, if there is one.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.currentItem();
                    s = getTrackLabel(audioItem);
                }
            }

            // When no track gives any text, the app name is shared instead.
            if (s.length() == 0) {
                s = getString(R.string.listening_to,
                        ColorUtils.getAppName(this,
                                defaultColor));
            }

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, s);
            startActivity(share);
        }
            break;

        case R.id.stop: {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
            break;

        case R.id.refresh:
            // The list position is saved before expanding, so updateAdapter can scroll back to it
            // afterwards.
            savePosition();
            expandPlaylist();
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // The mode items return false so the superclass also sees the selection.
            rv = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            rv = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                rv = false;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                rv = false;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                rv = false;
            }

            break;

        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        }
            break;

        default:
            rv = false;
            break;
        }

        if (!rv) {
            rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }

    /**
     * Update a TextView with the current (elapsed) time.
     * 
     * @param s
     *            The formatted time to set
     */
    private void setTimeCurrent(String s) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(s);
        }
    }

    /**
     * Update a TextView with the total time.
     * 
     * @param s
     *            The formatted time to set
     */
    private void setTimeTotal(String s) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(s);
        }
    }

    /**
     * Update a TextView with the playback status text and remember the text.
     * 
     * @param s
     *            The text to set
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Show the pause button while this playlist is playing, else the play
     * button.
     * 
     * @param playing
     *            Whether the Audio Service is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this activity's own playlist.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the seek bar and the time elapsed text view.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the current track title if it's null.

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // Set the time elapsed.
                    int currentTime = audioService.getPosition();

                    // -1 from the service means no position is known, so the bar and the clock
                    // show 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeCurrent(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    // Set the time total.

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }

                    // Enable tracking the position.

                    if (audioService.isPlaying()) {
                        // Polling runs once a second and reschedules itself only while audio
                        // plays. A pause or stop ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * Do nothing.
                     * 
                     * @param seekBar
                     *            The seekbar.
                     */
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    /**
                     * Do nothing.
                     * 
                     * @param seekBar
                     *            The seekbar.
                     */
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    /**
                     * Update the audio service with new progress.
                     * 
                     * @param seekBar
                     *            The seekbar.
                     * @param progress
                     *            The new progress.
                     * @param fromUser
                     *            TRUE if the progress change was initiated by
                     *            the user.
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // Dragging the bar seeks only when this playlist is playing,
                                    // but the clock always follows the thumb.
                                    audioService.seekTo(progress);
                                }

                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Check whether the current playlist is playing. Note that the current
     * playlist in the Audio Service will be null if the service has not been
     * instantiated.
     * 
     * @return True if the Audio Service is playing this activity's playlist,
     *         false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // False until the service is bound, and false when the service's playlist is null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Runnable to update the progress meter.
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Run the request to update the progress meter.
         */
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeCurrent(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set the shuffle mode to an explicit new value.
     * 
     * @param mode
     *            The new mode.
     * @param toast
     *            The toast message to pop up.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Set the playlist to an explicit shuffle type.

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;

        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        if (pl != null) {
            pl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already has the same order as ours.

                if (playlist != null ? !pl.sharesOrderWith(playlist) : true) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The shuffle mode is shared through one preferences file by every audio activity that
        // uses this file name.
        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Set the repeat mode to an explicit new value. Set the button after the
     * mode change so the new mode is displayed.
     * 
     * @param mode
     *            The new mode.
     * @param toast
     *            The toast message to pop up.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            // The service is updated first, so the running player uses the new mode at once.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Set the shuffle icon for a shuffle mode.
     * 
     * @param mode
     *            The mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            switch (mode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the repeat icon for a repeat mode.
     * 
     * @param mode
     *            The mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);

        if (ib != null) {
            switch (mode) {
            case OFF:
                ib.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                ib.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                ib.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                ib.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                ib.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Load the repeat mode. If the repeat mode has never been saved, query the
     * Playlist. If we do not yet have a Playlist instance, query the Audio
     * Service. If we do not yet have an Audio Service instance, return OFF.
     * 
     * @return The repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // valueOf throws if a stored name no longer matches a RepeatMode constant. The default
            // name makes mode non-null, so the fallbacks below run only if the preferences object
            // is missing.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Load the shuffle mode. If the shuffle mode has never been saved, query
     * the Playlist. If we do not yet have a Playlist instance, query the Audio
     * Service. If we do not yet have an Audio Service instance, return
     * SEQUENTIAL.
     * 
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // As for the repeat mode, an unknown stored name throws, and a missing key gives
            // SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Save the playlist position.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, so the top of the list is saved instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // These per-activity preferences are separate from the shared mode preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save the state of the player.

                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Set the content of a new or updated playlist in the list adapter.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            // The adapter is created once. Later playlists replace the adapter's list, so the
            // RecyclerView never needs a new adapter.
            if (recyclerView.getAdapter() == null) {
                // Attach the adapter to the RecyclerView.

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio185943));
            }
            else {
                // Give the existing adapter the playlist.

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position.

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int currentPosition = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentPosition);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play the first track if the service is stopped, or paused on another playlist.

                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                initialLoad = false;
            }
        }
    }

    /**
     * Give the Audio Service a newly loaded playlist, moving to the track the
     * service is on if it was playing the same list.
     * 
     * @param newPlaylist
     *            The new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();

            if (pl != null) {
                Playlist.validateState();

                // When the service's list already has the same contents, the new playlist's
                // current index is left as it is. When the service holds a different list, this
                // method returns early, so the service keeps its own playlist and is not handed
                // the new one.
                if (!pl.matches(playlist)) {
                    if (!pl.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = pl.getCurrentIndex();

                    // The service's index is trusted only while it still points at the item the
                    // service is actually playing. Otherwise the new playlist is searched, first
                    // for that exact item and then for any item with the same URI. If neither is
                    // found, the index stays -1 and the current index of the new playlist is left
                    // unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(pl.getItem(index), audioService.getCurrentItem())) {
                        // Look for the service's item in the new playlist, then
                        // for another item with the same URI.

                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isInRange(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state whenever the service
                // had a playlist, even when the contents matched.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ask the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.action.SAVE", null,
                this, Audio185943_PlaylistManager.class);
        i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185943_playlist.json");
        // The manager reads the playlist from this static slot, not from the intent.
        Audio185943_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Check whether the cached file of a track exists.
     * 
     * @param uri
     *            The URI of the track.
     * @return True if the cached file exists.
     */
    private boolean isCachedFilePresent(String uri) {
        // An empty or null URI never counts as cached.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Enable the progress item in the Refresh action item and start it moving.
     */
    private void showRefreshProgress() {
        // Set the Refresh menu item to an indeterminate ProgressBar.

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            // When the menu item does not exist yet, the request is deferred. onCreateOptionsMenu
            // starts the progress once the item is built.
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Disable the progress item in the Refresh action item.
     */
    private void hideRefreshProgress() {
        // Set the Refresh menu item back to an image view.

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Start expanding the playlist. Display the Refresh icon progress.
     */
    private void expandPlaylist() {
        final Intent i = new Intent(
                "com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio185943_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio185943/playlist_660936_341420_185943";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        // An empty expander playlist is placed first, so the manager expands it using the resource
        // arrays passed below.
        Audio185943_PlaylistManager.setLoadedPlaylist(expander.build());

        // Pass in resource IDs of arrays that hold, in the same order, the file names, titles, descriptions, and types
        // of the tracks.

        i.putExtra(
                "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio185943_track_files);
        i.putExtra(
                "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio185943_track_titles);
        i.putExtra(
                "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio185943_track_descriptions);
        i.putExtra(
                "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio185943_track_types);
        i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185943_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshProgress();
    }

    /**
     * Check that the phone has a cellular radio, which supports sending a
     * custom ringtone.
     * 
     * @return True if there is cellular support.
     */
    private boolean hasCellular() {
        boolean hasCellular = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a radio, so only a confirmed PHONE_TYPE_NONE
        // hides ringtone support.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = true;
        }

        return hasCellular;
    }

    /**
     * Set an item as a notification sound, a ringtone, or an alarm sound.
     * 
     * @param position
     *            The position in the list view of the item to set as the sound.
     * @param type
     *            The type of sound to set.
     */
    private void setAsSound(final int position, final int type) {
        // See whether external storage is mounted.

        String state = Environment.getExternalStorageState();

        // Setting a sound needs mounted external storage. Live streams cannot be set, and
        // ringtones also need a phone radio.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isInRange(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(
                                Audio185943.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio185943.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent i = new Intent(Audio185943.this, SetRingtoneService.class);

                        i.putExtra(
                                "com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        i.putExtra(
                                "com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        i.putExtra(
                                "com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(i);
                    }
                }
                else {
                    Toast.makeText(
                            Audio185943.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio185943.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    Audio185943.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Get the user-visible name of a type of audio file.
     * 
     * @param type
     *            The type of sound whose name is desired.
     * @return The name of the sound.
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
            // Only the three RingtoneManager types are valid here. Any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Re-expand or reload an expandable playlist, depending on its stored
     * status.
     */

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio185943_PlaylistManager.readStatus(this);

            // On return to the activity, an expanded playlist is expanded again, and a saved one
            // is reloaded if it is under a day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Start a playlist loading request to the playlist manager service.
     * 
     * @param maxMillis
     *            The maximum age of playlists to get, in milliseconds.
     */
    private void startPlaylistLoad(long maxMillis) {
        // The playlist manager broadcasts the results.

        final Intent i = new Intent("com.alvilio.canto.som.de.passaros.Audio185943.PlaylistManager.action.LOAD", null,
                this, Audio185943_PlaylistManager.class);
        i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185943_playlist.json");
        // The manager reports PLAYLIST_NOT_LOADED when the saved file is older than this, which
        // triggers a fresh expansion.
        i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(i);
    }

    /**
     * Update the items that color icons and text in this Activity.
     * 
     * @param color
     *            The color to apply, or -1 to take it from the toolbar theme.
     */
    private void applyColors(int color) {
        // Color.WHITE, not -1, is the marker for taking the color from the toolbar theme. Both are
        // the int -1, so they are the same value.
        if (color == Color.WHITE) {
            // The color is not set explicitly. Take it from the toolbar theme.

            int layout = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (layout != 0) {
                iconColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(
                        this, layout));
            }
        }
        else {
            iconColor = color;
        }

        // The indicators use the icon color unless the toolbar theme gives another one.

        indicatorColor = iconColor;
        int layout = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (layout != 0) {
            indicatorColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(
                    this, layout), iconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text used for track names to the same color as the
        // controls.

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Display a Toast message about usage changes.
     * 
     * @param message
     *            The message to display.
     */
    private void showToast(String message) {
        // One Toast is reused, so a quick run of mode changes replaces the message instead of
        // queueing several.
        if (toast == null) {
            // Pass in an empty message.

            toast = Toast.makeText(Audio185943.this, "",
                    Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            // Set the message.

            toast.setText(message);

            toast.show();
        }
    }

    /**
     * Request to modify system settings.
     * 
     * @param rsType
     *            The request code of the sound to set.
     * @param index
     *            The index 
     */
    private void requestWriteSettingsPermission(int rsType, int index) {
        pendingType = rsType;
        pendingIndex = index;

        // Once the user positively responds by clicking OK, open the write settings screen.

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent requestPermission = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen opens for this app's own package.
                            requestPermission.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                            startActivityForResult(requestPermission, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Intentional drop through.

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Create and display an alert dialog using AppCompat to do it.
     * 
     * @param message
     *            The message to display.
     * @param okListener
     *            The listener for the dialog's buttons.
     * @param cancelListener
     *            The listener for when the user cancels the dialog.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Test whether the app may write system settings.
     * 
     * @return True if the app can write ringtones and notification sounds.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the settings permission is granted at install time, so no
        // runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /** The contents of the track info dialog. */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
}
