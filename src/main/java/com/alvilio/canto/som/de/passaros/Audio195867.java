/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The service reports back
 * through broadcasts that AudioServiceReceiver turns into seek bar, title and button updates. A
 * bound AudioCacheService tracks per-track cache state. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio195867_PlaylistManager, whose result broadcasts
 * swap in a new activePlaylist and reconcile it with the service's copy. onStart binds and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Context menu entries
 * fetch track info into dialogs, share a track, or set it as a ringtone, notification or alarm
 * sound after the settings and storage permissions are granted.
 */
package com.alvilio.canto.som.de.passaros;

import android.Manifest.permission;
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
 * PlaylistAdapter receives this activity three times, as its context, its row-click listener and
 * its context-menu listener, so row taps arrive at onTrackSelected and long presses at
 * onCreateRowContextMenu.
 */
public class Audio195867 extends AndromoActivity 
    implements View.OnClickListener, 
               PlaylistAdapter.TrackClickListener, 
               PlaylistAdapter.TrackContextMenuListener
{
    // Constants and statics -------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_TRACK_IS_LIVE is the indeterminate progress dialog. Its onPrepareDialog branch starts
     * the metadata fetch, and the fetch result replaces it with the DIALOG_TRACK_INFO dialog.
     */
    private static final int DIALOG_TRACK_IS_LIVE = 3;

    /**
     * The group id of a context menu item chooses the action in onContextItemSelected, and the
     * item id carries the playlist position of the row. onCreateRowContextMenu adds items in the
     * INFO, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_SET_PLAYING = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_SET_PAUSED = 16;
    private static final int MENU_GROUP_SET_STOP = 17;
    private static final int MENU_GROUP_SET_STOPPED = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * The three sound codes serve as permission request codes, as pendingType values and as the
     * selector that setSoundWithPermission maps to RingtoneManager types.
     * REQUEST_CHANGE_SYSTEM_SETTINGS identifies the return from the system write-settings screen
     * in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * It is static, so every instance of this activity shares one helper, which isParentReachable
     * queries.
     */
    private static NavigationHelper navigationChecker = new NavigationHelper();

    // Variables --------------------------------------------------------------

    private int toolbarColor;
    /**
     * -1 means no colour has been chosen yet. onCreate replaces it with the theme colour, and the
     * share fallbacks pass it to ColorUtils.getAppName.
     */
    int defaultColor = -1;
    /**
     * Holds the last text given to setTrackTitle, even while the title view is missing. It is
     * saved in the instance state, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * This is the playlist the list shows. It is replaced by the service's own instance when the
     * two match on connect, and by the manager's loaded playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcasts.
     */
    private Playlist activePlaylist;
    private CacheBinding pendingLoad;
    /**
     * pendingType and pendingPosition remember which sound to set, and for which row, across a
     * permission prompt or the system settings screen. -1 in either field means nothing is
     * pending. Every path that ends a request, whether granted, refused or cancelled, resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same constant until applyToolbarColors replaces them. controlColor
     * tints the active controls and text, and inactiveColor tints the shuffle and repeat
     * indicators while they are off.
     */
    private int controlColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested keeps onStart from issuing a
     * second bindService while a bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries are offered and guard the matching handlers in
     * onContextItemSelected. shareInActionBar decides whether the share item is pinned to the
     * toolbar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Toggled by the blink timer so the current time flashes on and off while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Handler() binds to the looper of the thread that creates the activity, so runnables posted
     * here from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusUpdater  cacheStatusUpdater;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * isNewHtml compares URLs with this value, and it survives recreation under the "LastBad7Html"
     * key. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows. A null or empty field hides that
     * section in onPrepareDialog. They are saved and restored with the instance state, so the
     * dialog comes back after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * Non-null while a metadata fetch is in progress for this item. onSaveInstanceState stores it,
     * so onCreate can tell that the progress dialog was up.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private int lastRotation = -1;
    /**
     * Set when a result is ready to show, and cleared by the dialog's OK button or by cancelling
     * it. onCreate uses it to skip the 24-hour cache allowance when it reloads.
     */
    boolean showingTrackInfo;

    /**
     * progressPending records a spinner request made before the refresh menu item existed.
     * needRefreshAction keeps the refresh item in the menu. isFreshStart allows one automatic
     * playTrack(0) after a cold start. playlistExpandable chooses between manager loading and
     * building the playlist in place.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    private boolean isFreshStart;
    private boolean retainingInstance;
    private boolean playlistExpandable;

    // Service connections ----------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() { 
        // When the service connects, the activity reconciles the two playlists. An empty service
        // gets our playlist. A matching service playlist becomes our instance, so both sides share
        // one object. On a fresh start, playback then begins at track 0 when needed.
        @Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder holds a reference to the service, and get() dereferences it. Everything
            // below assumes that this call succeeds.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // The seek bar can only show a position once audioService is set, so the refresh
            // happens here and again on every Playing broadcast.
            updateSeekBar();

            // If the service is already paused when we connect, the flashing time is started at
            // once, because no Paused broadcast will arrive for a state that already holds.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (activePlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so give it ours.
                    audioService.setPlaylist(activePlaylist);
                    // Each hand-off of a playlist to the service in this class resets startIndex
                    // to 0. Here autostart is also switched off, so connecting alone never starts
                    // playback.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (activePlaylist.isSamePlaylist(servicePlaylist)) {
                    // If the playlists match, use the service's instance.
                    activePlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Also update the view, to get it on the correct instance.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This runs once per cold start. Playback restarts at track 0 if the service is
                // stopped, or if it is paused on a different playlist. For example, a pause on
                // another activity's playlist gives matched false and plays ours, while a pause on
                // our own playlist is left alone. updateListAdapter does the same check and clears
                // the same flag, whichever comes first.
                if (isFreshStart) {
                    boolean matchedAudioPlaylist = activePlaylist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && matchedAudioPlaylist == false)) {
                        playTrack(0);
                    }

                    isFreshStart = false;
                }
            }

            // Refresh the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
	}

        // Only the flag is cleared. audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() { 
        // The cache service is switched to this activity's own cache file as soon as it connects,
        // so cache queries below refer to this playlist's entries.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;

            cacheService.switchCache("Audio195867_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A pending load cannot go on without the cache service, so it is dropped.
            pendingLoad = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { 
        // Each tick applies the current blinkOn value and then flips it, so the time text
        // alternates between visible and invisible while the timer runs. The handlers for
        // non-paused states stop the timer and force the text visible, so it never stays hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = (blinkOn) ? false : true;
            }
        }
    });

    // Update track position
    private Runnable progressUpdater = new Runnable() {
        // The runnable updates the seek bar and current time once and then re-posts itself after
        // 1000 ms while the service reports playing. It stops scheduling itself as soon as
        // playback stops or the seek bar is gone. A position of -1 is shown as "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curpos = audioService.getPosition();
                    if (curpos != -1) {
                        seekBar.setProgress(curpos);
                        setCurrentTime(TimeFormatter.format(curpos));
                    }
                    else {
                        seekBar.setProgress(curpos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Clearing trackInfoTask and trackInfoItem first marks the fetch as finished, so
     * onSaveInstanceState stops saving it. The dialog work is posted to the handler so it runs on
     * the UI thread, whichever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() { 
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_IS_LIVE);

                    // A null result or the shared empty result gives a title-only dialog, and the
                    // empty shoutcast text hides that section. Otherwise the summary is appended
                    // to the title after a blank line, and the stream statistics are joined one
                    // per line: online status, current and unique listeners, peak, maximum and
                    // bitrate.
                    if (info == null || info == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        int descLength = info.summary().length();

                        if (descLength > 0) {
                            trackInfoTitle = item.title + newline + newline + info.summary();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =  ((info.online != 0) ? 
                                               getString(R.string.metadata_status_online) :
                                               getString(R.string.metadata_status_offline))
                                              + newline
                                              + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                              + newline
                                              + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                              + newline
                                              + getString(R.string.metadata_max_listeners, info.maxListeners)
                                              + newline
                                              + getString(R.string.metadata_bitrate, info.bitrate);


                    }

                    // Live streams have no artist, album or year here, so those sections are
                    // blanked and will be hidden. The scroll resets to the top because this is new
                    // content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The description can be long, so use a dialog rather than a toast.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new. onPrepareDialog calls this to choose between a remote fetch and
     * an immediate empty result.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The row position becomes the item id of each entry, which is how onContextItemSelected gets
     * the position back. An out-of-range position yields no header and no entries. Only a row with
     * an item gets the track info entry, and a null item gets the generic header instead.
     */
    @Override
    public final void onCreateRowContextMenu(final ContextMenu menu, final int pos) {

        if (activePlaylist != null && activePlaylist.isInRange(pos)) {
            AudioItem item = activePlaylist.getItem(pos);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. isPhone counts a missing TelephonyManager
            // as a phone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored, so a tap without a valid row position starts nothing.
     */
    @Override
    public final void onTrackSelected(final int pos) {

        if (pos >= 0) {
            playTrack(pos);
        }
    }

    /**
     * Broadcasts are acted on only while the service plays our playlist, so another playlist's
     * playback never changes this screen. The STATE extra must hold a PlaybackState constant name,
     * because valueOf throws for a null or unknown name. After any state change, the list redraws
     * so row indicators follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingOurPlaylist()) {

                if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
                    int origin = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {

                        // Preparing shows the new title and the pause button, stops any blinking
                        // and resets the displayed position to zero before playback begins.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:

                            // onStop nulls seekBar, so a Stopped broadcast can arrive before
                            // updateSeekBar has looked it up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // When playback stops, the title is cleared unless it is null or the
                            // no_track text. For example, "Song A" becomes empty, while the
                            // no_track text stays on screen.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // leave status
                            }
                            else {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            // updateSeekBar reads the new duration and restarts the one-second
                            // progress updater, which stops by itself when playback stops.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:
                            // While paused, the play button returns and the time starts flashing,
                            // so the user can see that the position is held.
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {

                    // The service sends the position, in the same units as the seek bar progress,
                    // for example after a seek. The time label is formatted from that same value.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");

                    // An empty title becomes the no_track text. While the service is stopped, a
                    // real title is blanked unless the saved status is null or no_track. For
                    // example, with statusText "Song A" and the state Stopped, an incoming "Song
                    // B" is shown as empty text.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // If we're stopped, and the status we had saved before isn't empty, then don't change the text displayed
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // leave the status
                        }
                        else {
                            trackTitle = "";
                        }
                    }

                    setTrackTitle(trackTitle);
                }
                else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) 
                {
                    // Nothing to do.
                }
                else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                    // Error text replaces the track title. A broadcast without a message leaves
                    // the title as it was.
                    String errorMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
            }
            else if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces
     * activePlaylist, a missing saved playlist triggers expansion from resources, and an expansion
     * error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
            {
                // This must be computed before activePlaylist is replaced. It is true when the
                // service has no playlist or already plays ours, and only then is the new instance
                // pushed into the service, so playback of another playlist is not taken over.
                boolean matchedAudioPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(activePlaylist)));

                // The user's current modes come from preferences and override whatever modes the
                // saved playlist file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio195867_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    // Here syncPlaylist runs before the swap, so it compares the service's
                    // playlist against the old activePlaylist while carrying the current index
                    // into the new one.
                    syncPlaylist(playlist);
                    activePlaylist = playlist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist, with the current modes, is written back to the
                    // manager's file.
                    savePlaylistToStorage();

                    if (matchedAudioPlaylist) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the seek bar is refreshed, and a paused service starts the
                    // flashing time, because the playlist identity may just have changed.
                    updateSeekBar();
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist means rebuilding it from the package resources, which
                // then ends in PLAYLIST_EXPANDED.
                requestExpand();
            }
            else if ("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
                boolean matchedAudioPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(activePlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio195867_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {

                    // In this branch the swap happens before syncPlaylist, so its match test
                    // compares the service's playlist with the newly expanded one.
                    activePlaylist = playlist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(activePlaylist);
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchedAudioPlaylist) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner started by requestExpand ends here even when the manager returned no
                // playlist.
                hideRefreshProgress();
            }
            else if ("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by ending the refresh spinner. The STATUS
                // extra must be a PlaylistStatus constant name when present.
                String statusString = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");

                if (statusString != null) {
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

    // Audio cache service receiver ----------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
	public void onReceive(Context context, Intent intent) {
        }
    }

    // Background task that updates cache state -----------------------

    final class CacheStatusUpdater extends AsyncTask {
        /**
         * Must be assigned before execute(), because every callback dereferences it, including on
         * the worker thread.
         */
        Audio195867 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist on a worker thread and brings each cached entry in line with reality.
         * Stale downloaded flags are cleared, queued items are downloaded when prefetch is on,
         * entries no longer playing are marked stopped, and the service's current track gets its
         * live state. It returns TRUE when any entry changed, so onPostExecute knows whether to
         * redraw.
         */
        @Override
        protected final Object doInBackground(final Object... unused) {
            boolean didUpdate = false;

            // Nothing can be checked without both a playlist and the cache service, so the result
            // stays FALSE.
            if (activity.activePlaylist == null || activity.cacheService == null) {

                if (activity.activePlaylist != null) {
                    AudioCacheService cache = activity.cacheService;
                }

            }
            else {

                boolean deleteCachedOnExit = CachePolicy.isCleanupEnabled();
                boolean downloadOnQueue = CachePolicy.isPrefetchEnabled();

                if (activity.audioService != null) {
                    boolean matchedAudioPlaylist = activity.activePlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item. isCurrent is then used together with matchedAudioPlaylist
                    // below, so that playlist's tracks are never treated as ours.
                    AudioItem currentItem = (matchedAudioPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.activePlaylist.size();

                    for (int i = 0; i < playlistSize; ++i) {
                        // onStop cancels with cancel(true), and this per-item check makes the loop
                        // end early instead of finishing the whole playlist.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // Mark it as not downloaded unless the option is set and the cached file still exists.
                                    if (!deleteCachedOnExit || activity.cacheService == null || uri == null || uri.length() <= 0 || !(new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        didUpdate = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With prefetch enabled, a queued entry starts downloading here
                                // without autoplay. Live sources and non-downloadable items stay
                                // queued.
                                if (downloadOnQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && 
                                        (matchedAudioPlaylist == false || isCurrent == false)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }

                            // The current track of our playlist gets STREAMING or PLAYING
                            // depending on the service, or PAUSED. A stopped service leaves its
                            // entry untouched.
                            if (matchedAudioPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        didUpdate = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        didUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No service: only the downloaded flags are checked.
                    int playlistSize = activity.activePlaylist.size();

                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // Mark it as not downloaded unless the option is set and the cached file still exists.
                                    if (!deleteCachedOnExit || activity.cacheService == null || uri == null || uri.length() <= 0 || !(new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        didUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return (didUpdate) ? Boolean.TRUE : Boolean.FALSE;
        }

        /**
         * The list redraws only if the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(final Object value) {
            Boolean updatedList = (Boolean) value;

            if (!isCancelled() && updatedList && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play hands our playlist to the service and starts it at the playlist's current index, or 0
     * when there is no playlist. Pause and stop go to the service as intents. Previous and next go
     * through the service while it plays our playlist, and otherwise just move the local current
     * index. The indicator buttons cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(final View view) 
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) 
            {
                if (audioService != null) {
                    audioService.setPlaylist(activePlaylist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is read from activePlaylist, which prev and next move while
                    // nothing plays, so Play starts at the row the user navigated to.
                    playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", (activePlaylist != null) ? activePlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) 
            {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } 
            else if (id == R.id.stop) 
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
	    }
            else if (id == R.id.prev) 
            {
                if (isPlayingOurPlaylist()) { // Let the service do it through the playlist
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (activePlaylist != null) { // If we're not playing, move to the previous item in the playlist
                    activePlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) 
            {
                if (isPlayingOurPlaylist()) { // Let the service do it through the playlist
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (activePlaylist != null) { // If we're not playing, move to the next item in the playlist
                    activePlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) 
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any other stored mode also
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) 
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each
                // step shows a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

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

    // onContextItemSelected ------------------------------------------------

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist position set in onCreateRowContextMenu, and the group id
        // picks the action. Unknown groups go straight to the superclass result, while handled
        // cases return true.
        boolean handled = true;

        int id = item.getItemId();

        if (id == -1) {
            // This is the sub-menu header.
            handled = super.onContextItemSelected(item);
        }
        else {
            Intent intent;
            int position = id;
            int menuID = item.getGroupId();

            switch (menuID) {

                case MENU_GROUP_INFO:
                    if (activePlaylist != null) {
                        AudioItem trackInfoItem = activePlaylist.getItem(position);
                        if (trackInfoItem != null) {
                            trackInfoItem.source.isLive();

                            // The field must be set before showDialog, because the progress
                            // dialog's onPrepareDialog reads it to start the fetch.
                            this.trackInfoItem = trackInfoItem;
                            showDialog(DIALOG_TRACK_IS_LIVE);
                        }
                    }
                    break;

                case MENU_GROUP_SET_RINGTONE:

                    // The sound cases first need permission to change system settings. With it
                    // they go on to the storage permission, and without it the user is sent to the
                    // settings screen, with the request parked in pendingType and pendingPosition.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }

                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE_TRACK:

                    if (shareEnabled) {

                        if (activePlaylist != null) {
                            AudioItem item2 = activePlaylist.getItem(position);

                            if (item2 != null) {
                                // The track's own text is shared as plain text through the system
                                // chooser. If it comes out empty, a generic line naming the app is
                                // used.
                                String message = buildListeningText(item2);

                                // We fall back to the name of the application if nothing else is available
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Both play groups start the chosen row through the service, as a tap on the row
                // would.
                case MENU_GROUP_SET_PLAYING:
                    playTrack(position);
                    break;

                case MENU_GROUP_PLAY_TRACK:
                    playTrack(position);
                    break;

                case MENU_GROUP_SET_PAUSED:
                    if (audioService != null && activePlaylist != null) {
                        // Pause and stop act only when the service plays our playlist and the
                        // position is selectable. Before the intent is sent, startIndex is reset
                        // and autostart is switched off.
                        boolean isCurrentItem = (activePlaylist.isSamePlaylist(audioService.getPlaylist()) && activePlaylist.isSelectable(position));

                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            // Pause the audio service.
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_GROUP_SET_STOP:

                    if (audioService != null && activePlaylist != null) {

                        boolean isCurrentItem = (activePlaylist.isSamePlaylist(audioService.getPlaylist()) && activePlaylist.isSelectable(position));

                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            // Stop the audio service.
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case MENU_GROUP_SET_STOPPED:

                    if (audioService != null && activePlaylist != null) {
                        boolean mustUpdateView = false;

                        boolean isCurrentItem = (activePlaylist.isSamePlaylist(audioService.getPlaylist()) && activePlaylist.isSelectable(position));

                        // For the playing item, the player rewinds to zero and the cache progress
                        // is reset. For any other row, only its cache progress is reset. Without
                        // the cache service, nothing changes and the list is not redrawn.
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(activePlaylist.urlAt(position), 0);
                            }

                            mustUpdateView = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(activePlaylist.urlAt(position), 0);
                            mustUpdateView = true;
                        }
                        else {
                            mustUpdateView = false;
                        }

                        if (mustUpdateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CACHE:

                    if (activePlaylist != null) {
                        AudioItem contextItem = activePlaylist.getItem(position);

                        if (contextItem != null) {

                            // Live sources and non-downloadable items are never cached. A bound
                            // cache service is called directly, and otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (contextItem.isDownloadable() && !contextItem.source.isLive()) {

                                if (cacheService != null) {
                                    cacheService.download(contextItem.url, false, false);
                                }
                                else {
                                    intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", contextItem.url);
                                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;

                case MENU_GROUP_CACHE_AND_PLAY:

                    if (activePlaylist != null) {
                        AudioItem contextItem = activePlaylist.getItem(position);

                        if (contextItem != null) {

                            if (contextItem.isDownloadable() && !contextItem.source.isLive()) {

                                if (cacheService != null) {
                                    // Same as the cache case, except that the third argument and
                                    // the AUTOPLAY extra ask for playback once the download
                                    // finishes.
                                    cacheService.download(contextItem.url, false, true);
                                }
                                else {
                                    intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", contextItem.url);
                                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_CACHE:

                    if (activePlaylist != null) {
                        AudioItem contextItem = activePlaylist.getItem(position);

                        if (contextItem != null) {

                            // Deletion works with or without a binding, falling back to a DELETE
                            // intent. Cancelling below needs the bound service and has no intent
                            // fallback.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(contextItem.url);
                            }
                            else {
                                intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", contextItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_CACHE:

                    if (activePlaylist != null && cacheService != null) {
                        AudioItem contextItem = activePlaylist.getItem(position);

                        if (contextItem != null) {
                            cacheService.cancelDownload(contextItem.url);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    // Show the refresh icon as a progress spinner --------------------------

    private void showRefreshProgress() {
        // If the options menu has not been created yet, the request is remembered in
        // progressPending, and onCreateOptionsMenu turns the refresh item into a spinner once it
        // exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    // Remove spinner, show refresh action -----------------------------------

    private void hideRefreshProgress() {
        // Clearing progressPending here also stops a spinner that was requested before the menu
        // was created.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * The order matters. The controls are inflated and wired, and the list is set up, before any
     * restored state calls setTrackTitle or the playlist is built. The playlist then comes either
     * from the manager, asynchronously through broadcasts, or at once from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio195867_activity_title);

        // The controls stub is inflated with its own layout. An inflated id of -1, which is
        // View.NO_ID, lets the inflated root keep the id from its layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);

            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view, because this dereferences it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorUtils.getThemeColor(this);
        }

        // Restore saved state
        boolean isTrackInfoDialog = false;

        if (savedInstanceState != null) {
            isTrackInfoDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved trackInfoItem means a metadata fetch was running when the activity went
            // away. isTrackInfoDialog then forces a fresh playlist load below, just as an open
            // info dialog does.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isTrackInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a cold start, with no saved state, may start playback by itself.
        isFreshStart = (savedInstanceState == null);

        // When the manager is idle, an expandable playlist is loaded from the saved file. The
        // allowed age is 24 hours, which is 86,400,000 ms, or 0 when a track info dialog is being
        // restored. A non-expandable playlist is built right away from the four resource arrays
        // and shown.
        if (!Audio195867_PlaylistManager.isLoadingOrExpanding(this)) 
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio195867_track_types, R.array.Audio195867_track_files);

            if (playlistExpandable) 
            {
                needRefreshAction = true;

                long maxLocalAge = (showingTrackInfo || isTrackInfoDialog) ? 0L : (1000L * 60L * 60L * 24L); // 24 hours
                requestPlaylistLoad(maxLocalAge);

            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio195867/playlist_660936_341420_195867";
                expander = expander.fromResources(this, R.array.Audio195867_track_files, R.array.Audio195867_track_titles, 
                                       R.array.Audio195867_track_descriptions, R.array.Audio195867_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                activePlaylist = expander.build();
                updateListAdapter();
            }
        }
        else {
            // If a load is already in progress, restore variables we might have lost,
            // if the activity was backgrounded and thrown out.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio195867_track_types, R.array.Audio195867_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the playlist is currently being expanded, show the progress spinner.
            if (Audio195867_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // This makes the hardware volume keys adjust the music stream while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad.
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * With color -1, controlColor comes from the toolbar theme, and it keeps its previous value
     * when there is no theme. inactiveColor starts as controlColor and is refined from the theme
     * with controlColor as the fallback. Play, pause, previous, next and the text views get
     * controlColor. The shuffle and repeat indicators start with inactiveColor.
     */
    private void applyToolbarColors(final int color) {

        if (color == -1) {
            // The color is unknown, so take it from the toolbar theme.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarTheme));
            }
        }
        else {
            // The color is known - use it.
            controlColor = color;
        }

        inactiveColor = controlColor;

        // Get the color for the inactive shuffle and repeat indicators from the toolbar theme, if there is one.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarTheme), controlColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(controlColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(controlColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result comes from the shared static helper with the "material" style argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isParentReachable(this, "material");
    }

    /**
     * A background of -1 leaves the controls' background alone. The text colour is always passed
     * on, and -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * An expandable playlist is reconciled after the activity returns to the foreground. If the
     * manager reports EXPANDED, the expansion is requested again. If it reports SAVED, the saved
     * copy is loaded with the 24-hour allowance.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, act on the playlist manager's status.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio195867_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                requestExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * The service bind is guarded so only one request is outstanding. Each receiver is created and
     * registered once per start, and onStop unregisters it and resets it to null. The seek bar is
     * refreshed last, in case the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Request a binding to the playback service if we don't have one already.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The result arrives in
            // audioConnection.onServiceConnected.
            Intent audioIntent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, Audio195867.this, AudioService.class);
            audioIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for state, position, and track changes.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The cache updater
     * is cancelled. The service binding and all three receivers are released. The cached views are
     * dropped, and the spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Make sure we have saved the playlist.
        if (playlistExpandable && Audio195867_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylistToStorage();
        }

        if (cacheStatusUpdater != null) {
            cacheStatusUpdater.cancel(true);
            cacheStatusUpdater = null;
        }

        // Unbind from the media service if we are bound to it.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing titleView makes the next updateSeekBar reload the service's title, because it
        // sets the title only while titleView is null.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here captures the list scroll position and current track each time the activity
        // leaves the foreground, before it can be stopped or destroyed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A running metadata task is cancelled so its callback cannot reach the destroyed activity.
     * The service reference is dropped as well.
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending fetch item is saved only while a fetch runs. The dialog's scroll offset is read
     * from the live view, since trackInfoScrollY is otherwise set only when new content arrives.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        AudioItem gettingInfo = trackInfoItem;
        if (gettingInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingInfo);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is either pinned to the toolbar with its icon or removed. The refresh item exists only
     * for playlists that can be refreshed. A spinner requested before the menu was created is
     * shown now, because refreshMenuItem has just been found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show sharing in the action bar.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The check marks in the shuffle and repeat submenus come from the stored preferences, so they
     * match the indicator buttons. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? 
                                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;

                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items return false so the superclass also sees them. Repeat items count as handled
     * only when a playlist exists. Refresh saves the list state before asking the manager to
     * rebuild the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                handled = true;
                String message = "";

                // While the player is ready, a meaningful title becomes "listening to" text and a
                // stream's URL is appended after a space. Otherwise the playlist's current item is
                // described, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPlayerReady()) {
                    String title = audioService.getTitle();

                    // If the title text is null or empty don't use it.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isStream()) {
                            if (message.length() > 0) {
                                message += " ";
                            }

                            message += audioItem.url;
                        }
                    }
                }
                else if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
                    message = buildListeningText(activePlaylist.currentItem());
                }

                // If we still haven't got a message, use a generic blurb, which has no URL.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.stop:
                handled = true;

                // Stop the audio service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case R.id.refresh:
                handled = true;
                savePlaybackState();
                requestExpand();
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (activePlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (activePlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (activePlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and compared with later broadcasts.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached. A missing view makes the call do nothing.
     */
    private void setCurrentTime(final String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTime(final String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * The seek bar is looked up again on each call, because onStop nulls it. It is enabled only
     * while the service plays our playlist. Its maximum is the track duration, its position and
     * time labels come from the service, and the one-second updater starts while playing. User
     * drags seek only on our playlist, but always move the time label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set from the service only when the title view has been reset,
                    // that is, after onStop or playTrack, so an error or status text is not
                    // overwritten on every refresh.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int curpos = audioService.getPosition();
                    if (curpos != -1) {
                        seekBar.setProgress(curpos);
                        setCurrentTime(TimeFormatter.format(curpos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means unknown and shows as "0:00" rather than a formatted
                    // negative time.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {

                                if (isPlayingOurPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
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

    // updatePlayPauseButtons ----------------------------------------------------

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only while playing our playlist, and the play button shows in
        // every other case. Exactly one of the two is visible once both views exist.
        boolean isPlayingOurs = (isPlaying && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingOurs) {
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
            if (isPlayingOurs) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, where onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. Closing it either way clears
     * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes the
     * dialog, so it is rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

        }
        else if (id == DIALOG_TRACK_IS_LIVE) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_IS_LIVE);
                        }
                    }
                });
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Each section of the info dialog has a heading, a divider line and a text view. All three are
     * shown when the field is non-empty and hidden together otherwise. For example, a year of ""
     * hides the year heading, line and text. A missing title shows the track_has_no_title text
     * instead.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's pending layout
                            // pass, when the scroll view has content to scroll to.
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_IS_LIVE) {

            // Preparing the progress dialog starts the fetch for trackInfoItem. A live source
            // fetches remote stream info, or shows an empty result at once when isNewHtml rejects
            // the URL. Other tracks read local metadata from the bundled asset or from the URL.
            // Without a pending item, the dialog is removed on the next loop.
            if (trackInfoItem != null) {
                final AudioItem trackItem = trackInfoItem;

                if (trackItem.source.isLive()) {

                    if (isNewHtml(trackItem.url)) {
                        trackInfoItem = trackItem;
                        TrackInfoCallback handler = new TrackInfoCallback() { 
                            public void onComplete(TrackResult info) {
                                showTrackInfo(trackItem, info);
                            }

                            public void onTrackInfoException(String e) {
                                showTrackInfo(trackItem, null);
                            }
                        };

                        RemoteInfoTask task = new RemoteInfoTask(handler);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    }
                    else {
                        showTrackInfo(trackItem, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = trackItem;
                    // Errors are routed into onComplete(null), so every outcome closes the
                    // progress dialog and shows the info dialog. The description section is filled
                    // from the metadata's albumArtist field, and the empty shoutcast text hides
                    // that section.
                    final TrackInfoCallback metadataCallback = new TrackInfoCallback() { 
                        public void onTrackInfoException(String error) {
                            onComplete(null);
                        }

                        public void onComplete(TrackResult metadata) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_IS_LIVE);

                            trackInfoTitle = null;
                            trackInfoArtist = null;
                            trackInfoAlbum = null;
                            trackInfoYear = null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = null;
                            showingTrackInfo = true;

                            if (metadata != null) {

                                try {
                                    trackInfoTitle = metadata.title;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = metadata.year;
                                    trackInfoDescription = metadata.albumArtist;
                                }
                                catch (Exception e) {
                                    // Ignore it.
                                }
                            }

                            // The description can be long, so use a dialog rather than a toast. 
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (trackItem.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataCallback);
                        trackInfoTask = task;

                        try {
                            String assetPath = trackItem.url;

                            // Assets are opened relative to the playlist's folder when it has one.
                            // For example, folder "birds" with URL "a.mp3" opens "birds/a.mp3".
                            String folderPath = (activePlaylist != null) ? activePlaylist.folder : null;
                            if (folderPath != null && (!"".equals(folderPath))) {
                                assetPath = folderPath + "/" + assetPath;
                            }

                            AssetManager assets = getAssets();
                            AssetFileDescriptor assetFD = assets.openFd(assetPath);
                            task.execute(assetFD);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() { 
                                    @Override
                                    public void run() {
                                        metadataCallback.onComplete(null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalInfoTask task = new LocalInfoTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() { 
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_IS_LIVE);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // onRequestPermissionsResult ---------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the sound type given to requestPermissions by
        // setSoundWithPermission, and pendingPosition is the row. Only a granted first result sets
        // the sound. The pending values are cleared afterwards, even for codes this class did not
        // issue.
        switch (requestCode) {

            case REQUEST_SET_RINGTONE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * The request is parked first, because the permission flow finishes in
     * onRequestPermissionsResult or in the rationale dialog. When the storage permission is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK requests the permission, using pendingType as the
                // request code. Any other button or a cancel abandons the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {

                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                  // Request the permission after the explanation.
                                  ActivityCompat.requestPermissions(Audio195867.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                  break;

                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                  pendingType = -1;
                                  pendingPosition = -1;
                                  break;
                                  }
                                  }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                      pendingType = -1;
                                      pendingPosition = -1;
                                  }
                                  });
            }
            else {
                // Request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission has already been granted.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The same listener receives both buttons, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)         
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * External storage must be mounted. Live streams cannot become a sound, and a ringtone needs
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type. Each refusal shows a toast naming the reason.
     */
    private void setTrackAsSound(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (activePlaylist != null) {
                AudioItem item = (activePlaylist.isInRange(position)) ? activePlaylist.getItem(position) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
                        setRingtoneIntent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(final int type) {
        String name = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: 
                name = getString(R.string.ringtone); 
                break;
            case RingtoneManager.TYPE_NOTIFICATION: 
                name = getString(R.string.notification_sound); 
                break;
            case RingtoneManager.TYPE_ALARM: 
                name = getString(R.string.alarm_sound); 
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    // requestExpand ---------------------------------------

    /**
     *  Send the command to expand the playlist from the package resources and save it.
     */

    private void requestExpand() {
        // The manager receives, through its static loaded-playlist slot, an empty playlist
        // carrying the key, the current modes and this class name. The intent adds the resource
        // array ids and the file name, and asks for a save once expansion finishes. The outcome
        // arrives as PLAYLIST_EXPANDED or ERROR, both of which end the spinner shown here.
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio195867_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio195867/playlist_660936_341420_195867";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio195867_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio195867_track_files);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio195867_track_titles);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio195867_track_descriptions);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio195867_track_types);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio195867_playlist.json");
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    // savePlaylistToStorage --------------------------------------------------

    private void savePlaylistToStorage() {
        // The manager reads the playlist from its static slot rather than from the intent, so the
        // slot must be filled before startService.
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.action.SAVE", null, this, Audio195867_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio195867_playlist.json");
        Audio195867_PlaylistManager.setLoadedPlaylist(activePlaylist);
        startService(intent);
    }

    // requestPlaylistLoad ---------------------------------------------

    /**
     *  Tell the playlist manager to load the saved playlist, if it is not older than the given age.
     */

    private void requestPlaylistLoad(final long localMaxAge) {

        // The manager answers with a PLAYLIST_LOADED broadcast, or with PLAYLIST_NOT_LOADED when
        // there is no usable file within the allowed age in milliseconds.
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio195867.PlaylistManager.action.LOAD", null, this, Audio195867_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio195867_playlist.json");
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", localMaxAge);
        startService(intent);
    }

    // Play a track

    private void playTrack(final int index) {

        // The local current index moves even when playback cannot start. Playback needs both an
        // item at that index in the adapter and a service reference. If the binding has lapsed, a
        // new bind is requested. Otherwise the seek bar is refreshed at once, and with titleView
        // cleared it picks up the new title.
        if (activePlaylist != null) {
            activePlaylist.setCurrentIndex(index);
        }

        // Start or Resume playback
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(activePlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;

            if (!serviceBound) {
                // Request the service to bind.
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Produces "title (artist, album, year)", leaving out missing parts and their commas, with a
     * stream's URL appended after a space. For example, title "Song" with album "Al" and year
     * "1999" gives "Song (Al, 1999)". An untitled item falls back to its URL, and a null item
     * gives the listening_to text with an empty name.
     */
    private String buildListeningText(final AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                boolean haveMetadata = (haveArtist || haveAlbum || haveYear);

                if (haveMetadata) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }
            }
            else {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                }
                else {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Shuffle on keeps the current drawable and tints it with controlColor. Off, or any other
     * mode, restores the plain icon in inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            switch (mode) {

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ALL_TRACKS shows the plain repeat icon, and both end up
     * tinted with controlColor. OFF and unknown modes show the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {

            switch (mode) {

                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * The mode name stored under PLAYLIST_MODE in the shared "AudioActivity" preferences comes
     * first, with SEQUENTIAL when nothing is stored. The playlist, then the service, then
     * SEQUENTIAL are consulted only when no mode came from preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences shuffleModeSettings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);

        if (shuffleModeSettings != null) {
            mode = Playlist.ShuffleMode.valueOf(shuffleModeSettings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {

            if (activePlaylist != null) {
                mode = activePlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences repeatModeSettings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (repeatModeSettings != null) {
            mode = Playlist.RepeatMode.valueOf(repeatModeSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (activePlaylist != null) {
                mode = activePlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The first fully visible row, or 0 when none is fully visible, goes into this activity's own
     * preferences, and updateListAdapter scrolls back to it. With a playlist, its player state
     * name and current index are stored too.
     */
    private void savePlaybackState() {

	if (layoutManager != null) {
	    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (listIndex == -1) {
		listIndex = 0;
	    }

	    SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);

	    if (activityPreferences != null) {
		SharedPreferences.Editor editor = activityPreferences.edit();

		if (editor != null) {
		    editor.putInt("listIndex", listIndex);

		    if (activePlaylist != null) {
                        editor.putString("playerState", activePlaylist.playerState.name());
                        editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
                    }

                    editor.commit();
		}
	    }
	}
    }

    /**
     * Compares by isSamePlaylist rather than by reference, so a service still holding an earlier
     * instance of the same playlist counts as ours.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && activePlaylist != null && activePlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }

        return writeAllowed;
    }

    /**
     * The confirm dialog's OK opens the system screen that lets this package write settings, and
     * the answer returns through onActivityResult. Any other button or a cancel clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Save the values so that they are available in onActivityResult.
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          writeSettingsIntent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                                          startActivityForResult(writeSettingsIntent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingType = -1;
                                          pendingPosition = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingType = -1;
                                  pendingPosition = -1;
                              }
                          });
    }

    // onActivityResult -------------------------------------------------------------
    // Invoked when user returns from the "change a system setting" screen.

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the settings screen resumes the parked request only if the permission is
        // now granted and both pending values are set. Otherwise the request is dropped.
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {

            if (canWriteSettings()) {

                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone. Any phone type other than PHONE_TYPE_NONE does
     * as well.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Switching to SHUFFLE reshuffles our playlist. The service's playlist is reshuffled as well
     * unless it already shares our order, which keeps both sides in step when they are one
     * instance. The mode is then stored in preferences, which getShuffleMode reads first, and the
     * toast appears only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String notificationMessage) {

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reShuffle = true; 

                // Reshuffle the service's playlist unless it already has the active playlist's order.
                if (activePlaylist != null) {
                    reShuffle = !servicePlaylist.sharesOrderWith(activePlaylist);
                }

                if (reShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);
        SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0) {
            showToast(notificationMessage);
        }
    }

    /**
     * The service, the playlist, the indicator and the stored preference are all set to the new
     * mode, so later getRepeatMode calls return it.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String notificationMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (activePlaylist != null) {
            activePlaylist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);
        SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0) {
            showToast(notificationMessage);
        }
    }

    /**
     * A single Toast is created once and reused, so quick repeated taps replace the visible text
     * instead of queueing several toasts.
     */
    private void showToast(final String message) {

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
     * The adapter is created on first use and updated afterwards. The list scrolls back to the row
     * saved by savePlaybackState. If the service is already bound on a cold start, the first track
     * auto-plays by the same rule as in onServiceConnected, and the flag is cleared.
     */
    private void updateListAdapter() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio195867.this, Audio195867.this, Audio195867.this, activePlaylist, R.layout.audio_list_row_audio195867));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(activePlaylist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (isFreshStart && activePlaylist != null && audioService != null) {
                boolean matchedAudioPlaylist = activePlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && matchedAudioPlaylist == false)) {
                    playTrack(0);
                }

                isFreshStart = false;
            }
        }
    }

    /**
     * When the service plays the same tracks under a different playlist instance, its current
     * track is carried into the new playlist. The new playlist takes the service's state and is
     * handed to the service. If the service holds an unrelated playlist, the method returns early
     * and leaves it alone. If the service has no playlist, the new one is handed over directly.
     */
    private void syncPlaylist(final Playlist playlist) {

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validateState();

                if (!servicePlaylist.matches(activePlaylist)) {

                    // Only a service playlist with the same URIs can hand its "current index" over.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is searched by identity and then by URL.
                    // For example, if index 3 now holds a different track, the current item is
                    // looked up by indexOf, and -1 leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    // If the current index doesn't point at the service's current item, search for that item.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();

                        if (newItem != null) {
                            index = playlist.indexOf(newItem);

                            if (index == -1) {
                                index = playlist.indexOf(newItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // If the item was not found, leave the current index of the new playlist alone.
                    if (playlist.isInRange(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state, so rows and
                // savePlaybackState see the real state.
                playlist.playerState = audioService.getState();
            }

            // Assign the playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }
}
