/*
 * Runs one audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and
 * turns button, seek-bar and menu input into action intents started on AudioService, to which it
 * binds in onStart and from which it unbinds in onStop. Loading and expansion run in
 * Audio185942_PlaylistManager, which passes the result through its static loaded-playlist slot and
 * a broadcast that PlaylistManagerReceiver handles. AudioServiceReceiver redraws the title, times,
 * seek bar and play/pause buttons from playback broadcasts, but only while this screen's playlist
 * is the one the service holds. Row context menus set a track as ringtone, notification or alarm
 * sound after the write-settings and storage permission steps, share it, manage cached copies, or
 * open a track-info dialog filled by a background task.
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
 * Implements View.OnClickListener for the transport and mode buttons wired in onCreate, and both
 * PlaylistAdapter listener interfaces, so the adapter created in refreshListAdapter reports row
 * taps and row context-menu creation back to this activity.
 */
public class Audio185942 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static final String PLAYLIST_FILENAME = "Audio185942_playlist.json";
    /**
     * The product 1440 * 60 * 1000 = 86,400,000 is computed in int arithmetic and then widened to
     * long; it stays well below Integer.MAX_VALUE (2,147,483,647), so there is no overflow. The
     * value goes out as the MAX_AGE_MILLISECS extra in loadPlaylist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1440 * 60 * 1000; // 24 hours maximum age for lists from disk
    /**
     * Assigned to expander.key on every PlaylistExpander built here, in both onCreate and
     * expandPlaylist, so both ways of building the list set the same key.
     */
    private static final String PLAYLIST_KEY = "Audio185942/playlist_660936_341420_185942";
    private static final String CACHE_FILENAME = "Audio185942_cache.dat";
    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), the activity's own file, which savePlaybackState uses for the
     * scroll index, player state and current track.
     */
    private static final String SHARED_PREFS_NAME = "com.alvilio.canto.som.de.passaros.AudioActivity";
    /**
     * Keys in the activity's own preferences, written together by savePlaybackState;
     * refreshListAdapter reads LISTINDEX_KEY back to restore the scroll position.
     */
    private static final String LISTINDEX_KEY = "listIndex";
    private static final String PLAYERSTATE_KEY = "playerState";
    private static final String CURRENTTRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String STARTPROGRESS_ARG = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_ARG = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_ARG = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_ARG = "StatusText";

    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call that is already in flight, so onStart does not bind
     * a second time before onServiceConnected sets serviceBound; onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until cacheConnection reports a connection. Each cache action below checks it first;
     * downloads and deletes fall back to starting AudioCacheService with an intent when it is
     * null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding pendingCacheBindings;

    private int controlsColor;
    /**
     * -1 is the marker for "not resolved yet"; onCreate replaces it with ColorUtils.getThemeColor.
     * It is also the int value of opaque white, 0xFFFFFFFF.
     */
    int themeColor = -1;

    /**
     * Switches for the row context menu. They are checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionVisible = true;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressPending remembers a showRefreshProgress call made before that item existed, so the
     * spinner can be applied once the menu is inflated; both survive recreation through the
     * bundle.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * Action and row waiting for a permission answer; -1 in either field means nothing is pending.
     * The SET_* values also serve as request codes for ActivityCompat.requestPermissions and are
     * matched again in onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    /**
     * Ids for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog. They
     * live in a separate id space from the menu group ids, even where the numbers are equal.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private boolean playlistExpandable;
    /**
     * True only on a fresh launch, with no saved state. Whichever of onServiceConnected or
     * refreshListAdapter first has both a playlist and a service consumes it, possibly starting
     * track 0, and then clears it.
     */
    private boolean pendingRefresh;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * both describe the same list, so later index changes are then shared with the service.
     */
    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A single Toast reused by showToast, so repeated mode taps replace the text on screen instead
     * of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Default tint 0xDFFFFFFF is white with alpha 0xDF (223 of 255). applyThemeColor replaces both
     * colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * statusText records the last string given to setTrackTitle, even when no title view exists.
     * It is saved in the bundle and compared against the no-track placeholder in
     * AudioServiceReceiver.
     */
    private TextView titleView;
    private String statusText;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;

    private CacheSyncTask cacheTask;

    /**
     * Shared by the bindService calls in onStart and playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's service field and cast to
            // AudioService.
            ServiceBinder localBinder = (ServiceBinder) binder;
            audioService = (AudioService) localBinder.service.get();
            serviceBound = true;

            // Brings the seek bar, times and buttons up to date with the service as soon as it is
            // reachable; a service that is already paused starts the elapsed-time blink.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles playlists. A service with no playlist, or an empty one, receives this
            // screen's list without auto-start. If the service already holds the same playlist,
            // the activity adopts the service's instance and gives it to the adapter, so both
            // share one object. A service playing a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // From here on, playlist and the service's playlist are the same object, so
                    // index moves made here are visible to the service.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // On a fresh launch, the first track starts once the service is connected, if the
                // service is stopped or paused on a different playlist. The flag is cleared so this
                // happens only once.
                if (pendingRefresh) {
                    // The condition reads isStopped() || (isPaused() && !isSameAs). A stopped
                    // service starts track 0; a paused one does so only when paused on another
                    // list; a service that is playing is never interrupted.
                    boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSameAs) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
            // Both indicators are redrawn here because getShuffleMode and getRepeatMode can now
            // fall back on the bound service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself is set to null only in
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) localBinder.service.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file as soon as the connection
            // exists.
            cacheService.switchCache(CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops pending cache bindings together with the connection.
            pendingCacheBindings = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so one NavigationHelper is shared by every instance of this activity;
     * isParentReachable uses it.
     */
    private static NavigationHelper parentNavigator = new NavigationHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A -1 swatch keeps the existing background of the controls bar. The body text color is
        // passed on regardless, and applyThemeColor treats -1 as "use the toolbar theme".
        if (color != -1) {
            controlsColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    private void applyThemeColor(int color) {
        // With -1, activeColor comes from the toolbar theme only when the theme attribute resolves
        // (resid != 0); otherwise it keeps its previous value, which at first is the 0xDFFFFFFF
        // default.
        if (color == -1) {
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, resid));
            }
        }
        else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is then derived from the toolbar theme
        // with activeColor as the second argument; with no theme attribute, both stay equal.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, resId), activeColor);
        }
        // Play, pause, previous, next, the title and both time labels take activeColor. The
        // shuffle and repeat indicators start in inactiveColor, and updateShuffleIndicator and
        // updateRepeatIndicator recolor them later.
        ImageView playInView = (ImageView) findViewById(R.id.play);
        if (playInView != null) {
            playInView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView playOutView = (ImageView) findViewById(R.id.pause);
        if (playOutView != null) {
            playOutView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevInView = (ImageView) findViewById(R.id.prev);
        if (prevInView != null) {
            prevInView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextInView = (ImageView) findViewById(R.id.next);
        if (nextInView != null) {
            nextInView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleInView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleInView != null) {
            shuffleInView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatInView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatInView != null) {
            repeatInView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the share and now-playing text. With a title, any artist, album and year go in
     * parentheses in that order, joined by ", "; for example title "Song", artist "Band", no
     * album, year "1999" gives "Song (Band, 1999)". Streams get the URL appended after a space.
     * Without a title, only the URL is used (or "" if it is empty). The result is always passed
     * through the R.string.listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details that are null or "" are skipped, so the parentheses appear only when at
                // least one detail is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // For streams the URL follows the title and details, so the shared text points to
                // where the stream can be heard.
                if (audioItem.isStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            }
            else {
                // A track without a title falls back to its URL alone; artist, album and year are
                // ignored on this path.
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Plays one row. The index is moved on the playlist first, then the row item is fetched from
     * the adapter; without an adapter or an item, nothing is sent, but the index has already
     * moved. With a service, the playlist is handed over, a play intent carrying TRACK_INDEX is
     * started, and the activity binds if it is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The cast assumes the adapter is the PlaylistAdapter installed by refreshListAdapter.
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
                // The service is started and not only bound, so it keeps running after onStop
                // unbinds it.
                startService(intent);

                // Clearing titleView makes the next updateSeekBar look the view up again and
                // reload the title from the service.
                titleView = null;

                // When not bound, onServiceConnected will update the seek bar once the binding
                // completes; when already bound, it is updated here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indices are ignored here, because playTrack itself does no range check.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isInRange(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(IDM_SET_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(IDM_SET_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(IDM_SET_ALARM_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(IDM_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on devices
        // without a phone radio, returns false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Context-menu group ids, switched on in onContextItemSelected, where the item id carries the
     * track index.
     */
    private static final int IDM_SET_RINGTONE = 1;
    private static final int IDM_SET_NOTIFICATION_SOUND = 2;
    private static final int IDM_SET_ALARM_SOUND = 3;
    private static final int IDM_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int IDM_DOWNLOAD_MP3_AND_PLAY = 11;
    private static final int IDM_DOWNLOAD_MP3 = 12;
    private static final int IDM_CANCEL_DOWNLOAD = 13;
    private static final int IDM_IS_PLAYING = 14;
    private static final int IDM_PLAY_TRACK = 15;
    private static final int IDM_PAUSE_TRACK = 16;
    private static final int IDM_STOP_TRACK = 17;
    private static final int IDM_RESET_TRACK = 18;
    private static final int IDM_DELETE_MP3 = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row index stored by onCreateRowContextMenu; -1 marks items from
        // elsewhere, which go to the superclass. Row 0 has item id 0 and is handled here.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            int groupId = item.getGroupId();
            switch (groupId) {
                case IDM_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // When system settings are writable, the flow goes straight to the
                        // storage-permission step. Otherwise requestWriteSettingsPermission
                        // records the action and row, sends the user to system settings, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case IDM_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case IDM_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, trackIndex);
                        }
                    }
                    break;
                case IDM_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String audioTitle = buildNowPlayingText(audioItem);
                                // Falls back to a "listening to" line built from the app name when
                                // the track gives no text.
                                if (audioTitle.length() == 0) {
                                    audioTitle = getString(R.string.listening_to,
                                            ColorUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // for TRACK_INFO_PROGRESS_DIALOG starts the actual fetch.
                            gettingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case IDM_DOWNLOAD_MP3_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are queued. The bound cache
                            // service is called directly; without it, AudioCacheService is started
                            // with a DOWNLOAD intent. The third download argument matches the
                            // AUTOPLAY extra used on the intent path, true here and false for
                            // IDM_DOWNLOAD_MP3.
                            if (audioItem.isDownloadable() && ! audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case IDM_DOWNLOAD_MP3:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case IDM_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        // Cancelling has no intent fallback, so it does nothing while the cache
                        // service is unbound.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case IDM_DELETE_MP3:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent with the track URL when it is unbound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both entries simply play the chosen row.
                case IDM_IS_PLAYING:
                    playTrack(trackIndex);
                    break;
                case IDM_PLAY_TRACK:
                    playTrack(trackIndex);
                    break;
                case IDM_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is selectable, so a menu on this screen cannot pause a different list.
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isSelectable(trackIndex);
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case IDM_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isSelectable(trackIndex);
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case IDM_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean seeked = false;
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isSelectable(trackIndex);
                        // When the service is on this playlist it seeks to 0 and, if the cache is
                        // bound, the stored progress for the row's URL is reset as well. When the
                        // service is on another list, only the stored progress is reset, and only
                        // while the cache is bound.
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            }
                            seeked = true;
                        } else if (cacheService != null) {
                            String uri = playlist.urlAt(trackIndex);
                            cacheService.setProgress(uri, 0);
                            seeked = true;
                        }
                        // Rows are redrawn only when something was actually reset, so any progress
                        // shown in a row is refreshed.
                        if (seeked) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return straight from the superclass call and skip the handled
                    // = true below.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        return handled;
    }

    /**
     * The playlist is passed through the manager's static loaded-playlist slot before the SAVE
     * intent starts, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.action.SAVE", null, this,
                Audio185942_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio185942_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places an empty expander-built playlist, carrying the key, modes and class name, in the
     * manager's static slot, and sends the resource array ids the manager expands from.
     * SAVE_AFTER_EXPANDING asks for a save of the result. The spinner stays up until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio185942_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio185942_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio185942_track_files);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio185942_track_titles);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio185942_track_descriptions);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio185942_track_types);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved playlist file. The answer arrives as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes 0 here instead of the
     * 24-hour limit while a track-info dialog is open or pending.
     */
    private void loadPlaylist(long defMaxAgeMillisecs) {
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.action.LOAD", null, this,
                Audio185942_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", defMaxAgeMillisecs);
        startService(intent);
    }

    private void refreshListAdapter() {
        if (recyclerView != null) {
            // The adapter is created once; later calls only give it the new playlist, so the
            // RecyclerView keeps its adapter instance.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio185942));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Restores the top row saved by savePlaybackState; 0 when nothing has been saved.
                int listIndex = sharedPreferences.getInt(LISTINDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same one-time auto-start rule as in onServiceConnected, for the case where the
            // service connected before any playlist existed.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameAs) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored name wins over the playlist's and the service's mode. Because OFF is the
            // default, the result is non-null whenever preferences exist, so the fallback chain
            // below is reached only when getSharedPreferences returns null. valueOf throws
            // IllegalArgumentException on an unknown stored name.
            String repeatModeName = sharedPreferences.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same rule as getRepeatMode: the stored value, SEQUENTIAL by default, comes first,
            // and valueOf throws on an unknown name.
            String playlistModeName = sharedPreferences.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row. -1 means no row is fully visible, for example an
            // empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYERSTATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENTTRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL, and any unlisted value, restores the plain shuffle icon in
            // inactiveColor; SHUFFLE keeps the current icon and only switches to activeColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
            // activeColor, and ALL_TRACKS the plain icon in activeColor, so only the tint tells
            // ALL_TRACKS from OFF.
            switch (repeatMode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, shuffling each when SHUFFLE
     * is chosen. The result is stored in preferences, so getShuffleMode reports it next time. The
     * toast appears only for a non-empty message; the options-menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skips reshuffling the service's list when sharesOrderWith reports that it
                // already shares its order with playlist, which happens when the service holds the
                // same list.
                boolean playlistsAreTheSame = playlist != null && audioServicePlaylist.sharesOrderWith(playlist);
                if (!playlistsAreTheSame) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service receives the mode through its setter, while the local playlist field is set
        // directly; both are set before the indicator and the stored preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this screen's playlist. Of the two
        // buttons, exactly the one not matching the state is GONE, so they never show together.
        isPlaying &= isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getMediaTypeName(int type) {
        String mediaTypeName;
        switch (type) {
            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException, so callers pass only these.
            case RingtoneManager.TYPE_RINGTONE:
                mediaTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mediaTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                mediaTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return mediaTypeName;
    }

    private void setItemAsSound(int trackIndex, int ringtoneType) {
        // Guards in order: external storage mounted, a playlist, an in-range item, not a live
        // stream, and telephony for ringtones. Only then is SetRingtoneService started with the
        // item, the playlist folder and the type; each failed guard shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isInRange(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the action and row before showing the dialog, because the answer comes back later
     * through onActivityResult. OK opens the system write-settings screen for this package with
     * request code 50; Cancel, Back or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            }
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String permissionRequest,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, which is why each caller's listener switches on
        // the button id.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending values are recorded first, because the rationale dialog and
     * onRequestPermissionsResult read them later. There are three paths: a rationale dialog, a
     * direct permission request using the action type as request code, or an immediate save when
     * access is already granted.
     */
    private void requestStoragePermissionAndSave(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingRequestCode holds the same SET_* value as type, so
                                    // the request code still selects the action in
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Audio185942.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // already granted
            switch (type) {
                // Access is already granted: the sound is set right away and the pending state is
                // cleared, since no callback will follow.
                case SET_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs a runtime grant; on older versions the
        // manifest permission is enough, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request code for the write-settings screen; it stays apart from the SET_* permission codes 1
     * to 3.
     */
    final static int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
            case SET_NOTIFICATION:
            case SET_ALARM: {
                // Only one permission is requested, so grantResults[0] is its answer. An empty
                // array means the request was interrupted and nothing is done.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case SET_RINGTONE:
                            setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case SET_NOTIFICATION:
                            setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case SET_ALARM:
                            setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including ones passed on to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
                // The result code is not used; the grant is checked again directly, and the flow
                // continues only when both a pending action and a row remain.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSave(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The superclass still sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored mode; anything other than SEQUENTIAL checks
        // "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem subItem = submenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share item is pinned to the toolbar with its own icon; otherwise it is
        // removed from the inflated menu.
        if (shareActionVisible) {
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

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed, recorded in progressPending, is applied now that refreshMenuItem is known.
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

        // Uses the superclass's three-argument overload instead of the standard single-argument
        // call.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String audioTitle = "";
                // With a ready player, the text comes from the service's current title, skipping
                // the no-track placeholder, plus the URL for streams. Otherwise it comes from the
                // playlist's current item, and as a last resort from the app name.
                if (audioService != null && audioService.isPlayerReady()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        audioTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (audioTitle.length() > 0) {
                            audioTitle += " ";
                        }
                        audioTitle += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.currentItem();
                    audioTitle = buildNowPlayingText(audioItem);
                }
                if (audioTitle.length() == 0) {
                    audioTitle = getString(R.string.listening_to,
                            ColorUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt, so refreshListAdapter can
                // restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries do nothing without a playlist and then fall through to the
                // superclass.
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
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio185942_activity_title);

        // Inflates the controls bar into the stub. NO_ID lets the inflated root keep the id from
        // its own layout, which onToolbarSwatchReady later finds as R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; there is no null check here, and later code calls
        // recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }

        boolean needTrackInfo = false;

        // Restores the track-info dialog state, the status text, the pending spinner and the
        // refresh flags. A restored gettingTrackInfoItem means a fetch was running, which asks
        // loadPlaylist below for age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_ARG);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_ARG);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_ARG);
            if (gettingTrackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_ARG);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_ARG);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_ARG);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_ARG);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_ARG);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_ARG);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_ARG, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_ARG);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STARTPROGRESS_ARG);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_ARG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_ARG);
        }
        // Only a launch without saved state may auto-start playback; recreation keeps whatever the
        // service is doing.
        pendingRefresh = savedInstanceState == null;

        // When the manager is idle, an expandable list is loaded from disk and arrives by
        // broadcast. A fixed list is built synchronously from the resource arrays and shown at
        // once.
        if (!Audio185942_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio185942_track_types, R.array.Audio185942_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                expander = expander.fromResources(this,
                                    R.array.Audio185942_track_files,
                                    R.array.Audio185942_track_titles,
                                    R.array.Audio185942_track_descriptions,
                                    R.array.Audio185942_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshListAdapter();
            }
        }
        else {
            // While the manager is busy, its broadcast will deliver the playlist; on a fresh
            // launch the expandable flag is computed here, because no bundle supplied it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio185942_track_types, R.array.Audio185942_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion that is still running, or queues it through
            // progressPending until the menu exists.
            if (Audio185942_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            lastRotation = display.getRotation();
        }

        // Applies theme colors now; onToolbarSwatchReady may apply a swatch color later.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a preference change takes effect when the screen becomes
        // visible.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding alone: the intent's action and PLAYER_TYPE extra reach the service through
        // onBind, not onStartCommand.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, matching onStop, which
        // unregisters it and sets the field to null.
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

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react to a restart. The manager's stored status decides the step:
        // EXPANDED expands again, SAVED reloads from disk within the 24-hour limit, and any other
        // status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio185942_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item whose info was being fetched is saved so onCreate can mark the fetch as still
        // needed.
        if (gettingTrackInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_ARG, gettingTrackInfoItem);
        }
        state.putString(LAST_BAD_HTML_ARG, lastBadHtml);

        state.putBoolean(SHOWING_TRACK_INFO_ARG, showingTrackInfo);
        // The dialog's scroll offset is read live from the view only while the dialog is showing;
        // otherwise the last value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY_ARG, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_ARG, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_ARG, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_ARG, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_ARG, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_ARG, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_ARG, trackInfoDescription);

        state.putBoolean(STARTPROGRESS_ARG, progressPending);
        state.putBoolean(NEED_REFRESH_ACTION_ARG, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_ARG, playlistExpandable);

        state.putString(STATUS_TEXT_ARG, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll row and player state survive even when the process
        // is later killed.
        savePlaybackState();

        retained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && ! Audio185942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop the service that playTrack started, so playback continues in the
        // background.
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

        // The cached views are dropped, so the next updateSeekBar and setTrackTitle look them up
        // again; a null seekBar also ends the progressUpdater loop.
        titleView = null;
        seekBar = null;

        // Hiding also clears progressPending, so a spinner is not replayed from stale state.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels an info fetch that is still running and forgets its item, so no dialog is shown
        // after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isParentReachable(this, "material");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise they just move the local index and redraw the rows, without starting
                // playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, using the stored value as the current
                // one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    private boolean isPlaylistActive() {
        // True only when a service is connected, a playlist exists, and the service holds the same
        // playlist; most controls and broadcasts are filtered through this.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The seek bar is enabled only while the service plays this playlist. With a ready player, its
     * maximum is the duration and its progress the current position, with -1 shown as 0:00. The
     * title is reloaded only when titleView has been cleared. progressUpdater is scheduled at
     * one-second intervals while playing, and a fresh change listener is installed on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Drags move playback only while this playlist is active, but the elapsed label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }

                );

                // The buttons are updated on each call, whether or not the player is ready.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Applies the current flag and then flips it, so each tick alternates between visible and
        // invisible.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping requires the cached time view, and leaves the label visible so it does not stay
        // hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //===========================================================================================
    // CACHE METHODS
    //===========================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean hasCachedFile(String uri) {
        // True only with a bound cache service, a non-empty URI, and a file present at the path
        // the cache reports for that URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles cache records with the playlist and the service off the UI thread, and returns
     * whether anything changed so onPostExecute redraws the rows. The activity field must be set
     * before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio185942 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean saveChanges = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // A downloaded flag survives only when keepDownloaded is true and the file is
                // still on disk; otherwise it is cleared.
                boolean keepDownloaded = CachePolicy.isCleanupEnabled();
                boolean autoDownload = CachePolicy.isPrefetchEnabled();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another list, AudioItem.empty() is the comparison
                    // target, so no row is matched against the service's current item.
                    AudioItem audioService1 = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop also checks isCancelled, so cancelling the task in onStop ends it
                    // early.
                    for (int i = 0, count = activity.playlist.size(); i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameTrack(audioService1);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && ! (keepDownloaded && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    saveChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with autoDownload enabled,
                                // and only when they are downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Rows still marked playing or streaming are reset to STOPPED
                                    // unless they are the service's current track on this
                                    // playlist.
                                    if (!playlistActive || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        saveChanges = true;
                                    }
                                }
                            }
                            // The current row's cache status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistActive) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            saveChanges = true;
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            saveChanges = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        saveChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only stale downloaded flags are cleared.
                    for (int i = 0, count = activity.playlist.size(); i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && ! (keepDownloaded && activity.hasCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                saveChanges = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(saveChanges);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean saveChanges = (Boolean) result;
            // A cancelled task does not redraw, and rows are redrawn only when something changed.
            if (! isCancelled()) {
                if (saveChanges) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; the loop ends once playback stops
     * or seekBar is set to null. A position of -1 is passed to setProgress, which ProgressBar
     * clamps to its minimum, with 0:00 as the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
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

    private int lastRotation = -1;

    /**
     * Content of the track-info dialog. Each field is saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Read by isNewBadHtml; volatile makes any write visible across threads.
     */
    volatile String lastBadHtml;

    private static final String GETTING_TRACK_INFO_ARG = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_ARG = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_ARG = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_ARG = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_ARG = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_ARG = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_ARG = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_ARG = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_ARG = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_ARG = "TrackInfoScrollY";

    /**
     * Can be called from task callbacks, so the task and pending item are cleared right away and
     * all dialog work is posted to the UI-thread handler. A null result, or one equal by reference
     * to TrackResult.empty(), yields a dialog with only the item's title and description.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // The summary is appended after a blank line; for example, title "Song" with
                    // summary "Rock" gives "Song", the line separator twice, then "Rock".
                    if (result != null && result != TrackResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String genre = result.summary();
                        if (genre.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + genre;
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stream details: online status, current and total listeners, peak
                        // listeners, maximum listeners and bitrate, one per line. Only a live
                        // stream's result holds a server status; tag results do not.
                        trackInfoShoutcast = !audioItem.source.isLive() ? "" : ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Asset and local tracks show their embedded tags.
                    trackInfoArtist = result != null ? result.artist : "";
                    trackInfoAlbum = result != null ? result.album : "";
                    trackInfoYear = result != null ? result.year : "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog always opens scrolled to the top; only a recreated one restores
                    // the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistTitleHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistTitleHairline = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistTitleHeader != null) {
                        artistTitleHeader.setVisibility(View.GONE);
                    }
                    if (artistTitleHairline != null) {
                        artistTitleHairline.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistTitleHeader != null) {
                        artistTitleHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistTitleHairline != null) {
                        artistTitleHairline.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumTitleHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumTitleHairline = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumTitleHeader != null) {
                        albumTitleHeader.setVisibility(View.GONE);
                    }
                    if (albumTitleHairline != null) {
                        albumTitleHairline.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumTitleHeader != null) {
                        albumTitleHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumTitleHairline != null) {
                        albumTitleHairline.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearTitleHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearTitleHairline = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearTitleHeader != null) {
                        yearTitleHeader.setVisibility(View.GONE);
                    }
                    if (yearTitleHairline != null) {
                        yearTitleHairline.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearTitleHeader != null) {
                        yearTitleHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearTitleHairline != null) {
                        yearTitleHairline.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastTitleHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTitleHairline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastTitleHeader != null) {
                        shoutcastTitleHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastTitleHairline != null) {
                        shoutcastTitleHairline.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastTitleHeader != null) {
                        shoutcastTitleHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTitleHairline != null) {
                        shoutcastTitleHairline.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionTitleHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTitleHairline = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionTitleHeader != null) {
                        descriptionTitleHeader.setVisibility(View.GONE);
                    }
                    if (descriptionTitleHairline != null) {
                        descriptionTitleHairline.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionTitleHeader != null) {
                        descriptionTitleHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTitleHairline != null) {
                        descriptionTitleHairline.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it happens after layout, when the description
                        // text has its final height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            if (gettingTrackInfoItem != null) {
                final AudioItem audioItem = gettingTrackInfoItem;
                // Live streams are queried remotely only when their URL differs from lastBadHtml;
                // otherwise the dialog opens with an empty result.
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.url)) {
                        gettingTrackInfoItem = audioItem;
                        TrackInfoCallback trackCallback = new TrackInfoCallback() {
                            @Override
                            public void onComplete(TrackResult result) {
                                showTrackInfoDialog(audioItem, result);
                            }

                            @Override
                            public void onTrackInfoException(String error) {
                                showTrackInfoDialog(audioItem, TrackResult.empty());
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(trackCallback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }
                    else {
                        showTrackInfoDialog(audioItem, TrackResult.empty());
                    }
                }
                else {
                    // Non-live tracks read embedded tags: assets through an AssetFileDescriptor,
                    // other tracks by URL through LocalInfoTask. Both callbacks end in
                    // showTrackInfoDialog.
                    gettingTrackInfoItem = audioItem;
                    TrackInfoCallback trackCallback = new TrackInfoCallback() {
                        @Override
                        public void onComplete(TrackResult result) {
                            showTrackInfoDialog(audioItem, result);
                        }

                        @Override
                        public void onTrackInfoException(String error) {
                            showTrackInfoDialog(audioItem, TrackResult.empty());
                        }
                    };
                    // Asset paths are relative to the playlist folder when it is set. If the file
                    // cannot be opened, the info dialog shows the track's own title and description.
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackCallback);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // openFd failed, so the task never started; the state is cleared and
                            // an empty-result dialog is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfoDialog(audioItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(trackCallback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }
                }
            }
            else {
                // With nothing to fetch, the progress dialog is removed through a post instead of
                // during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI counts as not new, so it never starts a remote query.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        if (id == TRACK_INFO_DIALOG) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not treated
                        // as open after recreation.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
            return builder.create();

        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the task, forgets the item and removes the dialog, so the
                    // next showDialog builds a new one. Without a running task, cancelling does
                    // nothing extra.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });
            return dialog;
        }
        else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so updates for
     * another list never reach this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws on
                    // null or on an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE"));
                    intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the time;
                        // Playing does a full seek-bar sync; Paused starts the blink; Stopped
                        // resets the time and buttons and blanks the title unless it already shows
                        // the no-track placeholder. Rows are redrawn after any state change.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates reach the seek bar only while it is cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track placeholder. On a stopped service, any other
                    // text blanks the title unless the title already shows that placeholder.
                    String audioTitle = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
                    if (audioTitle == null || audioTitle.length() == 0) {
                        audioTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        audioTitle = "";
                    }
                    setTrackTitle(audioTitle);
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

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
     * Hands newPlaylist to the service while keeping its place. If the service's list does not
     * match playlist and is not the same as newPlaylist either, the method returns without
     * touching the service. Otherwise the index is the service list's current index when that
     * still holds the service's current item, such as index 3 holding it; if not, the current item
     * is looked up in newPlaylist, first as an item and then by URL, for example found at 5. The
     * index is applied only when in range, and the player state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist parent = audioService.getPlaylist();
            if (parent != null) {
                Playlist.validateState();
                if (!parent.matches(playlist)) {
                    if (!parent.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = parent.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(parent.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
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
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it tests whether the service held
                // nothing or the old list.
                boolean needToSyncPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist thePlaylist = Audio185942_PlaylistManager.getLoadedPlaylist();
                // Syncs the service first, then adopts the loaded list with the stored modes,
                // refreshes rows and indicators, saves it, and updates the seek bar; a paused
                // active service starts the blink again.
                if (thePlaylist != null) {
                    syncServicePlaylist(thePlaylist);

                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (needToSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like PLAYLIST_LOADED, except the stored modes are applied before syncing and no
                // save is started here, since the expansion was asked to save; the spinner is
                // hidden even when no playlist arrived.
                boolean needToSyncPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist thePlaylist = Audio185942_PlaylistManager.getLoadedPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needToSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvilio.canto.som.de.passaros.Audio185942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner; valueOf throws on a
                // status name that is not a PlaylistStatus constant.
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

    /**
     * With the refresh item present, the progress view replaces it at once; otherwise
     * progressPending is set so onCreateOptionsMenu applies it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the normal refresh icon when the item exists, and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }
}
