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
 * Implements View.OnClickListener for the control bar buttons and the two PlaylistAdapter listener
 * interfaces, so the adapter calls back into this activity for row taps and for building each
 * row's context menu.
 */
public class Audio187737 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Sound type values passed to SetRingtoneService and getSoundTypeName; the first two also
     * serve as request codes and context menu group ids, so ringtone is 1 and notification is 2 in
     * every role.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;
    private static final int RINGTONE_REQUEST_CODE = RINGTONE_TYPE;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = NOTIFICATION_SOUND_TYPE;
    /**
     * Alarm uses request code and group id 3 while its sound type is 4, so every switch that turns
     * a request code into a type maps 3 to ALARM_SOUND_TYPE instead of passing the code through.
     */
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; it must not collide with 1 to 3, which
     * onRequestPermissionsResult treats as sound requests.
     */
    private static final int WRITE_SETTINGS_RESULT_CODE = 50;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), passed as the largest allowed age
     * of the saved playlist when a load is started.
     */
    private static final long DAY_MILLI = 86400000L;

    /**
     * Keys in the activity's own preferences from getPreferences, written by savePlaylistState;
     * LIST_INDEX_KEY is read back by refreshPlaylistView to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle;
     * PROGRESS_DIALOG is shown first, and preparing it starts the fetch whose result later opens
     * TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the info dialog
     * text, a pending info fetch, the title text and the refresh-menu flags survive recreation
     * such as a rotation.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // Shared preferences holding the shuffle and repeat modes.
    private static final String PREFS_NAME = "com.alvilio.canto.som.de.passaros.AudioActivity";
    /**
     * Both values are stored as enum name() strings and parsed with valueOf, so renaming a
     * constant of Playlist.ShuffleMode or Playlist.RepeatMode makes previously saved values throw
     * when loaded.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Returned as the activity type for analytics.
     */
    private static final String PAGE_TITLE = "Audio";

    private static boolean autoStartEnabled = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity; it is used only
     * to answer isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means the theme color has not been looked up yet; onCreate fills it once, and it is later
     * passed to ColorUtils.getAppName for share text.
     */
    int themeIndex = -1;
    /**
     * Remember which sound request (code 1 to 3) and which track a set-as-sound action is for
     * while a permission dialog or the write-settings screen is open; -1 in either means nothing
     * is pending, and each exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both tints start as 0xDFFFFFFF (white with alpha 0xDF) and are replaced in applyThemeColors;
     * activeTint colors the transport controls and enabled indicators, inactiveTint the disabled
     * shuffle and repeat indicators.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks, while serviceStarting is raised as soon as
     * bindService is called, so onStart and playTrackAt do not issue a second bind before
     * onServiceConnected arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    // Switches for the context menu items.
    // If the user's phone doesn't have telephony, ringtone option also won't be displayed.
    private boolean ringtoneEnabled = true;
    /**
     * Switches checked both when the row context menu is built and when one of its items is
     * handled, so turning one off hides the entry and ignores a selection of it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * shareMenuEnabled governs the row context menu entry; shareActionEnabled governs the toolbar
     * share action.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on each blink tick; the time label is made visible when this was true before the
     * flip and invisible otherwise.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; used to move track
     * info results onto the UI thread before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * True when the track resources call for the playlist manager; then the playlist is loaded
     * asynchronously, saved on stop and reloaded on restart, while otherwise it is built once from
     * resources in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * Set only on a fresh creation; whichever of service connection or playlist arrival comes
     * second may start track 0, and the flag is then cleared so this happens at most once.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The toolbar refresh item; null before the menu is built and when the menu has no refresh
     * action, in which case spinner requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before refreshMenuItem exists; onCreateOptionsMenu
     * then shows it, and showing or hiding the spinner clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set whenever the
     * playlist is found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are
     * found again, and a null trackTitleView also makes updateSeekBar refetch the title from the
     * service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to the title view, kept even when the view was not found, so it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;
    /**
     * Toolbar color last applied as the control bar background.
     */
    private int toolbarColor;
    /**
     * The activity's playlist; it may be replaced by the service's own instance when both describe
     * the same list, so later changes to one are seen through the other.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingPlaylistTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Receivers are created and registered in onStart and unregistered in onStop; a null field
     * means not registered, which is what onStart checks before registering again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connection and cleared only in onDestroy, so after onServiceDisconnected it can still
     * refer to the old service; serviceBound is the flag that tracks the connection itself.
     */
    private AudioService audioService;
    /**
     * Connection for AudioService; besides storing the service, onServiceConnected reconciles the
     * activity's playlist with whatever the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Instance of our service that we can use to communicate with it.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Refreshes the seek bar, time labels and buttons at once, since the service may
            // already be playing when the activity binds.
            updateSeekBar();

            // A paused service sends no new state broadcast on binding, so blinking is stopped
            // here directly.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.stop();
            }

            // Three cases: an empty service takes this playlist; a service holding the same list
            // keeps its own instance, which the activity and adapter then adopt so current index
            // and shuffle order are shared; a service playing a different list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Handing the list over on connect resets the start index to 0 and turns auto
                    // start off; playback in this class is begun by explicit play intents such as
                    // the one playTrackAt sends.
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // On first creation, track 0 is started when the service is stopped, or when it is
                // paused on another list; a playing service, or one paused on this same list, is
                // left alone. refreshPlaylistView runs the same check for the case where the
                // playlist arrives after the service.
                if (pendingPlaylistRefresh) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && (isSamePlaylist == false)))
                    {
                        playTrackAt(0);
                    }
                    pendingPlaylistRefresh = false;
                }
            }

            // Indicators are drawn from the saved preferences rather than from the service, so
            // they match what loadShuffleMode and loadRepeatMode return elsewhere.
            updateShuffleButtonsFromState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Instance of our service that we can use to communicate with it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            // Once connected, the cache service is switched to the cache file named for this
            // activity.
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio187737_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Any pending cache binding is dropped along with the connection.
            pendingPlaylistTask = null;
        }
    };
    /**
     * The runnable flips the time label's visibility on each tick BlinkTimer delivers; it does
     * nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Used by onPrepareDialog.
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved as
     * a Parcelable so onCreate can tell that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The info dialog's content view, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    private View trackInfoView;
    /**
     * Description scroll offset; read from the dialog when state is saved and applied after layout
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write on one thread visible to reads on another; the value is compared with
     * stream urls in hasChangedHtml and saved across recreation.
     */
    volatile String lastBadHtml;
    // Updates the seek bar position while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service the updater stops and does not reschedule itself.
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition gives -1 when there is no position; the bar then gets -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself every 1000 ms only while playing, so pausing ends the chain until
                // updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title with any of album, artist and year in
     * parentheses, joined by ", " in that order, then the url for streams. For title "Song", album
     * "Live", artist "Bird" and no year the prefix is "Song (Live, Bird)". Without a title the url
     * alone is used, and without either an empty prefix; the result always goes through
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String nowPlayingPrefix;

        String title = "";
        String album = "";
        String artist = "";
        String year = "";
        StringBuilder sb;

        if ((currentItem != null) &&
            (currentItem.title != null) && (currentItem.title.length() > 0))
        {
            title = currentItem.title;
            album = currentItem.album;
            artist = currentItem.artist;
            year = currentItem.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = ((year != null) && (year.length() > 0));
            // Parentheses are added only when at least one of the three parts is non-empty, so a
            // bare title stays as it is.
            if (hasAlbum || hasArtist || hasYear) {
                sb = new StringBuilder(title);
                sb.append(" (");
                if (hasAlbum) {
                    sb.append(album);
                    if (hasArtist) sb.append(", ").append(artist);
                    if (hasYear) sb.append(", ").append(year);
                } else if (hasArtist) {
                    sb.append(artist);
                    if (hasYear) sb.append(", ").append(year);
                } else if (hasYear) {
                    sb.append(year);
                }

                sb.append(")");
                title = sb.toString();
            }

            // Streams also get their url after a single space; the title is never empty in this
            // branch.
            if (currentItem.isStream()) {
                if (title.length() > 0) title += " ";
                title += currentItem.url;
            }

            nowPlayingPrefix = title;
        } else {
            if ((currentItem != null) &&
                (currentItem.url != null) && (currentItem.url.length() > 0)) {
                nowPlayingPrefix = currentItem.url;
            } else {
                nowPlayingPrefix = "";
            }
        }

        // Even an empty prefix is passed through the format string.
        return getString(R.string.listening_to, nowPlayingPrefix);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. setTo is one of the request codes and doubles as the permission request code, so
     * onRequestPermissionsResult can tell the sound type apart. With permission already granted
     * the request runs at once and the pending fields are cleared; otherwise they stay set for the
     * permission callback.
     */
    private void setTrackWithPermission(int setTo, int trackIndex)
    {
        pendingRequestCode = setTo;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the user first sees a confirm dialog; OK
            // requests the permission with the stored code, and Cancel or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio187737.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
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
                // Without a rationale the permission is requested directly, using setTo as the
                // request code.
                ActivityCompat.requestPermissions(Audio187737.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    setTo);
            }
            // Returning here keeps pendingTrackIndex, which onRequestPermissionsResult needs to
            // know which track to set.
            return;
        } else {
            // Request codes map onto sound types, e.g. code 3 becomes ALARM_SOUND_TYPE 4; any
            // other code does nothing.
            switch (setTo) {
                case RINGTONE_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RINGTONE_TYPE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setTrackAsSound(trackIndex, NOTIFICATION_SOUND_TYPE);
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    setTrackAsSound(trackIndex, ALARM_SOUND_TYPE);
                    break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the largest age
     * in milliseconds it may have; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, the latter leading to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.action.LOAD",
                null, this, Audio187737_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio187737_playlist.json");
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Receives the result of a metadata fetch and shows it in the info dialog. The task fields are
     * cleared first, marking the fetch finished, and the dialog work is posted to the handler so
     * it runs on the main thread. Artist, album and year are always blanked here, so the dialog
     * shows only the title, the stream status block and the description.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the activity drops
                    // the managed instance and does not restore it on recreation.
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcastInfo;
                    // info is compared with TrackResult.empty() by reference; any other non-null
                    // result is treated as carrying stream data.
                    if ((info != null) && (info != TrackResult.empty())) {
                        // Sections are separated by the platform line separator; with a summary
                        // the title becomes the item title, a blank line, then the summary.
                        String text = System.getProperty("line.separator");
                        if (info.summary().length() > 0) {
                            trackInfoTitle = item.title + text + text + info.summary();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream status block holds five lines in a fixed order: online or
                        // offline, current and unique listeners, peak, maximum, and bitrate.
                        shoutcastInfo =
                                (info.online != 0) ?
                                        getString(R.string.metadata_status_online)
                                        :
                                        getString(R.string.metadata_status_offline);
                        shoutcastInfo +=
                                text +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners);
                        shoutcastInfo +=
                                text +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners);
                        shoutcastInfo +=
                                text +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners);
                        shoutcastInfo +=
                                text +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, persists it and
     * optionally shows a toast. Choosing SHUFFLE reshuffles the activity's list; the service's
     * list is shuffled too unless sharesOrderWith reports it already shares the activity list's
     * order, which keeps one instance held by both from being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (servicePlaylist.sharesOrderWith(playlist) == false)) {
                    // Initial shuffle in service.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newValue);

        // commit writes the preference synchronously and returns once it is stored.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newValue.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * SEQUENTIAL and any other mode reset the standard shuffle icon in the inactive tint; SHUFFLE
     * only re-tints the button active and keeps its current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the activity's playlist, redraws the indicator
     * and persists the name; either object may be missing, in which case only the other changes.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }

        if (playlist != null) {
            playlist.repeatMode = newValue;
        }

        updateRepeatIndicator(newValue);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newValue.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by back press or an outside tap.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when show is true and the service holds this
     * playlist, play in every other case. Buttons are looked up on first use, and a missing one is
     * skipped.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean thisPlaylist = show && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when rawUrl is non-null and differs from lastBadHtml; a null url always gives
     * false, and while lastBadHtml is null every non-null url gives true.
     */
    private boolean hasChangedHtml(String rawUrl)
    {
        boolean changedHtml = false;
        if (rawUrl != null) {
            if (rawUrl.equals(lastBadHtml) == false) {
                changedHtml = true;
            }
        }

        return changedHtml;
    }

    /**
     * Hands target to the service while keeping the service's current track and state. If the
     * service's list does not match the activity's, target must be the same playlist as the
     * service's or nothing changes at all. The current index is then taken from the service's list
     * when its item there is the track the service is on, or else found in target by item and then
     * by url; an out-of-range index is ignored. The service's playback state is copied onto target
     * before it is handed over.
     */
    private void reconcilePlaylists(Playlist target)
    {
        if ((audioService != null) && (target != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (servicePlaylist.matches(playlist) == false) {
                    // This early return also skips setPlaylist, so a target that describes a
                    // different list never replaces what the service holds.
                    if (servicePlaylist.isSamePlaylist(target) == false) return;
                    // Carry the service's current track over to the target playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: if the service's list reports index 3 but the service is on another
                    // track, that track is looked up in target, first with indexOf(item) and then
                    // with its url, and the index found, say 5, becomes target's current index.
                    if ((currentIndex == -1) ||
                            (AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = target.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = target.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (target.isInRange(currentIndex)) {
                        target.setCurrentIndex(currentIndex);
                    }
                }

                target.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case target is handed over
            // with no index or state carried across.
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null and empty messages; otherwise the single toast gets the new text.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request and asks the user to allow changing system settings; OK opens
     * the system write-settings screen for this package with WRITE_SETTINGS_RESULT_CODE, and
     * onActivityResult continues from there. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int setTo, int trackIndex)
    {
        pendingRequestCode = setTo;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_RESULT_CODE);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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
     * Looks the view up on first use and skips the update when the layout lacks it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Derives both tints and applies them to the control bar. primaryDark -1 means no color was
     * supplied, so the toolbar theme's color is used if the toolbar_theme attribute resolves,
     * otherwise activeTint keeps its previous value. inactiveTint then comes from the toolbar
     * theme with activeTint as the fallback argument, or equals activeTint without a theme.
     * Transport buttons and texts get the active tint, the shuffle and repeat indicators the
     * inactive one until their update methods re-tint them.
     */
    private void applyThemeColors(int primaryDark)
    {
        if (primaryDark == -1) {
            // No toolbar color available; try for theme.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarTheme));
            }
        } else {
            activeTint = primaryDark;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarTheme), activeTint);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(activeTint);
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) currentText.setTextColor(activeTint);

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) timeText.setTextColor(activeTint);
    }

    /**
     * Starts SetRingtoneService for the track once these hold, checked in order: external storage
     * is mounted, the playlist is loaded, the index is in range, the track is not a live stream,
     * and for ringtones the device has telephony. Each failed check shows a long toast instead;
     * the service receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isInRange(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // getSoundTypeName names the sound in the message and throws
                        // IllegalArgumentException for any type other than the three constants.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if ((hasTelephony() == false) && (type == RINGTONE_TYPE)) {
                        // User can't set ringtone on devices without telephony.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    // This should not occur.
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                // Playlist has not yet loaded.
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Storage is not mounted.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    } //setCurrentTimeText

    /**
     * Plays the track at the given list position. The activity's playlist index is moved first;
     * then, only when the adapter has an item there and a service reference exists, the service
     * gets this playlist and a play intent carrying the index. Without a service reference nothing
     * more happens.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        // Hand the service the playlist of this activity before starting the track,
        // so that track indices are the same.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter at this position, and a null item ends the request.
        AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                startIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // Dropping the cached title view makes the next updateSeekBar load the title from
                // the service.
                trackTitleView = null;
                // If the connection is not up yet, the same intent is used to bind and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (serviceBound == false) {
                    serviceStarting = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a sound type to its localized name for toasts; only the three type constants are
     * accepted.
     */
    private String getSoundTypeName(int type)
    {
        String soundTypeName;
        switch (type) {
            case RINGTONE_TYPE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case NOTIFICATION_SOUND_TYPE:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case ALARM_SOUND_TYPE:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager service. A
     * playlist built from the saved modes and this class name is stored with setLoadedPlaylist
     * before the EXPAND intent with the four array ids is sent, and the manager is asked to save
     * after expanding. The refresh spinner shown here is hidden on PLAYLIST_EXPANDED, on an
     * ERROR_EXPANDING status or when the activity stops.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio187737_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio187737/playlist_660936_341420_187737";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio187737_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio187737_track_files);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio187737_track_titles);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio187737_track_descriptions);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio187737_track_types);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio187737_playlist.json");
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Records the text in statusText even when the view is missing, so saved state and the
     * no_track comparisons see it.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(value);
    } //setTrackTitle

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its
     * playlist. The scroll position saved by savePlaylistState is restored, defaulting to 0. If
     * the first-creation refresh is still pending and a service is known, track 0 is started under
     * the same rule onServiceConnected uses, and the flag is cleared.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio187737));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (isSamePlaylist == false)))
                {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf never returns null, so
     * the fallbacks to the playlist's mode, then the service's, then OFF apply only when no
     * preferences object is returned; an unknown stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr =
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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

        return repeatMode;
    }

    /**
     * Same scheme for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeStr =
                    prefs.getString(
                            PLAYLIST_MODE_KEY,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
     * Writes the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index, into the activity's preferences. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // |listIndex| is list position.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString(
                                PLAYER_STATE_KEY,
                                playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name this does not check whether anything plays: it is true when the service and
     * playlist both exist and the service holds the same playlist, whatever its state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlayingCurrentPlaylist =
                ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingCurrentPlaylist;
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
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        String []parentClassNames =
                getResources().getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return PAGE_TITLE;
    }

    /**
     * Layout colors are applied in {@link #onToolbarSwatchReady(int, int)}.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the shared navigation helper, passing "material" as the style argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean isParentReachable = navigationHelper.isParentReachable(this, "material");
        return isParentReachable;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * audio_main is the layout that every findViewById in this class searches.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch color was found; a real primary color becomes the control bar background,
     * and the dark color, possibly -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryDarkColor);
    }

    /**
     * Sets up the control bar, the list and restored state, then obtains the playlist either from
     * resources at once or through the playlist manager. Service binding and broadcast receivers
     * are left to onStart, and load results started here are received by the
     * PlaylistManagerReceiver registered there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio187737_activity_title);
        // Inflate the playback controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub has the music_controls id; with setInflatedId(NO_ID) the inflated control bar
        // keeps the id from its own layout. If inflation yields null the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick, which dispatches on the view id.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; no null check is made here or in later uses of
        // recyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorUtils.getThemeColor(this);
        }

        // Set when the restored bundle shows a metadata fetch was in progress; it changes the
        // playlist cache age below.
        boolean getTrackInfoTask = false;

        // Restores the info dialog text, the pending fetch item, the title text and the menu
        // flags; a fresh start leaves them at their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) getTrackInfoTask = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Only a fresh creation may auto-start track 0, so recreation after a rotation leaves
        // playback alone.
        pendingPlaylistRefresh = (savedInstanceState == null);
        // When the manager is idle the playlist is obtained anew. An expandable playlist is loaded
        // asynchronously with a one-day cache age, or 0 when the info dialog was showing or a
        // fetch was pending; otherwise it is built at once from the four resource arrays and
        // shown. Example: rotating with the info dialog open restores showingTrackInfo as true, so
        // cacheTime is 0L.
        if (Audio187737_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio187737_track_types, R.array.Audio187737_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long cacheTime =
                        ((showingTrackInfo == false) && (getTrackInfoTask == false)) ?
                                DAY_MILLI
                                :
                                0L;
                startPlaylistLoad(cacheTime);
            } else {
                // Built with the same key, source, saved modes and class name as expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio187737/playlist_660936_341420_187737";
                Playlist.PlaylistExpander loadedExpander = expander
                    .fromResources(
                        this,
                        R.array.Audio187737_track_files,
                        R.array.Audio187737_track_titles,
                        R.array.Audio187737_track_descriptions,
                        R.array.Audio187737_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding; only a fresh start recomputes the
            // expandable and refresh flags, and a running expansion gets its spinner back.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio187737_track_types, R.array.Audio187737_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio187737_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // AdHelper.load is given the content ad container.
        AdHelper.load(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Rotation is recorded only when a default display is returned.
        if (display != null) lastRotation = display.getRotation();

        // Color the playback controls from the theme.
        applyThemeColors(-1);
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the toolbar menu. Share is an always-visible action only when shareActionEnabled,
        // otherwise it is removed. The refresh item is kept and remembered only when
        // needRefreshAction, and a spinner requested before the menu existed starts now; otherwise
        // refresh is removed and refreshMenuItem nulled, so spinner requests are deferred.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and menu, with false as the third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both its OK button and its cancel clear showingTrackInfo so it is not
     * reopened after recreation. The progress dialog is indeterminate; cancelling it stops the
     * running fetch, clears the pending item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog outDialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

                outDialog = dialog;
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        } //onCancel
                    }); //setOnCancelListener(...)

                outDialog = progressDlg;
                break;
            default:
                outDialog = super.onCreateDialog(id);
                break;
        }

        return outDialog;
    }

    /**
     * The system calls this before each showing of a managed dialog, so content is refreshed every
     * time. For the info dialog each section's heading, divider and text are shown only when its
     * field is non-empty and set GONE otherwise; for the progress dialog it starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title is shown as the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View trackHeading, trackLine, view;
                TextView textView;

                // View_artist.
                trackHeading = trackInfoView.findViewById(R.id.artist_heading);
                trackLine = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                textView = (TextView)view;
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null) trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackLine != null) trackLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // View_album.
                trackHeading = trackInfoView.findViewById(R.id.album_heading);
                trackLine = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                textView = (TextView)view;
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null) trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackLine != null) trackLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // View_year.
                trackHeading = trackInfoView.findViewById(R.id.year_heading);
                trackLine = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                textView = (TextView)view;
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null) trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackLine != null) trackLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // View_shoutcast.
                trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                textView = (TextView)view;
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null) trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackLine != null) trackLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // View_description.
                trackHeading = trackInfoView.findViewById(R.id.description_heading);
                trackLine = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                textView = (TextView)view;
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null) trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the
                            // description, restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackLine != null) trackLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Live items fetch stream status remotely from their url when hasChangedHtml reports
            // the url differs from lastBadHtml, otherwise the dialog opens without stream data.
            // Local assets are opened under the playlist folder, and other files are read from
            // their url.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasChangedHtml(item.url)) {
                        trackInfoItem = item;
                        Audio187737$16 callback = new Audio187737$16(this, item);
                        trackInfoTask = new RemoteInfoTask(callback);
                        ((RemoteInfoTask)trackInfoTask).execute(new String[]{item.url});
                    } else {
                        // Show the track info without stream details.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Get metadata for file or asset.
                    Audio187737$17 callback = new Audio187737$17(this, item);
                    if (item.isLocalAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String shortPath = item.url;
                            // Example: folder "sounds" and url "bird.mp3" open the asset
                            // "sounds/bird.mp3"; a null or empty folder opens "bird.mp3".
                            String trackPath = (playlist != null) ? playlist.folder : null;
                            if ((trackPath != null) && (trackPath.equals("") == false)) {
                                trackPath += "/" + shortPath;
                            } else {
                                trackPath = shortPath;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(trackPath);
                            ((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException ie) {
                            // If the asset cannot be opened the fetch is abandoned, the pending
                            // fields are cleared and a runnable built with the item is posted
                            // instead.
                            ie.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio187737$18(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new LocalInfoTask(callback);
                        ((LocalInfoTask)trackInfoTask).execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item a runnable is posted on the handler and no fetch starts.
                if (handler != null) {
                    handler.post(new Audio187737$19(this));
                }
            }
        }
    }

    /**
     * Checks the radio options that match the saved modes: shuffle_mode_off only for SEQUENTIAL
     * and shuffle_mode_on otherwise, and the repeat option for OFF, ONE_TRACK or ALL_TRACKS, with
     * OFF for any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMode = shuffleMenuItem.getSubMenu();
            if (shuffleMode != null) {
                MenuItem shuffleOption =
                    shuffleMode.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off
                            :
                            R.id.shuffle_mode_on);
                if (shuffleOption != null) shuffleOption.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMode = repeatMenuItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                int optionToSelect = -1;
                switch (loadedRepeatMode) {
                    case OFF:
                        optionToSelect = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionToSelect = R.id.repeat_mode_all;
                        break;
                    default:
                        optionToSelect = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatOption = repeatMode.findItem(optionToSelect);
                if (repeatOption != null) repeatOption.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle all elements of the app bar menu being tapped by the user.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles toolbar actions; when handled stays false the item falls through to the
        // superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers what the service reports: its title unless empty or the
                // no_track placeholder, plus the url for streams. Without a ready player it is
                // built from the playlist's current item, and when everything is empty it names
                // the app.
                String nowPlayingPrefix = "";
                if ((audioService != null) && (audioService.isPlayerReady() == true)) {
                    // Add name of radio item.
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0) &&
                        (title.equals(getString(R.string.no_track)) == false))
                    {
                        nowPlayingPrefix = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isStream())) {
                        String showExtra = "";
                        if (nowPlayingPrefix.length() > 0) showExtra = " ";
                        showExtra += currentItem.url;
                        nowPlayingPrefix += showExtra;
                    }
                } else {
                    // Player not prepared; see if we can get current item from playlist.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.currentItem();
                        nowPlayingPrefix = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlayingPrefix.length() == 0) {
                    nowPlayingPrefix = getString(R.string.listening_to, ColorUtils.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, nowPlayingPrefix);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop sends the service's stop action, and only when a service reference
                    // exists.
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll state is saved before expanding, so refreshPlaylistView can scroll
                // back once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle options leave handled false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat options are handled only with a loaded playlist; without one the item
                // falls through to the superclass.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On return from the write-settings screen a granted permission resumes the pending request
     * through setTrackWithPermission, which may still ask for storage permission; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_RESULT_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code identifies the sound type, and only a non-empty grant array whose first
     * entry is granted proceeds; an empty array counts as a refusal. The pending request is
     * cleared afterwards whatever the outcome, including for codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, NOTIFICATION_SOUND_TYPE);
                }
                break;
            case ALARM_SOUND_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, ALARM_SOUND_TYPE);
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
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * status: EXPANDED expands again, SAVED reloads with a one-day cache age, and any other status
     * changes nothing. AdHelper.refresh also runs only for an expandable playlist.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio187737_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DAY_MILLI);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the scroll position and current track are stored before the
        // activity can be killed.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service and unregisters all three receivers,
     * setting each field back to null so onStart registers it again. The cached title and seek bar
     * views are dropped and the refresh spinner hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Only save if playlist resources are available.
        if (playlistIsExpandable) {
            if (Audio187737_PlaylistManager.isSavingOrExpanding(this) == false) savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any metadata fetch and drops the item and service references; unbinding itself
     * happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Binds to AudioService with its START action unless already bound or binding, then registers
     * each receiver that is not registered. BIND_AUTO_CREATE creates the service if it is not
     * running. updateSeekBar runs before the connection arrives, which disables the bar unless a
     * service reference holding this playlist already exists.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        if ((serviceBound == false) && (serviceStarting == false)) {
            serviceStarting = true;
            startIntent = new Intent(
                "com.alvilio.canto.som.de.passaros.audio.action.START",
                null,
                this,
                AudioService.class);
            startIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter audioServiceFilter =
                new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Ringtone results arrive as RINGTONE_SET or ERROR.
            IntentFilter setRingtoneFilter =
                new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the info dialog state, the pending fetch item if any, and the menu and title flags;
     * the description scroll offset is read from the dialog only while it is showing, otherwise
     * the last stored value is kept and not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(
                            "com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the activity's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
                // toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced by a toast.
                Playlist.RepeatMode loaded = loadRepeatMode();
                switch (loaded) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles row context menu picks: the item id carries the track position and the group id
        // selects the action. Groups 1 to 3 set sounds, 4 shares, 6 starts a metadata fetch, 11 to
        // 13 and 19 work on the cache, 14 and 15 play, 16 and 17 pause or stop, and 18 resets the
        // row's saved progress.
        boolean handled = false;

        // The item id holds the track position.
        int position = item.getItemId();

        // NO_POSITION is -1; such an item, like any unknown group, falls through to the
        // superclass.
        if (position != RecyclerView.NO_POSITION) {
            handled = true;

            switch (item.getGroupId()) {
                case RINGTONE_REQUEST_CODE:
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first; without it the system screen
                        // is requested and onActivityResult later resumes with
                        // setTrackWithPermission.
                        if (canWriteSettings()) {
                            setTrackWithPermission(RINGTONE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE,
                                    position);
                        }
                    }
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(ALARM_SOUND_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, position);
                        }
                    }
                    break;
                case 4:
                    // Share text comes from buildNowPlayingText; a missing item or playlist shows
                    // a toast and nothing is shared.
                    if (shareMenuEnabled == true) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                shareText = buildNowPlayingText(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeIndex));
                                }

                                shareIntent = new Intent()
                                        .setAction(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                // This should not occur.
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            // Playlist has not yet loaded.
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.source.isLive();
                            // Storing the item and showing the progress dialog is enough:
                            // onPrepareDialog picks up trackInfoItem and starts the fetch.
                            trackInfoItem = item2;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Downloads apply only to downloadable, non-live items; group 11 asks for
                        // autoplay and group 12 does not. A bound cache service is called
                        // directly, otherwise the request goes out as a DOWNLOAD intent.
                        if ((item2 != null) && (item2.isDownloadable()) && (item2.source.isLive() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && (item2.isDownloadable()) && (item2.source.isLive() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // selectable, and both also reset the start index and auto start before
                    // sending the action.
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isSelectable(position) == true)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isSelectable(position) == true)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // With this playlist in the service and a selectable row, the player seeks to
                    // 0 and cached progress is reset if the cache service is bound; otherwise only
                    // cached progress is reset, and only with a bound cache service. Rows are
                    // redrawn only if one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isSelectable(position) == true)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deletion goes to the bound cache service directly, or else as a
                            // DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.url);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item2.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled ? handled : super.onContextItemSelected(item);
    }

    /**
     * Below API level M there is no runtime check for writing system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; otherwise a phone type of 0,
     * TelephonyManager.PHONE_TYPE_NONE, means none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = false;
        if (tMan == null) {
            hasTelephony = true;
        } else if (tMan.getPhoneType() != 0) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }

        return hasTelephony;
    } //hasTelephony

    @Override
    public void onTrackSelected(int position)
    {
        // Row taps arrive here from the adapter; negative positions such as NO_POSITION are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateRowContextMenu(
            ContextMenu menu,
            int selectedTrackIndex)
    {
      // Builds the row menu only for a loaded playlist and an in-range row. Each entry's group id
      // is the action code onContextItemSelected switches on, and its item id is the row index.
      // Track info is offered only when the item exists, and the ringtone entry only on devices
      // with telephony.
      if ((playlist != null) && playlist.isInRange(selectedTrackIndex)) {
        AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
        if (selectedItem != null) {
          menu.setHeaderTitle(selectedItem.title);
          menu.add(6, selectedTrackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((ringtoneEnabled) && (hasTelephony())) {
          menu.add(1, selectedTrackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, selectedTrackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, selectedTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
          menu.add(4, selectedTrackIndex, 0, R.string.audio_context_menu_share);
        }
      }
    } //onCreateTrackContextMenu

    /**
     * Matches both actions it is registered for in onStart and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
            }
        } //onReceive
    } //class SetRingtoneReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } //class AudioCacheServiceReceiver

    /**
     * Turns service broadcasts into control bar updates: playback state, seek position,
     * now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the playlist playing in the service updates the controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
                    intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name and is parsed with valueOf, so it must
                    // name an AudioService.PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the service title and the pause button, starts the
                        // blinking time label and resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress, shows play, restarts blinking and blanks the
                        // title unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if ((statusText != null) &&
                                    (statusText.equals(getString(R.string.no_track)) == false))
                            {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing re-syncs the seek bar, which also restarts the once-a-second
                            // updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused stops blinking, leaving the label in whatever visibility the
                            // last tick set.
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                            break;
                        default:
                            break;
                    }

                    // Update playlist state, if possible.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are redrawn after each state change so they reflect the playing item.
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are ignored until updateSeekBar has found the seek bar.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                            intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while the service is stopped
                    // and the title is not already that placeholder, incoming text is blanked, so
                    // a stopped player keeps an empty title.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (statusText.equals(getString(R.string.no_track)) == false))
                    {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                    String error =
                            intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
                    // Errors replace the title; a null message is ignored.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            } //if (isPlayingCurrentPlaylist())
        } //onReceive
    } //class AudioServiceReceiver

    /**
     * Reacts to playlist manager results. For a loaded or expanded playlist it adopts the
     * manager's playlist with the saved modes, reconciles it with the service, refreshes the list
     * and indicators, and hands it to the service when the service was on the same list. A missing
     * playlist manager result leads to expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is decided before the activity's playlist is replaced: false
                // without a service or when the service's list differs, true when the service
                // holds no list. Because a null service makes it false, the later audioService
                // calls guarded by samePlaylist always have a service.
                boolean samePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (audioService.getPlaylist().isSamePlaylist(playlist) == false)))
                {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist =
                        Audio187737_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Reconciliation runs before the new list is adopted, so reconcilePlaylists
                    // still compares the service's list with the old activity playlist.
                    reconcilePlaylists(loadedPlaylist);

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();
                    updateShuffleButtonsFromState();

                    // A freshly loaded playlist is written back to the JSON file straight away.
                    savePlaylist();

                    if (samePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused service sends no new state broadcast here, so blinking is stopped
                    // directly.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                        }
                    }
                }
            } else if ("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (audioService.getPlaylist().isSamePlaylist(playlist) == false)))
                {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist =
                        Audio187737_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // After an expansion the new list is adopted first, so reconcilePlaylists
                    // compares the service's list with the expanded one.
                    reconcilePlaylists(playlist);

                    refreshPlaylistView();
                    updateShuffleButtonsFromState();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra(
                                "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, ending the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
    } //class PlaylistManagerReceiver

    /**
     * Syncs the seek bar and times with the service. The bar is looked up afresh on each call and
     * enabled only when the service holds this playlist; with a ready player it gets the duration
     * as its maximum, the position and total time, and the once-a-second updater while playing. A
     * position or duration of -1 shows 0:00.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is reloaded only when the cached title view was dropped, as
                    // playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                } // if (isPrepared())
                // A new listener is installed on each call; only user drags seek, and only while
                // the service still holds this playlist, though the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { /*intentionally unused*/ }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { /*intentionally unused*/ }
                }); //onSeekBarChangeListener
                // Play or pause is chosen from whether the service is playing at this moment.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        } //if (seekBar != null)
    } //updateSeekBar

    /**
     * The intent carries only the file name, so the current playlist itself is passed through
     * setLoadedPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
                new Intent("com.alvilio.canto.som.de.passaros.Audio187737.PlaylistManager.action.SAVE",
                        null, this, Audio187737_PlaylistManager.class);
        saveIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                "Audio187737_playlist.json");
        Audio187737_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Redraws both indicators from the saved preferences.
     */
    private void updateShuffleButtonsFromState()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Brings the cache entries of the playlist items in line with what the player is doing, off
     * the main thread; onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Brings the cache state of the playlist items in line with the files and the player.
         *
         * @return true if any item changed
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // Does nothing without both the playlist and the cache service; the loops stop early
            // once the task is cancelled.
            if ((playlist != null) &&
                (audioCacheService != null))
            {
                boolean autoDelete = CachePolicy.isCleanupEnabled();
                boolean autoDownload = CachePolicy.isPrefetchEnabled();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list the current item is AudioItem.empty(),
                    // and since samePlaylist is then false every entry marked PLAYING or STREAMING
                    // is set to STOPPED below.
                    AudioItem currentItem =
                            samePlaylist ?
                                    audioService.getCurrentItem()
                                    :
                                    AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; (i < size) && (isCancelled() == false); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (audioCacheService.contains(source)) {
                                CacheItem cacheItem = audioCacheService.getItem(source);
                                boolean hasFile;
                                if (cacheItem.downloaded) {
                                    hasFile = false;
                                    if (autoDelete) {
                                        hasFile = ((audioCacheService != null) &&
                                                (source != null) &&
                                                (source.length() > 0) &&
                                                (new File(audioCacheService.getFilePath(source)).exists()));
                                    }
                                    if (hasFile == false) {
                                        audioCacheService.setDownloaded(source, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With prefetch enabled a QUEUED entry is downloaded unless it is
                                // live or not downloadable; entries marked PLAYING or STREAMING
                                // that are not the service's current track become STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (item.source.isLive() == false)) {
                                        audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((samePlaylist == false) || (isCurrent == false)) {
                                        audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry becomes STREAMING or PLAYING while playing,
                            // chosen by whether the service streams, or PAUSED when paused; a
                            // stopped player leaves it as it is.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(source,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        } //if (item != null)
                    } //i = 0; i < size...
                } else { //audioService == null
                    // Without a service only the downloaded flags are checked.
                    int size = playlist.size();
                    for (int i = 0; (i < size) && (isCancelled() == false); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.url;
                            if (audioCacheService.contains(source)) {
                                CacheItem cacheItem = audioCacheService.getItem(source);
                                boolean hasFile;
                                if (cacheItem.downloaded) {
                                    hasFile = false;
                                    if (autoDelete) {
                                        hasFile = ((audioCacheService != null) &&
                                                (source != null) &&
                                                (source.length() > 0) &&
                                                (new File(audioCacheService.getFilePath(source)).exists()));
                                    }
                                    if (hasFile == false) {
                                        audioCacheService.setDownloaded(source, false);
                                        changed = true;
                                    }
                                }
                            }
                        } //if (item != null)
                    } //i = 0; i < size...
                } //audioService == null
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            } //if (playlist != null)

            return changed;
        } //doInBackground

        @Override
        protected final void onCancelled()
        {
        } //onCancelled()

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Rows are redrawn on the main thread only for a run that was not cancelled and
            // changed something.
            if ((isCancelled() == false) && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        } //onPostExecute
    } //CacheSyncTask

    // Shows the progress indicator on the refresh action.
    private void showRefreshProgress()
    {
        // The refresh action's view is swapped for the indeterminate progress layout, and the
        // deferred flag is cleared once the spinner is shown.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;  // Will start once onCreateOptionsMenu has run.
        }
    }

    // Removes the progress indicator from the refresh action.
    private void hideRefreshProgress()
    {
        // Clearing the action view restores the normal refresh icon; the flag is cleared so a
        // later menu build does not show the spinner again.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }
}
