/*
 * Runs a playlist audio player: the track list is built from resource arrays or loaded and
 * expanded by Audio185934_PlaylistManager, shown in a RecyclerView, and played by a bound
 * AudioService that receives commands as startService Intents. Three receivers, registered in
 * onStart and removed in onStop, turn service and manager broadcasts into seek-bar, title, button
 * and list updates. The playlist field is shared by the adapter and the service; when the service
 * already holds a playlist with the same identity, the activity adopts that object. Shuffle and
 * repeat modes persist in SharedPreferences and are reapplied to playlists as they are built or
 * loaded. Ringtone, notification and alarm actions pass write-settings and storage permission
 * checks first.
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

public class Audio185934 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Holds the toolbarTheme value handed to onToolbarSwatchReady; when that value is not -1 it is
     * painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop or an incoming
     * now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Set from the ServiceBinder in playerConnection and cleared only in onDestroy, so after an
     * unbind in onStop it can still hold the old object; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound;
    /**
     * Set only through cacheConnection; while it is null, downloads and deletions are sent to
     * AudioCacheService as startService Intents instead of direct calls, and cancel and progress
     * reset are not sent at all.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheCleanupTask cacheTask;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads the offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; it is saved across recreation and reapplied
     * by a posted scrollTo once the dialog is laid out, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * This and the five fields below are the texts shown by dialog 2; they go into the saved-state
     * bundle so a recreated activity can fill the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * Parcelable, and a non-null value at onCreate makes the playlist file load pass an age limit
     * of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task; it is cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared when results are delivered.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared against an item url by hasChangedHtml and carried through the saved-state bundle
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that the manager must expand; then the list
     * comes from the JSON file or an expand run rather than straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; whichever of onServiceConnected and
     * refreshList first sees both a playlist and the service may start track 0, and then clears
     * it.
     */
    private boolean needsPlaylistLoad;
    /**
     * Set when the system asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefreshAction is true; it stays null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while refreshItem was still null, so
     * onCreateOptionsMenu can show the spinner once the item exists.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and carried through saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; OK and cancel clear it, and it is saved so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter and, once handed over, the one the service plays; it may be
     * replaced by the service's own object or by a playlist delivered by the manager.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;  // TextView for current time
    private TextView totalTimeView;    // TextView for total time
    private TextView titleView;        // TextView for song title;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the color is not resolved yet; onCreate reads the theme color only while it is
     * still -1.
     */
    int accentColor = -1;
    /**
     * -1 means no pending set-as action; otherwise 1, 2 or 3 select ringtone, notification or
     * alarm and double as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the pending set-as action, or -1; it reaches setAsRingtone as the
     * position argument.
     */
    private int pendingType = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Icon and text color for the player controls; applyToolbarTheme recomputes it from the
     * toolbar theme or from a given color, and the initial constant applies until that first call.
     */
    private int defaultColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators in their off state, derived from the toolbar
     * theme with defaultColor as the fallback argument.
     */
    private int tintColor = -536870913;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    /**
     * These flags gate both the rows added in onCreateRowContextMenu and the handling of those
     * rows in onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Decides whether the share item of the options menu is kept and forced into the action bar or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time display, flipped on every blink tick.
     */
    private boolean blinkFlag = false;
    /**
     * Created when the activity object is constructed, which happens on the main thread, so
     * runnables posted here from info task callbacks run where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();  // Android message pump
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private static boolean sActive = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable passes it
     * the "material" style name.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();


    /**
     * Lists the parent activities of this screen from the string array resource
     * activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        return (themeHelper.isParentReachable(this, "material"));
    }

    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    protected boolean isDetailActivity() {
        return (false);
    }

    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Receives the AudioService once bindService from onStart or playTrack succeeds; it then syncs
     * the controls, reconciles the two playlists and may start the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose service reference yields an AudioService;
            // any other binder type throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // First sync of seek bar, times and buttons with the now reachable service.
            updateSeekBar();
            // The service may already be paused when the screen reconnects, so the current time
            // resumes blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no tracks it takes this playlist with autostart off; if it plays
            // a playlist with the same identity, the activity adopts the service's object so
            // current index and order match what is playing; a different playlist in the service
            // is left untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter, when one exists, is switched to the adopted object so rows
                        // reflect the service's list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                if (needsPlaylistLoad) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so track 0 starts when the service is stopped, or
                    // when it is paused on a different playlist; paused on this playlist keeps the
                    // user's place. Example: paused on another screen's list, same is false, so
                    // playTrack(0) runs.
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(0);
                    }
                    needsPlaylistLoad = false;
                }
            }
            // Indicators are redrawn from the modes stored in preferences, not from the service's
            // playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder cast as for the player; the cache is switched to this screen's own data
            // file as soon as the connection is made.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.switchCache("Audio185934_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any load waiting on the cache connection is dropped with it.
            pendingLoad = null;
        }

    };

    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current time and then flips blinkFlag, so two ticks
            // make one blink; callers that stop the timer set the view VISIBLE because the last
            // tick may have left it hidden.
            if (currentTimeView != null) {
                if (blinkFlag) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkFlag = !blinkFlag;
            }
        }
    });

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses
     * joined by ", ", then the url for streams, all placed into the listening_to format string.
     * Example: title "Song", no album, artist "Band", year "2010" gives "Song (Band, 2010)" inside
     * that format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three parts is non-empty;
                // the chain starts with the first present part and appends each later present part
                // after ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " ("; // " (A["/R["/Y]])"
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Stream items carry their url after the metadata, separated by a single space.
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                // An untitled item uses its url as the whole text, with no parentheses and no
                // stream suffix, or an empty string when the url is missing too.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        // The format is applied in every case, including a null item, where the inner text stays
        // empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return (nowPlayingText);
    }

    // check for permissions before attempting to do Set As Ringtone
    private void checkStorageThenSetAs(int id, int type) {
        // Records the pending action first so onRequestPermissionsResult or the confirm dialog can
        // finish or clear it; id 1, 2 or 3 selects the sound type, and type is the playlist
        // position taken from the context menu item id.
        pendingRequestCode = id;
        pendingType = type;
        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started; when it is
        // not, the result arrives in onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is required
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission with pendingRequestCode as request
                                // code; Cancel or any other button clears the pending action so a
                                // later result finds nothing to do.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio185934.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the rationale dialog without a button also clears the
                            // pending action.
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingType = -1;
                            }
                        });
            } else {
                // ask for the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
        } else {
            // has already been granted, do the action
            switch (id) {
                // Permission already held: the action runs at once, mapping 1, 2 and 3 to the
                // RingtoneManager ringtone, notification and alarm types; any other id does
                // nothing.
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no permission callback follows on this path.
            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    // callback for the service that loads the playlist through the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the results of Audio185934_PlaylistManager, which hands the playlist itself over
         * through its static getLoadedPlaylist rather than inside the Intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // playlist or was on the old one; only then is the service moved to the new object
                // below.
                boolean playerAttached = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist restoredPlaylist = Audio185934_PlaylistManager.getLoadedPlaylist();
                if (restoredPlaylist != null) {
                    // Runs while playlist still holds the old list, so the matches check inside
                    // attachToServicePlaylist compares the service list with the previous one; the
                    // PLAYLIST_EXPANDED branch calls it after assignment instead.
                    attachToServicePlaylist(restoredPlaylist);
                    playlist = restoredPlaylist;
                    // Modes stored in preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The merged playlist is written back through the manager.
                    savePlaylist();

                    if (playerAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If this playlist is paused in the service, the time display resumes
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: the manager is asked to rebuild the playlist from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, with the attach step after the assignment and
                // no save request here.
                boolean playerAttached = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist restoredPlaylist = Audio185934_PlaylistManager.getLoadedPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playerAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name, since valueOf throws
                // IllegalArgumentException for anything else; only ERROR_EXPANDING ends the
                // refresh progress.
                final String status = intent.getStringExtra(
                        "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playerStatus = PlaylistStatus.valueOf(status);
                    switch (playerStatus) {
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

    // hands the restored playlist to the audio service, keeping the track that is playing in the notification
    private void attachToServicePlaylist(Playlist restoredPlaylist) {
        // Nothing happens without both a service and a restored list. With no service playlist the
        // restored one is handed over directly; when the service list neither matches the current
        // field nor shares the restored list's identity, the method returns and the service keeps
        // its own list.
        if (audioService != null && restoredPlaylist != null) {
            Playlist notificationPlaylist = audioService.getPlaylist();
            if (notificationPlaylist != null) {
                Playlist.validateState();
                if (!notificationPlaylist.matches(playlist)) {
                    if (!notificationPlaylist.isSamePlaylist(restoredPlaylist)) {
                        return;
                    }
                    // Starts from the index that the service's own list reports as current.
                    int currentTrack = notificationPlaylist.getCurrentIndex();

                    /*
                     * If the saved playlist does not have the item currently playing in the notification,
                     * try to find that item by name or by URI.
                     */
                    if (currentTrack == -1 || !AudioItem.isSameTrack(notificationPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        // If that index is -1 or no longer points at the service's current item,
                        // the item is searched in the restored list first as an item and then by
                        // its url; with no current item the index becomes -1.
                        AudioItem notificationItem = audioService.getCurrentItem();
                        if (notificationItem != null) {
                            currentTrack = restoredPlaylist.indexOf(notificationItem);
                            if (currentTrack == -1) {
                                currentTrack = restoredPlaylist.indexOf(notificationItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // The range check skips -1 and any index past the end, which leaves the
                    // restored list's own current index in place.
                    if (restoredPlaylist.isInRange(currentTrack)) {
                        // we found the current track
                        restoredPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The restored list takes over the service's playback state.
                restoredPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset to 0 on every hand-over, as at the other call sites.
            audioService.setPlaylist(restoredPlaylist);
            audioService.startIndex = 0;
        }
    }

    // callback for the service that sets the ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // callback for various messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback started from another list does not move these controls.
            if (!isPlayingThisPlaylist()) {
            } else {
                if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
                    intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be an exact PlaybackState name; a missing or unknown
                    // value makes valueOf throw.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing: shows the service title, switches to the pause button, stops
                        // blinking and resets the position to 0:00.
                        case Preparing: {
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
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing: a full resync, which also restarts the once-a-second
                            // progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            // Paused: shows the play button and starts blinking the time.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Stopped: {
                            // The seek bar reference is dropped in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it shows something other than the
                            // no-track text, so that text stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn against the new playback state after every state change.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar takes from getDuration.
                        final int position = intent.getIntExtra(
                                "com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string; non-empty text while the service is
                    // stopped is replaced by "" unless the title is unset or already the no-track
                    // string. Example: stopped, title shows a song, text "X" arrives, the title
                    // becomes empty.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra(
                            "com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
                    // Service errors replace the title when a message is supplied.
                    if (message != null) {
                        setTrackTitle(message);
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

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id; ids not listed here are ignored.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before each play, and the track index
                    // sent is the playlist's current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, Audio185934.this,
                            audioService.getClass());
                    i.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio185934.this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio185934.this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the rewind action is sent; otherwise only the
                // list's own current index moves and nothing is played.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getRewindAction(), null, Audio185934.this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split for next: the skip action goes to the service, or the local list
                // advances manually.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getSkipAction(), null, Audio185934.this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist's field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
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
            }
        }
    }

    @Override
    protected void setContentView() {
        // Hook used by the base activity to install the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one checkWriteSettingsThenSetAs uses to open the system
        // write-settings screen; the result code is ignored and canWrite is checked again instead.
        if (requestCode == 50) {
            // back from the "settings permission" UI
            if (canWriteSettings()) {
                // permission granted
                if (pendingRequestCode != -1 && pendingType != -1) {
                    // check for permission and then do set as
                    checkStorageThenSetAs(pendingRequestCode, pendingType);
                }
            } else {
                // permission not granted
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }
        // Every request code still reaches the base class afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio185934_activity_title);

        // The controls layout is chosen at runtime before inflation; NO_ID keeps the inflated
        // root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);  // set the layout before inflating the view stub
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and given this activity as click listener; missing views are
        // skipped.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, as it is used without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once per instance from the theme.
        if (accentColor == -1) {
            accentColor = ColorUtils.getThemeColor(this);
        }

        // Becomes true when track info was showing or being fetched before recreation; it makes
        // the playlist file load below pass an age limit of 0.
        boolean handleCustomWindowColor = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            handleCustomWindowColor = (gettingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown straight away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may auto-play the first track.
        needsPlaylistLoad = savedInstanceState == null;

        // When the manager is idle, expandable lists are loaded from the JSON file and static ones
        // are built here from resources; while it is still busy its broadcast will deliver the
        // list, and only the refresh flags and spinner are restored.
        if (!Audio185934_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio185934_track_types,
                    R.array.Audio185934_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit in milliseconds: 86,400,000 ms is 24 hours, or 0 when a track info
                // dialog was involved.
                loadPlaylistFile(showingTrackInfo || handleCustomWindowColor ? 0 : 86400000L);
            } else {
                // Builds the list from four parallel resource arrays; the key and class name match
                // those set in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio185934/playlist_660936_341420_185934";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio185934_track_files,
                        R.array.Audio185934_track_titles, R.array.Audio185934_track_descriptions,
                        R.array.Audio185934_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // A fresh start during a manager run still needs to know whether to show the refresh
            // action.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio185934_track_types,
                        R.array.Audio185934_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio185934_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdLayout);

        // The display can be null, in which case lastRotation keeps -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the color from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running info task and drops the references to the fetched item and the
        // service.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are stored whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager may have finished while the screen was stopped: an EXPANDED status starts a
        // new expand run and a SAVED status reloads the file with the 24-hour limit; ads are
        // refreshed only for expandable lists.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus state = Audio185934_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried over; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetched item is written only when present; restore then reads null.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise no value is
        // written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while one is pending; onStop resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null,
                    Audio185934.this, AudioService.class);
            i.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop, since onStop unregisters and nulls each
        // one; every filter also carries CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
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

        // All five manager actions used here are prefixed with this activity's name.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this disables the seek bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio185934_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Views cached during this session are dropped and looked up again later.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onToolbarSwatchReady(int toolbarTheme, int toolbarColor) {
        // The toolbarTheme value is used as a color for the controls background, while the
        // toolbarColor argument drives the icon and text colors.
        if (toolbarTheme != -1) {
            this.toolbarColor = toolbarTheme;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id is the playlist position, as set by
        // menu.add in onCreateRowContextMenu; an item id of -1 goes straight to the base class.
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:     // ringtone menu
                    // Setting a system sound needs the write-settings permission first; without it
                    // the system settings screen is offered and onActivityResult resumes the
                    // action.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            // has permission to write settings, check for external storage and do set as ringtone
                            checkStorageThenSetAs(1, id);
                        } else {
                            checkWriteSettingsThenSetAs(1, id);
                        }
                    }
                    break;
                case 2:     // notification sound menu
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            // has permission to write settings, check for external storage and do set as ringtone
                            checkStorageThenSetAs(2, id);
                        } else {
                            checkWriteSettingsThenSetAs(2, id);
                        }
                    }
                    break;
                case 3:     // alarm sound menu
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            // has permission to write settings, check for external storage and do set as ringtone
                            checkStorageThenSetAs(3, id);
                        } else {
                            checkWriteSettingsThenSetAs(3, id);
                        }
                    }
                    break;
                case 4:     // share menu
                    if (showShareMenu) {
                        Intent share = null;
                        // Builds the share text from the row's item; a missing item or playlist
                        // shows an error toast and no share Intent is started.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    // text is empty, something went wrong, replace it with something harmless
                                    nowPlayingText = getString(R.string.listening_to,
                                            ColorUtils.getAppName(Audio185934.this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio185934.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio185934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6:     // Track Info menu
                    if (playlist != null) {
                        AudioItem item6 = playlist.getItem(id);
                        if (item6 != null) {
                            // Live and stored items are handled alike here: the item is recorded
                            // and the progress dialog shown, and onPrepareDialog starts the
                            // matching fetch.
                            if (item6.source.isLive()) {
                                gettingTrackInfoItem = item6;
                                showDialog(3);
                            } else {
                                gettingTrackInfoItem = item6;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 11:    // Download track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable, non-live items; with the cache service bound the
                        // download starts directly, otherwise a DOWNLOAD Intent with AUTOPLAY true
                        // goes to AudioCacheService.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // not bound to cache service, start it
                                Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                        null, Audio185934.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as group 11, with AUTOPLAY false in the Intent fallback.
                case 12:    // Download track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                // not bound to cache service, start it
                                Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                        null, Audio185934.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:    // Cancel download/streaming
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing is sent.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:    // play
                    playTrack(id);
                    break;
                case 15:    // play
                    playTrack(id);
                    break;
                case 16:    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is selectable; autostart is turned off before the action is sent.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(id)) {
                            // context menu is for the currently playing track
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, Audio185934.this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(id)) {
                            // context menu is for the currently playing track
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, Audio185934.this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 18:    // reset
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        // For the playing row the service also seeks to 0; in both cases the
                        // cache's stored progress for the url is reset to 0, and the list is
                        // redrawn when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(id)) {
                            // context menu is for the currently playing track
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            needRefresh = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(id), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(id), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        // Deletes the cached file, directly or through a DELETE Intent when the
                        // cache service is not bound.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                // not bound to cache service, start it
                                Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",
                                        null, Audio185934.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        // Unhandled items fall through to the base class.
        return (handled) ? handled : super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
        // fetched; other ids go to the base class.
        Dialog dialog = null;
        switch (id) {
            case 2:     // Track Info
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cleared so a recreated activity does not treat the dialog as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:     // Getting Track Info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, but only while a loader is set.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either kept and forced into the action bar or removed.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // always show as action
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh action the reference is cleared, so later spinner requests are
            // only remembered in progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers the service's title, skipping the no-track text, plus the url
                // for streams; without a ready service it uses the playlist's current item, and
                // with nothing usable it falls back to the app name.
                if (audioService != null && audioService.isPlayerReady()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item_ = audioService.getCurrentItem();
                    boolean isUrl = false;
                    if (item_ != null) {
                        isUrl = item_.isStream();
                        if (isUrl) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += item_.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item_ = playlist.currentItem();
                    nowPlayingText = buildNowPlayingText(item_);
                }
                if (nowPlayingText.length() == 0) {
                    // text is empty, something went wrong, replace it with something harmless
                    nowPlayingText = getString(R.string.listening_to,
                            ColorUtils.getAppName(Audio185934.this, accentColor));
                }
                // Sent as a plain-text ACTION_SEND Intent.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio185934.this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // Shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists.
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
            case R.id.refresh:
                // Refresh stores the list position and rebuilds the playlist through the manager.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(Audio185934.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills dialog 2 from the trackInfo fields; artist, album, year, the
                // trackInfoShoutcast text and the description each show heading, divider and text
                // only when non-empty, and an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View v1 = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the dialog content has
                                // been laid out; ScrollView clamps scrollTo to its content, which
                                // is not measured yet at this point.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:     // Getting Track Info
                // Starts the fetch for the item recorded by the context menu; a null item, for
                // example after the loader was cancelled, just removes the progress dialog on a
                // later main-thread turn.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live items are queried remotely only when their url differs from
                        // lastBadHtml; otherwise dialog 2 opens with title and description alone.
                        boolean changedHtml = hasChangedHtml(item.url);
                        if (changedHtml) {
                            gettingTrackInfoItem = item;
                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onComplete(TrackResult streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onTrackInfoException(String error) {
                                    showTrackInfo(item, TrackResult.empty());
                                }
                            };
                            // Kept in trackInfoLoader so cancelling the progress dialog can stop
                            // the task.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        // Stored items read their tags: bundled assets through a file descriptor,
                        // other urls through LocalInfoTask.
                        gettingTrackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoException(String error) {
                                // On failure the dialog opens with the item's title and
                                // description only.
                                showTrackInfo(item, null);
                            }

                            @Override
                            public void onComplete(TrackResult result) {
                                // The result is copied to final locals and the dialog update is
                                // posted to the main-thread handler; an empty title falls back to
                                // the item's title, and the trackInfoShoutcast text stays empty
                                // for stored items.
                                final String title = result.title, artist = result.artist, album = result.album,
                                        year = result.year;
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isLocalAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoLoader = task;
                            try {
                                String filename = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws for a missing asset and for one stored compressed;
                                // the catch then opens the dialog without tags.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
        // repeat mode checks the off entry.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                mi = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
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
                }
                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // called when a user taps on a track
    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no entries; item ids carry the position so
        // onContextItemSelected can find the row again, and group ids pick the action.
        if (playlist == null || !playlist.isInRange(position)) {
        } else {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone type.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkStorageThenSetAs, and pendingType carries the row position;
        // a denial or an empty result array does nothing.
        switch (requestCode) {
            case 1: {
                // Request for storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;  // this will do nothing if not granted
            }
            case 2: {
                // Request for storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;  // this will do nothing if not granted
            }
            case 3: {
                // Request for storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;  // this will do nothing if not granted
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after any result, so a later result cannot repeat the action.
        pendingRequestCode = -1;
        pendingType = -1;
    }

    private void showTrackInfo(final AudioItem item, final TrackResult streamInfo) {
        // Clears the loader state at once, then opens dialog 2 on the main thread; artist, album
        // and year are blanked and the item's description is shown.
        trackInfoLoader = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty result is compared with == against TrackResult.empty(); null or
                    // that object gives the plain view with title only.
                    if (streamInfo != null && streamInfo != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a non-empty summary the title becomes the item title, a blank line,
                        // then the summary.
                        if (streamInfo.summary().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + streamInfo.summary();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from the online field, current and unique
                        // listeners, peak, maximum and bitrate, each formatted by its string
                        // resource and joined with the system line separator.
                        trackInfoShoutcast = (streamInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.url);
                }
            });
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists yet, so the text survives into the
        // saved state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    private void playTrack(int position) {
        // The index is set first so the list and the TRACK_INDEX sent to the service agree;
        // without an adapter item or a service only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Audio185934.this,
                    audioService.getClass());
            i.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", position);
            startService(i);
            // Dropping titleView makes the next updateSeekBar set the title from the service.
            titleView = null;
            // If the service is not bound, the same play Intent is used to bind; otherwise the
            // controls sync right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void refreshList() {
        if (recycler != null) {
            // The adapter is created once, with this activity as track and context-menu listener,
            // and later only given the new playlist.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio185934));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row saved by savePlaylistState, or to 0.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // First-start autoplay follows the same rule as onServiceConnected; the flag is
            // cleared only when the service is present, so the check repeats once the connection
            // arrives.
            if (needsPlaylistLoad) {
                if (playlist != null ) {
                    if (audioService != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !same) {
                            playTrack(0);
                        }
                        needsPlaylistLoad = false;
                    }
                }
            }
        }
    }

    /**
     * Reads the stored name from the AudioActivity preferences file, defaulting to SEQUENTIAL; a
     * stored name not in the enum makes valueOf throw. The fallbacks below apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
        return (shuffleMode);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles the list every time, even when it was already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // re-shuffle the list
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service list is reshuffled too unless sharesOrderWith reports that it shares
            // order with the activity's list, which was just shuffled; without an activity list it
            // is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !serviceList.sharesOrderWith(playlist) : true)) {
                // re-shuffle the list
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences pref = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // commit writes before returning, so the next loadShuffleMode sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the shuffle icon in tintColor; SHUFFLE only recolors the current
        // icon with defaultColor.
        View view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            if (imageView != null) {
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }
    }

    /**
     * Same scheme as loadShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, the service receives the repeat mode through its own setter rather than
        // through its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in defaultColor,
        // and ALL_TRACKS the repeat icon ending up tinted with defaultColor, the last SRC_IN
        // filter replacing the one set just before.
        View view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            if (imageView != null) {
                switch (repeatMode) {
                    case OFF:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                        imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }
    }

    private boolean hasChangedHtml(String name) {
        // True when the name is non-null and differs from lastBadHtml; null gives false. Example:
        // with lastBadHtml null, any url gives true.
        return (name != null && !name.equals(lastBadHtml));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service is on this playlist, otherwise
        // the play button; when both views exist exactly one of them is visible.
        boolean b = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (b) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (b) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    // check for permissions before attempting to change System settings
    private void checkWriteSettingsThenSetAs(int id, int type) {
        // Records the pending action, then offers the system write-settings screen for this
        // package with request code 50, which onActivityResult handles.
        pendingRequestCode = id;
        pendingType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                                // The package: uri opens the settings entry of this app.
                                startActivityForResult(intent, 50);
                                break;
                            // Cancel falls through to default and clears the pending action.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // intentionally empty
                            default:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // syncs the seek bar, times and play/pause buttons with the audio service
    private void updateSeekBar() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only when the service plays this playlist; otherwise the bar is disabled and
            // left as it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    // The maximum is the service duration, so progress and POSITION_CHANGED values
                    // share its units; a position of -1 shows 0:00 and a duration of -1 shows 0:00
                    // as total.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater runs one second later to keep advancing
                        // the bar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, is stored for
            // refreshList to scroll back to.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state name and current index are stored alongside it when a
                        // playlist exists.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a service, a playlist, and the service's playlist having the same
        // identity.
        boolean is_ = (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return (is_);
    }

    private boolean canWriteSettings() {
        boolean worked = true;
        int i = Build.VERSION.SDK_INT;
        // From API 23 writing system settings needs a user grant, checked with
        // Settings.System.canWrite; earlier versions report true.
        if (i >= Build.VERSION_CODES.M) {
            // check whether the app may write system settings
            worked = Settings.System.canWrite(this);
        } else {
            // OS is pre-Marshmallow (6.0), perfectly okay to write system settings
        }
        return (worked);
    }

    private boolean hasPhoneService() {
        boolean has = true;
        // A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE means no
        // phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            has = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            has = true;
        }
        return (has);
    }

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every second while the service reports playing and stops once it does
        // not; a null seekBar after onStop also ends the chain.
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTimeText(timeText);
                    } else {
                        // A -1 position is passed through, and ProgressBar clamps it to 0.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void showRefreshProgress() {
        // Before the menu exists the request is remembered in progressPending.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            // The flag is cleared even when there is no item.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    private void savePlaylist() {
        Intent intent;
        // The playlist goes to the manager through its static field before the SAVE Intent naming
        // Audio185934_playlist.json is started.
        intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.action.SAVE", null,
                Audio185934.this, Audio185934_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185934_playlist.json");
        Audio185934_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistFile(long ageLimit) {
        Intent intent;
        // ageLimit goes in the MAX_AGE_MILLISECS extra; replies arrive as broadcasts that
        // PlaylistManagerReceiver handles.
        intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.action.LOAD", null,
                Audio185934.this, Audio185934_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185934_playlist.json");
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185934.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio185934_PlaylistManager.class);
        // Seeds the manager with an expander carrying the key, source, modes and class name, then
        // passes the four resource array ids and asks for a save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio185934/playlist_660936_341420_185934";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio185934_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio185934_track_files);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio185934_track_titles);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio185934_track_descriptions);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio185934_track_types);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio185934_playlist.json");
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    final class CacheCleanupTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio185934 activity;

        protected final void onCancelled() {
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item and updates its cache entry, returning whether the list
            // needs redrawing; the loop stops early when cancelled.
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean ondemand = CachePolicy.isCleanupEnabled();
                boolean background = CachePolicy.isPrefetchEnabled();
                AudioService binder = activity.audioService;
                if (binder != null) {
                    boolean playerAttached = activity.playlist.isSamePlaylist(binder.getPlaylist());
                    // Without this playlist in the service, AudioItem.empty() is used as the
                    // player item.
                    AudioItem playerItem = playerAttached ? binder.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isPlayerItem = audioItem.isSameTrack(playerItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared unless cleanup is enabled and the
                                // cached file exists. Example: cleanup disabled clears every
                                // downloaded flag; enabled with the file present keeps it.
                                if (cacheItem.downloaded && !(ondemand && activity.cacheService != null && uri != null
                                        && uri.length() > 0
                                        && (new File(activity.cacheService.getFilePath(uri))).exists())) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when prefetch is on; playing or
                                // streaming entries that are not the player's current item are
                                // reset to STOPPED.
                                if (background && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playerAttached || !isPlayerItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The player's current item gets STREAMING, PLAYING or PAUSED from the
                            // service's state.
                            if (playerAttached && isPlayerItem) {
                                if (binder.isPlaying()) {
                                    if (binder.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (binder.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(ondemand && activity.cacheService != null && uri != null
                                        && uri.length() > 0
                                        && (new File(activity.cacheService.getFilePath(uri))).exists())) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can read it back from the untyped result.
            return (new Boolean(needsRefresh));
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled run leaves the list as it is.
            if (isCancelled()) {
            } else {
                if (needsRefresh && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void applyToolbarTheme(int toolbarColor) {
        // -1 takes defaultColor from the toolbar theme attribute, keeping the current value when
        // the attribute is missing; tintColor then derives from the same theme with defaultColor
        // as fallback.
        if (toolbarColor == -1) {
            int toolbarThemeFD = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeFD != 0) {
                defaultColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarThemeFD));
            }
        } else {
            defaultColor = toolbarColor;
        }
        tintColor = defaultColor;

        int toolbarThemeFD = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeFD != 0) {
            tintColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarThemeFD), defaultColor);
        }

        // Main controls and time texts use defaultColor; shuffle and repeat start in tintColor
        // until their indicators are updated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(defaultColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(defaultColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(defaultColor);
        }
    }

    private void setAsRingtone(int position, int type) {
        // Requires mounted external storage; live streams, and ringtones on devices without a
        // phone, are refused with a toast, otherwise SetRingtoneService receives the item,
        // playlist folder and type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // not mounted or is read only
            Toast.makeText(Audio185934.this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // Positions outside the playlist count as a missing item.
            AudioItem audioItem = playlist.isInRange(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(Audio185934.this, getString(R.string.unable_to_set_live_stream, typeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio185934.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio185934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int type) {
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
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        return (typeName);
    }
}
