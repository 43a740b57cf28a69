/*
 * Lists a playlist of audio tracks, drives playback through a bound AudioService and mirrors that
 * service in a control bar with play, pause, previous, next, shuffle, repeat and a seek bar. The
 * playlist is either built directly from resource arrays in onCreate or loaded and expanded by
 * Audio186386_PlaylistManager, which passes playlists back and forth through a static holder and
 * reports through broadcasts caught by PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers and onStop undoes both, so service and manager events only reach the
 * screen while it is started. Row context menus set a track as ringtone, notification or alarm
 * sound after permission steps, share a text, or fetch track information into a dialog.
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
import android.content.res.AssetManager;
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
 * The activity is its own listener for the control buttons, for taps on playlist rows and for
 * building row context menus, so all three routes end in methods of this class and share its
 * playlist and audioService fields.
 */
public class Audio186386 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Given to every PlaylistExpander this activity creates, both in onCreate and in
     * expandPlaylist, so a playlist built directly from resources and one built by the manager
     * carry the same key.
     */
    private final static String PLAYLIST_KEY = "Audio186386/playlist_660936_341420_186386";

    /**
     * The same file name goes with the LOAD, EXPAND and SAVE intents, so the manager reads and
     * writes one stored playlist for this screen.
     */
    private final static String PLAYLIST_FILENAME = "Audio186386_playlist.json";
    /**
     * Handed to the cache service through switchCache as soon as cacheServiceConnection connects.
     */
    private final static String CACHE_FILENAME = "Audio186386_cache.dat";
    /**
     * 86,400,000 ms is 24 hours; it is the maximum age sent with the LOAD intent from onCreate and
     * onRestart, and onCreate sends 0 instead when a track info dialog was showing or being
     * fetched.
     */
    private final static long STICKY_CONNECTION_PERIOD = 86400000L;
    /**
     * Names the preferences file that holds the shuffle and repeat modes under the keys
     * PLAYLIST_MODE and REPEAT_MODE; the list scroll position and player state go to
     * getPreferences instead, which is a separate file.
     */
    private static final String PREFS_NAME = "com.alvilio.canto.som.de.passaros.AudioActivity";

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so one helper serves every instance; here it only answers isParentReachable for the
     * "material" theme.
     */
    private static AndromoActivity.NavigationHelper themeHelper =
            new AndromoActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }


    /**
     * Last title colour reported by the toolbar swatch, also painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * A titleColor of -1 means no swatch colour, so the controls bar keeps its background, but
     * applyToolbarColors still runs with textColor and recomputes the button and indicator tints
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }



    /**
     * Last text passed to setTrackTitle; it is kept even when the view is missing so it can be
     * saved in instance state, and it is compared with the no_track string to decide whether to
     * blank the title when playback stops.
     */
    private String statusText;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager; it gates
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu shows the spinner once refreshMenuItem has been found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True only after a fresh create with no saved state; the first of refreshList or
     * onServiceConnected that sees both a playlist and the service may auto-play track 0 and then
     * clears it, so auto-play happens at most once.
     */
    private boolean refreshOnResume;
    private boolean retainingConfiguration;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; serviceBinding
     * marks a bind already in flight so onStart and playTrackAt do not bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme and the share fallback text uses
     * it to look up the app name.
     */
    int accentColor = -1;
    /**
     * The track info fields hold exactly what TRACK_INFO_DIALOG shows; they live in fields and in
     * instance state so onPrepareDialog can rebuild the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoDescription;
    String trackInfoShoutcast;
    boolean showingTrackInfo;
    /**
     * URL compared by differsFromLastBad; a live item whose URL equals it gets TrackResult.empty()
     * straight away instead of a remote lookup. It is restored from instance state under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Item whose information is being fetched; non-null while the progress dialog is up, and saved
     * as a parcelable so the fetch starts again after recreation.
     */
    AudioItem gettingTrackInfoItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private CacheBinding pendingLoad;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Views are looked up lazily by the setters that use them; onStop sets trackTitleView and
     * seekBar back to null, and updateSeekBar treats a null trackTitleView as the cue to refresh
     * the title from the service.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Pending sound-setting request: the PERMISSION_REQUEST_* code and the playlist row position,
     * carried across the permission dialogs and the system settings screen; -1 in either means
     * nothing is pending.
     */
    private int permissionRequestCode = -1, permissionArg = -1;

    /**
     * These codes serve both as permission request codes and as switch keys in saveWithPermission
     * and onRequestPermissionsResult, each mapping to one RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE            = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND  = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND         = 3;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;


    /**
     * defaultColor paints the active controls and the indicators of active modes, tintColor the
     * indicators of inactive modes; both start at 0xdfffffff until applyToolbarColors replaces
     * them.
     */
    private int defaultColor = 0xdfffffff, tintColor = defaultColor;

    /**
     * Feature switches: the row context menu only offers, and onContextItemSelected only acts on,
     * the actions whose flag is set; shareInMenu decides whether the share options item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;


    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Builds a share or status line from the item's fields. Example: title "Song", album "A", no
     * artist, year "2001" gives "Song (A, 2001)"; a stream also gets " " plus its URL; with no
     * title the URL alone is used, and a null item leaves the text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket lists whichever of album, artist and year are present, in that
                // order, joined by ", "; with none present no bracket is added.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Streams also carry their URL so the receiver of a shared text can open the
                // station.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }

            } else {
                // Without a title the URL stands in; if the URL is empty too the text stays "".
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // The assembled text is inserted into the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    // Toggles the visibility of the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current time and flips the phase; startBlinking and
        // stopBlinking start and stop the timer while paused.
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

    /**
     * Second step of setting a sound after write-settings access: without storage permission it
     * asks (after a rationale dialog when Android says one is due), and the answer arrives in
     * onRequestPermissionsResult; with the permission it sets the sound at once and clears the
     * pending request.
     */
    private void saveWithPermission(int requestCode, int arg) {
        // Stored first because the permission callback only returns the request code, not the row
        // position.
        permissionRequestCode = requestCode;
        permissionArg = arg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending request so a later
                                        // permission result cannot act on a stale row.
                                        permissionRequestCode = -1;
                                        permissionArg = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which equals requestCode, so
                                        // onRequestPermissionsResult can pick the sound type.
                                        ActivityCompat.requestPermissions(Audio186386.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionArg = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code does nothing but
            // still clears the pending request.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionArg = -1;
        }
    }

    /**
     * Asks the manager to load the stored playlist file no older than maxAgeMillis; the answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist from resources.
     */
    private void loadPlaylist(final long maxAgeMillis) {
            Intent loadIntent = new Intent("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.action.LOAD",
                    null, this, Audio186386_PlaylistManager.class);
            loadIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            loadIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
            startService(loadIntent);
    }

    /**
     * Final step of every info lookup; callbacks may run off the main thread, so task state is
     * cleared here and all dialog work is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String separator = System.getProperty("line.separator");
                    // Null or the empty result shows only the item title and leaves the server
                    // section empty, which onPrepareDialog then hides.
                    if (info == null || info == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty summary is appended below the title after a blank line.
                        if (info.summary().length() > 0) {
                            trackInfoTitle = item.title + separator + separator +
                                    info.summary();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the server section one fact per line: online or offline, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =  (info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared so values from an earlier local-file
                    // lookup do not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    // Keeps the service playlist in step with a freshly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist there is nothing to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // When the service playlist no longer matches the activity's playlist, it is only
                // replaced if it is the same playlist; otherwise the method returns and the
                // service keeps playing whatever it holds.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by URL. Example: current item moved from row 3 to row 5, so
                    // indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or one past the end leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isInRange(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows drawn from the new playlist show the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service then plays from the new playlist, restarting its start index at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, persists it and
     * updates the indicator; the toast only shows for a non-empty message, so the options menu
     * passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();

            }
        }

        Playlist currentServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when it does not already share order with
            // the activity playlist, which was just shuffled; with no activity playlist it is
            // always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !currentServicePlaylist.sharesOrderWith(playlist) : true)) {
                currentServicePlaylist.shuffle();
            }

        }

        updateShuffleIndicator(mode);
        // commit() writes synchronously, so the next loadShuffleMode, such as the toggle in
        // onClick, reads the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * SHUFFLE tints the indicator with defaultColor to show it active and keeps the current
     * drawable; every other mode resets the icon and uses the dimmer tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; both active
     * modes end in defaultColor and OFF in tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    final Context themedContext = this;
                    image.setColorFilter(ThemeUtils.getColorAttr(
                            themedContext, R.attr.colorPrimary));
                    image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, then updates the indicator,
     * persists the mode under REPEAT_MODE with a synchronous commit and toasts a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button id; dismissing by
     * back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when playback is running and the service holds this screen's
     * playlist; otherwise the play button shows. Example: the service playing another playlist
     * leaves play visible here.
     */
    private void updateControlsVisibility(boolean playing) {
        boolean playThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; the track info lookup uses it to skip a
     * remote request.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on Android 6 and later: after confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with saveWithPermission if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        permissionRequestCode = requestCode;
        permissionArg = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionArg = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionArg = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text; the Toast is created once and then only its text changes.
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
     * tintColorResult -1 derives defaultColor from the toolbar theme when the attribute resolves,
     * keeping the previous value otherwise; tintColor is then the toolbar colour with defaultColor
     * as fallback. Both indicators are repainted in tintColor here, so their mode-dependent colour
     * comes from the update*Indicator calls that run later.
     */
    private void applyToolbarColors(int tintColorResult) {
        if (tintColorResult == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultColor = ThemeUtils.getToolbarColor(
                        ThemeUtils.getToolbarTheme(this, themeResId));
            }
        } else {
            defaultColor = tintColorResult;
        }

        tintColor = defaultColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, themeResId), defaultColor);
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(defaultColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(defaultColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(defaultColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is in range,
     * the item is not live and, for ringtones only, the device has a phone radio; each failed
     * check shows a long toast, and the final step hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isInRange(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs a phone radio.
                        if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and again after onStop cleared the cached references; a
     * missing view is skipped.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then plays only when the adapter has an item at that row and the
     * service is bound, so without a service only the cursor moves. The service gets the whole
     * playlist plus the row in TRACK_INDEX, with auto-start turned off.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar set the title from
                // the service.
                trackTitleView = null;
                // When the service is not bound the same intent is also used to bind, and
                // onServiceConnected then refreshes the seek bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Seeds the manager's static holder with a playlist carrying only key, source, saved modes and
     * class name, then starts EXPAND with the resource array ids so the manager fills it and saves
     * it afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio186386_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        // The holder must be filled before the intent starts because the manager reads its
        // starting playlist from there.
        Audio186386_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio186386_track_files);

        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio186386_track_titles);

        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio186386_track_descriptions);

        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio186386_track_types);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }


    /**
     * Records statusText even when the view is missing so the text survives into instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }



    /**
     * Creates the adapter on first use with this activity as track and context-menu listener,
     * otherwise just swaps its playlist, then scrolls to the row stored by savePlaylistState,
     * defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio186386));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);


                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Fresh-start auto-play, shared with onServiceConnected: track 0 plays when the
            // service is stopped, or paused on another playlist; the flag clears either way, so it
            // runs once.
            if (refreshOnResume && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored name that is not a RepeatMode makes valueOf
     * throw IllegalArgumentException. The fallbacks below only run when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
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

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.
                    valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, with -1 (no row fully visible, such as an empty list)
     * stored as 0, plus the player state and current index when a playlist exists; nothing is
     * saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Besides stopping the timer it forces the time visible, since the timer may stop in its
     * hidden phase; it does nothing before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the bar and the current time back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so playback
     * started elsewhere does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
                    intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updateControlsVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar, shows play and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            resetSeekBar();

                            updateControlsVisibility(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();

                            updateControlsVisibility(true);
                            stopBlinking();
                            break;

                        // Paused shows play and makes the current time blink.
                        case Paused:
                            updateControlsVisibility(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so they re-read the playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the service's duration and seekTo,
                        // which TimeFormatter turns into text.
                        int position = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The local variable shadows the field. Empty text becomes no_track; while the
                    // service is stopped and the title is not no_track, any text is replaced by
                    // "". Example: after a stop, a text "X" shows as an empty title.
                    String statusText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (Audio186386.this.statusText != null &&
                                    !Audio186386.this.statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                    setTrackTitle(statusText);
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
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
            } else if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's results; the loaded or expanded playlist is taken from the manager's
     * static holder rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;
            if ("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the field changes: true when the service is bound and either
                // has no playlist or holds the same playlist as the one shown so far.
                playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read first and then override whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist serviceList = Audio186386_PlaylistManager.getLoadedPlaylist();

                if (serviceList != null) {
                    // Synced before the field is replaced, so syncServicePlaylist compares the
                    // service playlist with the old playlist; the expanded branch below replaces
                    // first and then syncs.
                    syncServicePlaylist(serviceList);
                    playlist = serviceList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Saves the loaded playlist back through the manager with the modes just
                    // applied.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Resumes the blinking time if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing stored, or too old, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist serviceList = Audio186386_PlaylistManager.getLoadedPlaylist();

                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not the holder had a playlist.
                hideRefreshProgress();
            } else if ("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; other statuses leave it. valueOf throws
                // for a status name that PlaylistStatus does not define.
                String status = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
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

    /**
     * Before the options menu exists the request is remembered in progressPending, and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Looks the bar up again on every call. It is enabled only when the service holds this
     * playlist; once the player is ready it sets max to the duration, shows position and total
     * (0:00 for -1) and, while playing, starts progressUpdater one second later. It then installs
     * the drag listener and sets play or pause visibility.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // A cleared title view means the title must come from the service again, for
                    // example after playTrackAt.
                    if (trackTitleView == null) {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                updateControlsVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays and stops once it pauses or stops;
     * onStop clears seekBar, which also ends the chain until updateSeekBar starts it again.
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
     * The manager reads the playlist to save from its static holder, so the holder is filled
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.action.SAVE",
                null, this, Audio186386_PlaylistManager.class);
        intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio186386_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        if (playlist != null && playlist.isInRange(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, the same rule
            // setAsSound enforces.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Below Android 6 write-settings access is granted at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no radio; when no TelephonyManager is returned the method
     * answers true.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
            return false;
        } else {
            return true;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the system write-settings screen: with access granted and a request
            // pending it goes on to the storage permission step, otherwise the pending request is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionArg != -1) {
                        saveWithPermission(permissionRequestCode, permissionArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist; nothing happens before the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local cursor moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The mode is read from preferences rather than the playlist, so the toggle works
                // before a playlist exists.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id carries the row position set in onCreateRowContextMenu; -1 goes straight to
        // the base class.
        int position = item.getItemId();
        if (position != -1) {
            int menu = item.getGroupId();
            switch (menu) {
                // Group 11 downloads the track with auto-play, group 12 without; live or
                // non-downloadable items are skipped. A bound cache service is called directly,
                // otherwise a DOWNLOAD intent starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    break;
                // Groups 1 to 3 go through write-settings access first on Android 6 and later,
                // then storage permission, carrying the row position in permissionArg.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND,
                                    position);
                        }
                    }
                    break;
                // Shares the item's now-playing text, falling back to a text built from the app
                // name when it is empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.
                                            getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only stores the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            gettingTrackInfoItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // row is selectable, and they turn auto-start off first.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Group 18 rewinds: with this playlist loaded the service seeks to 0, and the
                // cached progress for the row's URL is reset whenever the cache service is bound;
                // rows redraw if anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isSelectable(position);
                        if (playingThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unhandled groups return the base result directly instead of reporting the item
                // as handled.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio186386_activity_title);

        // The controls are inflated from the stub before the buttons are looked up; with NO_ID the
        // inflated view keeps the id set in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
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

        // The recycler view is expected in the layout; several methods dereference it without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getThemeColor(this);
        }

        boolean posting = false;

        // Restores dialog contents and flags; posting marks an info lookup that was running, which
        // makes the playlist load with age 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null) {
                posting = true;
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

        // Only a fresh start, not a recreation, arms the one-time auto-play.
        refreshOnResume = savedInstanceState == null;

        // When the manager is idle, an expandable playlist is loaded from its file (expanding if
        // that fails); otherwise the playlist is built right here from the resource arrays and
        // shown at once.
        if (!Audio186386_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio186386_track_types,
                    R.array.Audio186386_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist(showingTrackInfo || posting ? 0 :
                        STICKY_CONNECTION_PERIOD);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio186386_track_files,
                        R.array.Audio186386_track_titles,
                        R.array.Audio186386_track_descriptions,
                        R.array.Audio186386_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so no new request is made; results
            // arrive through the receiver registered in onStart, and the spinner shows if an
            // expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio186386_track_types,
                        R.array.Audio186386_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio186386_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, bannerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme-derived colours until onToolbarSwatchReady reports the swatch.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing showingTrackInfo keeps the dialog from being reopened
                                // from saved state.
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

            case GETTING_TRACK_INFO_DIALOG:
                dialog =  new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.share:
                // Share text comes from the service title when the player is ready and the title
                // is not no_track, plus the URL for streams; otherwise it is built from the
                // playlist's current item, and as a last resort from the app name.
                String shareText = "";
                if (audioService != null && audioService.isPlayerReady()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item3 = audioService.getCurrentItem();
                    if (item3 != null && item3.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item3.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.currentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.
                            getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                result = true;
                break;

            // Saves the scroll position first so refreshList can return to it after the expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;

            // The shuffle items return false so the base class also sees the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                result = false;
                break;

        }

        // Anything not fully handled here is also passed to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem shuffleModeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(repeatModeMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Saves scroll position, player state and current index whenever the screen leaves the
        // foreground.
        super.onPause();
        savePlaylistState();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section (heading, divider line and text) is shown only when its value is
                // non-empty and hidden completely otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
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


                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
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


                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for new info and the saved offset after
                            // recreation.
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
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live items are looked up remotely unless their URL equals lastBadHtml, in which
                // case the empty result is shown at once.
                if (item.source.isLive()) {
                    if (differsFromLastBad(item.url)) {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback taskCallback = new TrackInfoCallback() {
                            @Override
                            public void onComplete(final TrackResult info) {
                                showTrackInfoDialog(item, info);
                            }

                            @Override
                            public void onTrackInfoException(String error) {
                                showTrackInfoDialog(item, null);
                            }
                        };

                        RemoteInfoTask task = new RemoteInfoTask(taskCallback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfoDialog(item, TrackResult.empty());
                    }
                } else {
                    // Items that are not live are read locally: assets through AssetInfoTask,
                    // anything else through LocalInfoTask.
                    gettingTrackInfoItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onComplete(final TrackResult metadata) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        // Local metadata fills title, album, artist and year and
                                        // clears the server section; the work is posted because
                                        // the callback may run off the main thread.
                                        trackInfoTitle = metadata.title;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                        trackInfoShoutcast = "";

                                        trackInfoDescription = item.description;
                                        gettingTrackInfoItem = null;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfoException(String error) {
                            showTrackInfoDialog(item, null);
                        }
                    };

                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        AssetManager assetManager = getAssets();
                        try {
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset path is the URL alone when the playlist has no folder or an
                            // empty one, otherwise folder plus "/" plus URL, for example "sounds"
                            // and "a.mp3" give "sounds/a.mp3".
                            String fin = folder == null || ("").equals(folder) ? item.url :
                                    folder + "/" + item.url;
                            AssetFileDescriptor fd = assetManager.openFd(fin);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio186386.this, item.url
                                                + ": "
                                                + getString(R.string.exception),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask remoteInfoTask = new LocalInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // No item to look up, for example when the restored state lacks it, so the
                // progress dialog is removed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio186386.this,
                                    R.string.could_not_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionArg, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionArg, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionArg, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionArg = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED reloads
     * with the 24-hour age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio186386_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(STICKY_CONNECTION_PERIOD);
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
        // Marks a configuration change in progress; onPause clears it again.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none is held, and onStop sets them back to null,
        // so start and stop stay paired.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvilio.canto.som.de.passaros.Audio186386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // Runs before the bind completes, so with no service yet it usually disables the bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes of the
        // same file do not overlap.
        if (playlistExpandable && !Audio186386_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart; the flags reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups and also ends the progressUpdater chain,
        // which checks seekBar before rescheduling.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder; the fields set here are what every playback path
            // checks before sending intents.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist
                // without auto-starting.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // If it already holds the same playlist, the activity adopts the service's
                    // instance so both share one cursor and state, and the adapter is pointed at
                    // it; a different playlist is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);


                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // First bind after a fresh start: playback of the first track begins
                // automatically, and only once, if the service is idle or is paused on another
                // playlist.
                if (refreshOnResume) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                    refreshOnResume = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    // Brings the cache states of the playlist's tracks in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; doInBackground dereferences it without a check.
         */
        Audio186386 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCleanupEnabled();
                boolean predownload = CachePolicy.isPrefetchEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.
                            isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0 ; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean currentUrl = audioItem.isSameTrack(currentItem);
                            boolean foundItem = activity.audioCacheService.contains(url);
                            if (foundItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    // A downloaded entry stays downloaded only when the cleanup
                                    // policy flag is set and its file still exists on disk;
                                    // otherwise it is marked not downloaded.
                                    boolean keep = cacheEnabled;
                                    if (keep) {
                                        keep = activity.audioCacheService != null &&
                                                url != null && url.length() > 0 &&
                                                new File(activity.audioCacheService.
                                                        getFilePath(url)).exists();
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }



                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With prefetch enabled, queued entries are downloaded without
                                // auto-play; otherwise a PLAYING or STREAMING mark is reset to
                                // STOPPED unless it belongs to the service's current track on this
                                // playlist.
                                if (predownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.
                                                download(audioItem.url, false, false);
                                    }
                                } else {
                                    boolean playing = cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING;
                                    if (playing) {
                                        boolean currentTrackPlaying = playingThisPlaylist &&
                                                currentUrl;
                                        if (!currentTrackPlaying) {
                                            activity.audioCacheService.setStatus(
                                                    url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist) {
                                if (currentUrl) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(url,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(url,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int trackCount = activity.playlist.size();
                    for (int i = 0 ; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            boolean foundItem = activity.audioCacheService.contains(url);
                            if (foundItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    boolean keep = cacheEnabled;
                                    if (keep) {
                                        keep = activity.audioCacheService != null &&
                                                url != null && url.length() > 0 &&
                                                new File(activity.audioCacheService.
                                                        getFilePath(url)).exists();
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url,  false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

}
