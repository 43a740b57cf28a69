/*
 * Drives one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and sends playback requests to a bound AudioService while reflecting that service's broadcasts
 * in the buttons, seek bar, time labels and title. Expandable playlists are loaded, expanded and
 * saved by Audio185936_PlaylistManager through start intents, and its broadcasts swap in the new
 * list and sync it with the service. onStart binds the service and registers three receivers and
 * onStop undoes both, so playback state is tracked only while the screen is visible. Row context
 * menus lead to track info dialogs, sharing, cache actions and setting a track as a system sound.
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

/**
 * Serves as the click listener for its own transport buttons and as the adapter's row-tap and
 * row-context-menu listener, so every user action on the list ends up in a method of this class.
 */
public class Audio185936 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean USE_RECYCLER_VIEW = true;

    private static final String APP =
        "com.alvilio.canto.som.de.passaros";
    /**
     * One file name is passed with load, save and expand requests, so all three requests to the
     * playlist manager act on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio185936_playlist.json";
    /**
     * Cache index file that the cache service is switched to as soon as cacheConnection is
     * connected.
     */
    private static final String CACHE_FILENAME = "Audio185936_cache.dat";
    /**
     * Named preferences file holding only the shuffle and repeat modes; the list scroll index,
     * player state and current track go instead to getPreferences, the activity's own file.
     */
    private static final String PREFS_NAME = APP + ".AudioActivity";
    protected static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
    protected static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    protected static final String LIST_INDEX_PREFS_KEY = "listIndex";
    /**
     * Key given to every PlaylistExpander this class builds, both in onCreate and in
     * expandPlaylist, so both paths produce a list with the same key.
     */
    private static final String PLAYLIST_ID =
        "Audio185936/playlist_660936_341420_185936";
    private int toolbarColor;
    int themeColor = -1;
    private static final String SAVE_SOUND_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The three sound codes double as the request code passed to requestPermissions, so
     * onRequestPermissionsResult can tell which sound type was being set; 50 is the
     * startActivityForResult code for the system write-settings screen.
     */
    private static final int MY_PERMISSION_SET_RINGTONE = 1;
    private static final int MY_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int MY_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Sound type and row index waiting on a permission answer; -1 in both means nothing is
     * pending. Both are set before any prompt and reset on every outcome, so a late callback only
     * acts on the row the user picked.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next, title and time labels, and for the shuffle or repeat icon
     * while its mode is on; applyToolbarColors overwrites it, and onCreate calls that method at
     * its end.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; derived from the toolbar
     * theme in applyToolbarColors, or equal to activeColor when no theme attribute is set.
     */
    private int inactiveColor = -536870913;
    /**
     * Last text put in the title view. It is saved in the instance state so a recreated screen
     * shows it at once, and the Stopped branches compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * serviceBound is cleared by onServiceDisconnected and onStop; audioService itself keeps its
     * last reference until onDestroy, so some calls can reach a service that is no longer bound.
     */
    private boolean serviceBound = false;
    /**
     * Keeps onStart from issuing a second bindService while a first one has not connected yet;
     * onStop clears it together with serviceBound so the next start binds again.
     */
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * These flags gate both the context-menu rows built in onCreateRowContextMenu and their
     * handlers in onContextItemSelected; shareActionEnabled separately controls the share action
     * in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled in onPrepareDialog
     * each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, written by showTrackInfo and saved in onSaveInstanceState so a
     * rotated screen shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. It is saved as a parcelable, and a non-null value after
     * recreation marks a fetch that was cut off, which makes onCreate request the playlist with no
     * age allowance.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewErrorHtml: a live stream whose URL equals it skips the remote fetch and
     * shows an empty info result instead. It is carried across recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built directly; it decides whether onStop saves the list, whether onRestart reloads it and
     * whether the refresh action exists.
     */
    private boolean playlistExpandable;

    /**
     * Consumed by whichever of onServiceConnected and updatePlaylistView first sees both a
     * playlist and a connected service; both clear it after deciding whether to play track 0.
     */
    private boolean refreshPlaylistOnStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * shows the spinner once refreshMenuItem is found. It is also saved so a spinner survives
     * rotation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open. Besides restoring the dialog, onCreate uses it to request the
     * playlist with a zero age limit instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the blinking current-time label; flipped on each blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; fetch results are posted through it so dialog
     * changes run on the UI thread.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;
    private CacheBinding cacheLoadTask;

    private int lastRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reconciles the screen with AudioService once bindService completes: stores the service,
     * refreshes the seek bar and blink state, then decides whose playlist instance both sides use.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through a reference whose get() yields the running
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();

            // A service that was paused while the screen was away starts the blinking time label,
            // the same signal the Paused broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty service gets this list without autostart. A service already holding the
            // same playlist wins: its instance replaces ours and the adapter's, so positions and
            // state match what is playing. A different non-empty list in the service is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(Audio185936.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if (Audio185936.this.playlist.isSamePlaylist(playlist)) {
                    Audio185936.this.playlist = playlist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Set only on a fresh launch, so the first track autoplays at most once per start,
                // not after rotation, and only when the service is stopped or paused on another list.
                if (refreshPlaylistOnStart) {
                    // Trace: service stopped, play track 0; service paused on another playlist,
                    // play track 0; paused on this playlist or playing anything, leave it as is.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                !Audio185936.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    refreshPlaylistOnStart = false;
                }
            }

            // Syncs the shuffle and repeat icons with the saved modes now that the service exists.
            updatePlaybackIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds AudioCacheService, which CacheStatusTask, isCachedFilePresent and the download, delete
     * and rewind menu actions use when it is present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // The service is switched to this screen's cache file right after connecting, so its
            // contains and getItem lookups answer for this playlist's entries.
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Each tick flips the current-time label between visible and invisible. The timer is started
     * while paused and stopped by stopBlinking, which also forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private CacheStatusTask cacheStatusTask;

    /**
     * The write-settings grant only exists from API level M; below that the check passes, from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    private static AndromoActivity.NavigationHelper parentChecker =
        new AndromoActivity.NavigationHelper();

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

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * persists the mode and shows an optional toast. The activity's list is shuffled first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list may be the same instance the activity holds (after onServiceConnected
        // adopts it) or a separate one; sharesOrderWith decides whether it is shuffled on its own,
        // so two lists already reported as sharing an order are not shuffled twice.
        AudioService audioService = this.audioService;
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ( (this.playlist == null) || !playlist.sharesOrderWith(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The stored value is the enum name, for example SHUFFLE, which loadPlaylistMode turns
        // back into the constant with valueOf; commit writes before returning.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        // Null or empty messages, as the options menu passes, change the mode without a toast.
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, except the service is told through
     * setRepeatMode instead of editing its list directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Storage-permission stage of setting a sound. With the permission, the row goes straight to
     * setTrackAsSound; without it, either a rationale dialog or the system prompt runs, and the
     * answer arrives in onRequestPermissionsResult with the sound code as request code.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                    SAVE_SOUND_PERMISSION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Cleared when a rationale is due, because the OK button of the rationale dialog
            // issues the request instead of this method.
            boolean needsPrompting = true;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        SAVE_SOUND_PERMISSION)) {
                needsPrompting = false;

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingPermissionType is the request code, for
                                    // example 2 for a notification sound, so the result handler
                                    // picks the matching RingtoneManager type.
                                    ActivityCompat.requestPermissions(Audio185936.this,
                                        new String[] {
                                            SAVE_SOUND_PERMISSION
                                        },
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Any answer other than OK drops the pending request so a
                                    // later result cannot act on a stale row.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request),
                    listener,
                    cancelListener);
            }

            if (needsPrompting) {
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        SAVE_SOUND_PERMISSION
                    },
                    type);
            }

        } else {
            // Codes outside 1 to 3 fall through without setting anything; the pending pair is
            // cleared either way.
            switch (type) {
                case MY_PERMISSION_SET_RINGTONE:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSION_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSION_SET_ALARM_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit in
     * milliseconds. playlistReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts, and on the latter it falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent =
            new Intent("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.action.LOAD",
                null,
                this,
                Audio185936_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
            "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /**
     * Reads the saved shuffle mode from PREFS_NAME, defaulting to SEQUENTIAL when the key is
     * absent. A stored name is parsed with valueOf, so it must match a constant exactly.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE_PREFS_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // This fallback chain (playlist, then service, then SEQUENTIAL) only runs when
        // getSharedPreferences returned null, since otherwise the block above always assigns a
        // value.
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
     * Repeat counterpart of loadPlaylistMode: saved name from PREFS_NAME with OFF as default, and
     * the playlist, service, OFF fallback only when no preferences object was returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name())
            );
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
     * Builds share text: title, then whichever of artist, album and year are non-empty in
     * parentheses separated by commas, then for streams a space and the URL. Without a title only
     * the URL is used, and a null item gives an empty string; the result is then wrapped by the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str = "";
        if (item != null) {
            str = item.title;
            if ( (str != null) && (str.length() > 0) ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Example: title Wren, artist empty, album Dawn, year empty gives "Wren (Dawn)";
                // with artist Field as well it gives "Wren (Field, Dawn)".
                if (haveArtist || haveAlbum || haveYear) {
                    str += " (";

                    if (haveArtist) {
                        str += artist;

                        if (haveAlbum) {
                            str += ", " + album;
                        }
                        if (haveYear) {
                            str += ", " + year;
                        }
                    } else if (haveAlbum) {
                        str += album;
                        if (haveYear) {
                            str += ", " + year;
                        }
                    } else if (haveYear) {
                        str += year;
                    }

                    str += ")";
                }

                // A titled stream gets its URL appended after a space so the shared text still
                // points at the stream.
                if (item.isStream()) {
                    if (str.length() > 0) {
                        str += " ";
                    }

                    str += item.url;
                }
            } else {
                String uriString = item.url;
                if ((uriString != null) && (uriString.length() > 0)) {
                    str = item.url;
                } else {
                    str = "";
                }
            }
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Treats a missing TelephonyManager as telephony present; otherwise a phone type of NONE means
     * no telephony, which hides the ringtone row and makes setTrackAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony =
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * A color of -1 means take activeColor from the toolbar theme; any other value is used
     * directly. inactiveColor is derived from the theme with activeColor as second argument, or
     * stays equal to activeColor without a theme attribute.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeAttr =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A zero attribute means no toolbar theme is set, which leaves activeColor at its
            // previous value.
            if (themeAttr != 0) {
                activeColor =
                    ThemeUtils.getToolbarColor( ThemeUtils.getToolbarTheme(this, themeAttr) );
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeAttr =
            ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor =
                ThemeUtils.getToolbarColor( ThemeUtils.getToolbarTheme(this, themeAttr), activeColor );
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators start with the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon switch them to activeColor when their mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts; any other value
     * throws IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String result;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }

        return result;
    }

    /**
     * OK and Cancel share one listener that switches on the button index; closing with back or by
     * touching outside reaches cancelListener instead.
     */
    private void showChoiceDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
     * queueing another; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Sets up controls and list, restores saved state, then either asks the playlist manager for
     * an expandable list or builds the list directly. Saved state is read before that decision
     * because showingTrackInfo and a pending info item change the requested age limit.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Audio185936_activity_title);
	ViewStub musicControls =
	    (ViewStub)findViewById(R.id.music_controls);
	if (musicControls != null) {
	    musicControls.setLayoutResource(R.layout.music_controls);
	    // With NO_ID the inflated view keeps its own id instead of taking one from the stub.
	    musicControls.setInflatedId(View.NO_ID);
	    View musicControlsView = musicControls.inflate();
	    if (musicControlsView == null) {
		musicControls.setVisibility(View.GONE);
	    }
	}

        // Buttons are looked up after the stub is inflated; any view missing from the layout is
        // skipped by the null checks.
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
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip a full relayout on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme color as not read yet.
        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }

        boolean untrackedTrackInfo = false;
        // Restores what onSaveInstanceState wrote, key for key.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                untrackedTrackInfo = true;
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
                // Shows the last status at once instead of waiting for the next service broadcast.
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may autoplay; a recreation after rotation must not restart playback.
        refreshPlaylistOnStart = (savedInstanceState == null);
        // When the manager is already loading or expanding, no new request is sent; the running
        // request's broadcast is left to deliver the list.
        if (!Audio185936_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio185936_track_types, R.array.Audio185936_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A zero limit is used when the info
                // dialog was open or an info fetch was cut off, so the list is requested with no
                // age allowance.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || untrackedTrackInfo) {
                    maxAgeMilliseconds = 0;
                }

                loadPlaylistIfStale(maxAgeMilliseconds);

            } else {
                // Non-expandable tracks are built straight from the four parallel resource arrays
                // with the saved shuffle and repeat modes, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_ID;
                Playlist.PlaylistExpander tracksBuilder =
                        builder.fromResources(this,
                                R.array.Audio185936_track_files,
                                R.array.Audio185936_track_titles,
                                R.array.Audio185936_track_descriptions,
                                R.array.Audio185936_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = loadPlaylistMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                updatePlaylistView();
            }
        } else {
            // On a fresh start while a request runs, the expandable flag is recomputed so the
            // refresh item appears; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio185936_track_types, R.array.Audio185936_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Audio185936_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial tint from the theme; onToolbarSwatchReady may repaint the controls later with a
        // computed color.
        applyToolbarColors(-1);
    }

    /**
     * Cancels an unfinished info fetch and clears the pending item so no callback has work left to
     * do, then drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE so the service is created when not running;
        // playbackConnection receives it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, and onStop unregisters and nulls it, so one
        // start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the seek bar now; onServiceConnected refreshes it again once the service
        // exists.
        updateSeekBar();
    }

    /**
     * On return from the background with an expandable playlist: an EXPANDED status re-runs
     * expansion, a SAVED status reloads the file if it is over a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio185936_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000); // Daily refresh
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and current track each time the screen loses focus.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, plus player state and
     * current index when a playlist exists. updatePlaylistView reads the row back to scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFS_KEY, listIndex);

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
    protected void onStop() {
        super.onStop();

        // The expandable list is saved unless the manager is already saving or expanding; an
        // expansion here was started with SAVE_AFTER_EXPANDING and writes the file itself.
        if (playlistExpandable) {
            if (!Audio185936_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the running cache pass stop at its next isCancelled check.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding and clearing serviceStarting let the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later code looks them up again; a null trackTitleView also
        // makes updateSeekBar re-read the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner and clears progressPending, so a restart does not show a stale
        // spinner.
        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset of an open info dialog is read from
     * its ScrollView here so onPrepareDialog can restore it after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Share is pinned as an always-visible action when enabled, or removed. The refresh item
     * exists only while needRefreshAction is set; its reference is kept for showRefreshProgress,
     * and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that end with handled false, including the two shuffle choices, are also passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Prefers the service's title when its player is ready, skipping the no_track
            // placeholder, and appends a stream URL; otherwise describes the playlist's current
            // item. With no text at all, the app name is shared in the listening_to format.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.isPlayerReady()) {
                    String nowPlaying = audioService.getTitle();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.currentItem());
                }
                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Stop goes to the service whatever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // Scroll position is saved before expanding so the expanded list reopens at the same
            // row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat choices do nothing without a playlist and then fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; before the menu exists it
     * only records progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries matching the saved modes each time the menu opens, so changes
     * made through the indicator buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem menuShuffleMode = shuffleModeSubMenu.findItem(
                    (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuShuffleMode != null) {
                    menuShuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId =
                            R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId =
                            R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId =
                            R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId =
                            R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuRepeatMode = repeatModeSubMenu.findItem(menuItemId);
                if (menuRepeatMode != null) {
                    menuRepeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
     * showDialog keeps a created dialog, so per-showing work belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;

        switch(id) {
            case 2:
                LayoutInflater inflater =
                    LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel clears showingTrackInfo so the dialog is
                                // not restored after rotation.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;

            case 3:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the fetch, clears its item
                            // and removes dialog 3 instead of keeping it for reuse.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
            }

        return dialog;
    }

    /**
     * For dialog 2, each optional section shows heading, divider and text only when its string is
     * non-empty; otherwise all three are GONE. For dialog 3, preparing the dialog is what starts
     * the fetch chosen by the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View headingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View lineView =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView textView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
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

                headingView =
                    trackInfoView.findViewById(R.id.album_heading);
                lineView =
                    trackInfoView.findViewById(R.id.album_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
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

                headingView =
                    trackInfoView.findViewById(R.id.year_heading);
                lineView =
                    trackInfoView.findViewById(R.id.year_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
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

                headingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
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

                headingView =
                    trackInfoView.findViewById(R.id.description_heading);
                lineView =
                    trackInfoView.findViewById(R.id.description_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll waits for a post because the text is not laid out yet; it
                            // restores the offset from onSaveInstanceState, or 0 after a fresh
                            // showTrackInfo.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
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
        } else if (id == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live stream: remote info is fetched unless its URL equals lastBadHtml, in which
                // case an empty result is shown at once.
                if (item.source.isLive()) {
                    if (isNewErrorHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        AudioItemCallback serviceCallback = new AudioItemCallback(this, item);
                        RemoteInfoTask streamInfoTask = new RemoteInfoTask(serviceCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.url});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Non-live items are looked up either as a bundled asset or, otherwise, by
                    // their URL through LocalInfoTask.
                    pendingTrackInfoItem = item;
                    AudioItemLoadListener serviceCallback = new AudioItemLoadListener(this, item);

                    if (item.isLocalAsset()) {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(serviceCallback);
                        trackInfoTask = assetMetadataTask;
                        try {
                            // Example: folder birds and url wren.mp3 give the asset path
                            // birds/wren.mp3; a null or empty folder leaves the url unchanged.
                            String fileName = item.url;

                            if (playlist != null) {
                                String folder = playlist.folder;
                                if ( (folder != null) && (!"".equals(folder)) ) {
                                    fileName = folder + "/" + fileName;
                                }
                            }

                            AssetFileDescriptor fd =
                                getAssets().openFd(fileName);

                            assetMetadataTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new AudioItemFallbackRunnable(
                                        this,
                                        item
                                    )
                                );
                            }
                        }
                    } else {
                        LocalInfoTask remoteInfoTask = new LocalInfoTask(serviceCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {item.url});
                    }
                }
            } else {
                // No pending item: an error runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(
                        new TrackInfoErrorRunnable(this)
                    );

                }
            }
        }
    }

    /**
     * Pause shows only when playing is true and this screen's playlist is the one in the service;
     * otherwise play shows. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean visible = false;

        if (playing) {
            if (isCurrentPlaylistPlaying()) {
                visible = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state;
     * controls and receivers use it to ignore playback that belongs to another list.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result =
            (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());

        return result;
    }

    /**
     * Hands the in-memory list to the manager through a static setter before the SAVE intent,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.action.SAVE",
                null,
                this,
                Audio185936_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Audio185936_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url counts as not new, which
     * sends a live item to the empty-info path.
     */
    private boolean isNewErrorHtml(String url) {
        boolean isNew = false;
        if ( (url != null) && (!url.equals(lastBadHtml)) ) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Needs a bound cache service and a non-empty uri; then checks that the file at the cache
     * service's path exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /** For the track-info helpers: the fetch is over. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called from fetch callbacks: clears fetch state at once, then on the main thread swaps the
     * progress dialog for dialog 2. Artist, album and year are set to empty here, so those
     * sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        // TrackResult.empty() is compared by identity; a real result adds its
                        // summary below the title, separated by a blank line, and five lines of
                        // stream statistics.
                        if ( (info != null) && (info != TrackResult.empty()) ) {
                            String eol = System.getProperty("line.separator");
                            if (info.summary().length() > 0) {
                                trackInfoTitle = item.title + eol + eol + info.summary();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // online is read as a flag: any non-zero value shows the online status
                            // string.
                            trackInfoShoutcast = (info.online != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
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

                        isNewErrorHtml(item.url);
                    }
                });
        }
    }

    /**
     * The request code is the sound code set in setSoundWithPermission; a grant sets the pending
     * row's sound, a denial does nothing. Pending state is cleared afterwards on every path, the
     * base-class case included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[],
        int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_SET_RINGTONE: {
                if ( (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setTrackAsSound(pendingPermissionTrack,
                        RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case MY_PERMISSION_SET_NOTIFICATION_SOUND: {
                if ( (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setTrackAsSound(pendingPermissionTrack,
                        RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case MY_PERMISSION_SET_ALARM_SOUND: {
                if ( (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setTrackAsSound(pendingPermissionTrack,
                        RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Return from the write-settings screen: if the grant now exists and a request is pending, the
     * storage-permission stage runs next; otherwise the pending request is dropped. Only the live
     * canWrite check counts, not the result code.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings stage, used when the app cannot write system settings: explains why, then on
     * OK opens the system screen for this package with request code 50, which onActivityResult
     * picks up.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                            startActivityForResult(intent, MY_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            listener,
            cancelListener);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio185936_PlaylistManager.class);

        // The built list is stored with setLoadedPlaylist before the EXPAND request; the extras
        // name the four resource arrays to expand from.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio185936_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio185936_track_files);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio185936_track_titles);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio185936_track_descriptions);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio185936_track_types);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // With this flag the expansion is also written to PLAYLIST_FILENAME, which onStop takes
        // into account through isSavingOrExpanding.
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop hides it.
        showRefreshProgress();
    }

    /**
     * Each row entry uses the row position as item id and a group id for the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. Positions
     * out of range get no entries at all.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int viewPosition) {
        if (playlist != null) {
            if (playlist.isInRange(viewPosition)) {
                AudioItem item = playlist.getItem(
                        viewPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            viewPosition,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(
                            R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry also needs telephony, matching the check in
                    // setTrackAsSound.
                    if (hasTelephony()) {
                        menu.add(1,
                                viewPosition,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2,
                            viewPosition,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3,
                            viewPosition,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4,
                            viewPosition,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * playback; it returns whether anything changed so onPostExecute redraws the list once. The
     * loop checks isCancelled each row, so onStop's cancel ends it early.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio185936 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                // The downloaded flag is cleared unless cleanup is enabled and the cached file is
                // still present.
                boolean handleDeletedFiles =
                        CachePolicy.isCleanupEnabled();
                boolean onlyResumeWhenCurrent =
                        CachePolicy.isPrefetchEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is in the service, AudioItem.empty() is used as the
                    // current track, so no row is treated as current.
                    AudioItem current = isCurrentPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int viewPosition = 0; ((viewPosition < count) && !isCancelled());
                         viewPosition++) {
                        AudioItem item =
                                activity.playlist.getItem(
                                        viewPosition);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(current);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded &&
                                        !(handleDeletedFiles && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With prefetch on, queued entries of downloadable non-live items
                                // are submitted for download again; otherwise entries still marked
                                // playing or streaming that are not the current track are set to
                                // STOPPED.
                                if (onlyResumeWhenCurrent &&
                                        (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() &&
                                            !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (
                                        ((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                                (cacheStatus == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylistPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylistPlaying &&
                                    isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, with the same rule
                    // as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int viewPosition = 0; ((viewPosition < count) && !isCancelled());
                         viewPosition++) {
                        AudioItem item = activity.playlist.getItem(viewPosition);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(handleDeletedFiles && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * One notifyDataSetChanged for the whole pass, skipped when cancelled or when nothing
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Row taps go to playTrack; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackSelected(int viewPosition) {
        if (viewPosition >= 0) {
            playTrack(viewPosition);
        }
    }

    /**
     * Makes the row current in this list, then asks the service to play it by index. The item is
     * looked up through the adapter, and nothing is sent when the adapter has no item there or no
     * service reference exists yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter audioAdapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (audioAdapter != null) ? (AudioItem) audioAdapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the cached title view makes updateSeekBar fetch the new track's title.
                trackTitleView = null;

                // audioService can be set while unbound, because onStop clears only serviceBound;
                // in that case the screen binds again using the play intent.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }

            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this screen's
     * playlist; broadcasts about another list are dropped before any branch runs.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString =
                    intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
                intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name that valueOf turns back into the
                // constant.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState
                            .valueOf(
                                playbackStateString);
                switch(playbackState) {
                    // Before audio starts: show the new title and the pause button, stop blinking,
                    // and reset the seek bar and time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // The seek bar is looked up again in case onStop cleared it; the title is
                    // blanked unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    // updateSeekBar sets the maximum and restarts the one-second progressUpdater.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }

                    // The time label blinks until a Preparing, Playing or Stopped state calls
                    // stopBlinking.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so the adapter can show the new state.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, a real title is blanked unless the
                // status already shows no_track, matching the Stopped branch.
                if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) ) {
                    nowPlayingText =
                        getString(R.string.no_track);
                } else if ( (audioService != null) &&
                    (AudioService.PlaybackState.Stopped ==
                        audioService.getState()) ) {
                    if ( (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)) ) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if (!"com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)
                    && "com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
            }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackIcons() {
        updateShuffleIcon(loadPlaylistMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and applies activeColor; every other mode resets to the
     * shuffle drawable with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable with
     * the active tint, and ALL_TRACKS the repeat drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
        switch (repeatMode) {
            case OFF: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getColorAttr(this,R.attr.colorPrimary));

                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

        }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
            }

        if (currentTimeView != null) {
            currentTimeView.setText((CharSequence)text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText((CharSequence)text);
        }
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list; pause
     * and stop go to the service whatever list it holds. Prev and next use the service only when
     * it holds this list and otherwise move this list's selection locally.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // The player-type extra sent with play is this local 0, not the playerType field.
            int playerType = 0;

            if (viewId ==
                R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                    int trackIndex =
                        (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", playerType);
                    startService(playIntent);
                }
            } else if (viewId ==
                R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId ==
                R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId ==
                R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (viewId ==
                R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (viewId ==
                R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved value, not on
                // the list's own field.
                Playlist.ShuffleMode shuffleMode =
                    loadPlaylistMode();
                if (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId ==
                R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Last stage of setting a sound: external storage must be mounted, the row must exist, the
     * item must not be a live stream and, for ringtones, the device must have telephony. Then
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type; each
     * failed check shows a toast.
     */
    private void setTrackAsSound(int viewPosition, int type) {
        // The literal equals the value of Environment.MEDIA_MOUNTED.
        boolean isMounted = "mounted".equals(Environment.getExternalStorageState());
        if (isMounted) {
            if (playlist != null) {
                AudioItem item =
                        (playlist.isInRange(viewPosition)) ?
                                playlist.getItem(
                                    viewPosition) : null;
                if (item == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (item.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM",
                            item);

                    intent.putExtra(
                            "com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

                    intent.putExtra(
                            "com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches on the group id set in onCreateRowContextMenu, with the item id used as row
     * position. Sound groups check canWriteSettings first: when allowed they go straight to the
     * storage stage, otherwise the write-settings prompt runs and onActivityResult resumes the
     * flow.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int originalItemId = item.getItemId();
        // An item id of -1 carries no row and goes to the base class.
        if (originalItemId != -1) {
            switch (item.getGroupId()) {
                case 1 /* the Ringtone group */: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                MY_PERMISSION_SET_RINGTONE,
                                originalItemId);
                        } else {
                            requestWriteSettingsPermission(
                                    MY_PERMISSION_SET_RINGTONE,
                                    originalItemId);
                        }
                    }
                    result = true;
                    break;
                }

                case 2 /* the Notification group */: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                MY_PERMISSION_SET_NOTIFICATION_SOUND,
                                originalItemId);
                        } else {
                            requestWriteSettingsPermission(
                                    MY_PERMISSION_SET_NOTIFICATION_SOUND,
                                    originalItemId);
                        }
                    }
                    result = true;
                    break;
                }

                case 3 /* the Alarm group */: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                MY_PERMISSION_SET_ALARM_SOUND,
                                originalItemId);
                        } else {
                            requestWriteSettingsPermission(
                                    MY_PERMISSION_SET_ALARM_SOUND,
                                    originalItemId);
                        }
                    }
                    result = true;
                    break;
                }

                case 4 /* the Share group */: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        // Shares the row's text from buildNowPlayingText, or the app name in the
                        // listening_to format when that text is empty.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(
                                    originalItemId);
                            if (audioItem == null) {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ColorUtils.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    result = true;
                    break;
                }

                case 6 /* the Track Info group */: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(
                                originalItemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // pendingTrackInfoItem is set before showDialog(3) because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                }

                // Groups 11 and 12 download a downloadable non-live item, with autoplay only for
                // 11; without a bound cache service the same request goes to AudioCacheService as
                // a DOWNLOAD intent.
                case 11 /* the Download and play group */: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(
                            originalItemId);
                        if ((audioItem != null) &&
                                audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent =
                                    new Intent(
                                            "com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.alvilio.canto.som.de.passaros.extra.FROM_URI",
                                    audioItem.url);
                                intent.putExtra(
                                        "com.alvilio.canto.som.de.passaros.extra.AUTOPLAY",
                                    true);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }

                case 12 /* the Download Only group */: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(
                            originalItemId);
                        if ((audioItem != null) &&
                                audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent =
                                    new Intent(
                                            "com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.alvilio.canto.som.de.passaros.extra.FROM_URI",
                                    audioItem.url);
                                intent.putExtra(
                                        "com.alvilio.canto.som.de.passaros.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }

                case 13 /* the Delete Download group */: {
                    // Cancelling a download only happens when the cache service is bound.
                    if ( (playlist != null) && (audioCacheService != null) ) {
                            AudioItem audioItem = playlist.getItem(
                                originalItemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    result = true;
                    break;
                }

                // Groups 14 and 15 both play the row through playTrack.
                case 14 /* the Play group */: {
                    playTrack(originalItemId);
                    result = true;
                    break;
                }

                case 15: {
                    playTrack( originalItemId);
                    result = true;
                    break;
                }

                case 16 /* the Pause group */: {
                    // Pause, stop and rewind act on the row only when the service holds this
                    // playlist and the row is selectable.
                    if ((audioService != null) &&
                            (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isSelectable(originalItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                }

                case 17 /* the Stop group */: {
                    if ((audioService != null) &&
                            (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isSelectable(originalItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                }

                // When the service holds this list, the playing track is sought to 0 and the row's
                // cached progress reset; otherwise only the cached progress is reset, and only
                // with a bound cache service. The list is redrawn when either happened.
                case 18 /* the Rewind group */: {
                    boolean offsetChanged = false;
                    if ((audioService != null) && (playlist != null)) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isSelectable(originalItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.urlAt(originalItemId),
                                    0);
                            }
                            offsetChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.urlAt(originalItemId),
                                    0);
                                offsetChanged = true;
                            }
                        }
                    }
                    if (offsetChanged) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                }

                // Deletes the row's cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19 /* the Delete group */: {
                    if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(
                                originalItemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                        "com.alvilio.canto.som.de.passaros.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }

                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Looks up the seek bar again and enables it only when the service holds this playlist. When
     * the player is ready, the maximum is the duration and position and labels come from the
     * service, with -1 shown as 0:00; a playing service starts progressUpdater one second out.
     */
    void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitleView marks a track change from playTrack or a restart after
                    // onStop, and the title is refreshed only then.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTitle());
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags on a connected service count; the seek is sent only
                            // for this playlist, but the time label follows the drag either way.
                            if (fromUser && (audioService != null)) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                // Play and pause visibility is set from the service on every refresh.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing, stops once it pauses or
     * stops, and does nothing while seekBar is null after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lets a freshly loaded list take over from the service's copy. When the service's list
     * differs from the current one but is the same playlist, the service's current track is
     * located in the new list and made current; player state is copied and the new list goes to
     * the service.
     */
    private void syncPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.matches(this.playlist)) {
                    // A different playlist in the service returns early and is left untouched; a
                    // null service list skips the checks and simply receives the new list.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise the item is searched first by item and then by
                    // URL. Example: service on index 3, its item found at index 5 in the new list,
                    // selection moves to 5.
                    if ((index == -1) ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (playlist.isInRange(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before this.playlist is replaced, so it compares with the list the screen
            // had; an empty service counts as the same playlist, and no service counts as
            // different.
            boolean isSamePlaylist =
                (audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playlistMode;
            Playlist temporaryPlaylist;
            // The loaded list takes the modes from preferences, not those stored in the file; it
            // is synced with the service first, then shown, saved back, and handed to the service
            // when the playlist is the same.
            if ("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                repeatMode = loadRepeatMode();
                playlistMode = loadPlaylistMode();

                temporaryPlaylist = Audio185936_PlaylistManager.getLoadedPlaylist();
                if (temporaryPlaylist != null) {
                    syncPlaylist(temporaryPlaylist);
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    updatePlaylistView();

                    updatePlaybackIcons();
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused service on this playlist restarts the blinking time label after the
                    // reload.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() &&
                                (AudioService.PlaybackState.Paused == audioService.getState())) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                        }
                    }
                }
            } else if ("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: expand from the resource arrays instead.
                expandPlaylist();

            } else if ("com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                repeatMode =
                    loadRepeatMode();
                playlistMode =
                    loadPlaylistMode();

                temporaryPlaylist =
                        Audio185936_PlaylistManager.getLoadedPlaylist();
                if (temporaryPlaylist != null) {
                    // Here the list is replaced before syncPlaylist runs, so syncPlaylist compares
                    // the service's list with the new one.
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylist(playlist);
                    updatePlaylistView();

                    updatePlaybackIcons();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no list was delivered.
                hideRefreshProgress();
            } else if (!"com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alvilio.canto.som.de.passaros.Audio185936.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                    intent.getStringExtra(
                        "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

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
     * Creates the adapter on the first call and swaps the list on later ones, then scrolls to the
     * saved row. On a fresh launch with the service connected, track 0 plays if the service is
     * stopped or paused on another playlist, and the autoplay flag is cleared.
     */
    private void updatePlaylistView() {
        boolean isSamePlaylist;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio185936
                    )
                );
            } else {
                PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex =
                    prefs.getInt(LIST_INDEX_PREFS_KEY, 0);

                if (layoutManager != null) {
                    // The row index comes from savePlaylistState, or 0 when nothing was saved.
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPlaylistOnStart && (playlist != null) && (audioService != null)) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                refreshPlaylistOnStart = false;
            }
        }
    }

    /**
     * Called with a computed toolbar color: -1 leaves the controls' background as is. The text
     * color goes to applyToolbarColors, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
