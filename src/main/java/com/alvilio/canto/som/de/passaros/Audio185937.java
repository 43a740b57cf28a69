/*
 * Hosts an audio playlist screen: a RecyclerView of tracks and a transport bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, plus context actions for sharing, metadata
 * lookup and setting a track as ringtone, notification or alarm sound. Playback runs in
 * AudioService, which the activity binds in onStart and unbinds in onStop; it sends the service
 * commands as intents and learns its state from broadcasts handled by AudioServiceReceiver. The
 * playlist is either built in place from resource arrays or loaded, expanded and saved by
 * Audio185937_PlaylistManager. The manager hands the playlist back through a static holder and
 * broadcasts that PlaylistManagerReceiver catches. Shuffle and repeat modes live in a named
 * preferences file and are pushed to both the local playlist and the service's copy. Sound
 * assignment passes through write-settings and storage-permission checks, carrying the request in
 * pendingType and pendingIndex until SetRingtoneService is started.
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
 * One instance serves as the click listener for the transport buttons and as the adapter's row-tap
 * and row-context-menu listener, so all of these paths end in the same playlist and service
 * fields.
 */
public class Audio185937 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

  /**
   * Dialog ids for the managed-dialog API. IDD_PROGRESS is shown first and runs the metadata
   * lookup in onPrepareDialog. Once that finishes, IDD_TRACK_INFO displays the fields it filled
   * in.
   */
  private static final int IDD_TRACK_INFO = 2;
  private static final int IDD_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen. onActivityResult matches on it to resume or
   * drop the pending sound assignment.
   */
  private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

  /*
   * Request codes used when asking for the permission to store a sound.
   */

  private static final int REQUEST_SET_RINGTONE = 1;
  /**
   * These values serve three roles: they are stored in pendingType, they are used as the runtime
   * permission request code, and they are switched on in onRequestPermissionsResult. That is how a
   * grant is mapped back to a RingtoneManager type.
   */
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;

  /**
   * Named preferences file that holds only the repeat and shuffle modes. The list scroll index,
   * player state and current track go to the activity's private getPreferences file instead, so
   * the two sets of keys never share storage.
   */
  private static final String PREFERENCES_NAME = "com.alvilio.canto.som.de.passaros.AudioActivity";
  private static final String RepeatKey = "REPEAT_MODE";
  private static final String ShuffleKey = "PLAYLIST_MODE";
  private static final String ListIndexKey = "listIndex";
  private static final String PlayerStateKey = "playerState";
  private static final String CurrentTrackKey = "currentTrack";
  /**
   * File name sent with every LOAD, EXPAND and SAVE request, so the manager reads and writes the
   * same playlist file for this screen.
   */
  private static final String PLAYLIST_FILE_NAME = "Audio185937_playlist.json";

  /**
   * Static, so all instances of this activity share one navigation helper for the
   * parent-reachability check.
   */
  private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

  /**
   * -1 marks the theme color as not yet read; onCreate resolves it once. It is then passed to
   * ColorUtils.getAppName when share text falls back to the app name.
   */
  int defaultColor = -1;

  private String statusText;
  private int toolbarColor;

  /*
   * UI used for getting and displaying track Metadata.
   */

  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState only
   * while the dialog is showing, and reapplied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose metadata lookup is under way. It is saved as a parcelable, and its presence after
   * recreation makes onCreate request the playlist with a max age of 0.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * Volatile so a write from another thread is seen by the next read. isNewHtml compares a live
   * track's url against this value to decide whether the stream server is queried or an empty
   * result is shown at once.
   */
  volatile String lastBadHtml;

  /*
   * Used to determine whether or not the playlist can be expanded.
   */

  private boolean playlistExpandable;

  /*
   * Does the user interface need to be initialized with the playlist?
   */

  private boolean initialLoad;

  /*
   * Is the activity being re-created because of a configuration change?
   */

  private boolean retainingInstance;

  /*
   * Variables related to the RecyclerView control.
   */

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /*
   * The menu item for the playlist refresh action.
   */

  private MenuItem refreshItem;

  /*
   * Should we start the indeterminate progress indicator
   * for the refresh action, when the menu item becomes available?
   */

  private boolean startProgressWhenReady;

  /*
   * Whether the refresh action is shown in the options menu.
   */

  private boolean needRefreshAction;

  /*
   * Used to determine whether or not the Track Info dialog is currently displayed.
   */

  boolean showingTrackInfo;

  /**
   * Local playlist shown in the list. It may be the same object the service holds after
   * onServiceConnected adopts the service's copy.
   */
  private Playlist playlist;
  /**
   * Only ever cleared, when the cache service disconnects.
   */
  private CacheBinding pendingLoad;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 in either field means no sound assignment is pending. Both are set before asking for
   * write-settings or storage permission, and both are reset once the request is granted, refused
   * or dismissed.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  /**
   * Overwritten by applyColors before any control is tinted. dimmedColor starts at the same value
   * and is then derived from accentColor.
   */
  private int accentColor = -536870913;
  private int dimmedColor = -536870913;

  /**
   * serviceBound is true only between onServiceConnected and onStop or a disconnect. bindRequested
   * stops onStart or playTrack from issuing a second bindService while one is still in flight.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean cacheBound;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareContextEnabled = true;
  private boolean shareActionEnabled = true;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean blinkOn = false;
  /**
   * Handler bound to the thread that builds the activity. Metadata callbacks post their dialog and
   * toast work through it.
   */
  private final Handler handler = new Handler();

  private Audio185937.CacheSyncTask cacheSyncTask;
  /**
   * Display rotation captured in onCreate; stays -1 when no default display is returned.
   */
  private int rotation = -1;

  private AudioServiceReceiver audioServiceReceiver;

  @Override
  public void onTrackSelected(int trackIndex) {
    // Negative indices, such as a tap that resolves to no row, are ignored rather than passed to
    // the service.
    if (trackIndex >= 0) {
      playTrack(trackIndex);
    }
  }

  @Override
  public void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {
    if ((playlist != null) && (playlist.isInRange(trackIndex))) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareContextEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    int position = item.getItemId();
    if (position != -1) {
      Intent intent;
      AudioItem trackItem;
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            // Sound assignment needs system write-settings first. When that is missing,
            // requestWriteSettings records the request and onActivityResult resumes it after the
            // user returns from the settings screen.
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_SET_RINGTONE, position);
            } else {
              requestWriteSettings(REQUEST_SET_RINGTONE, position);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_SET_NOTIFICATION, position);
            } else {
              requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_SET_ALARM, position);
            } else {
              requestWriteSettings(REQUEST_SET_ALARM, position);
            }
          }
          break;
        case 4:
          if (shareContextEnabled) {
            // intent stays null whenever no item could be resolved, so the share sheet opens only
            // after a toast-free success.
            intent = null;
            if (playlist != null) {
              trackItem = playlist.getItem(position);
              if (trackItem != null) {
                String text = buildNowPlayingText(trackItem);
                // An item with neither title nor url yields no usable text here, so the share
                // falls back to a listening-to line with the app name.
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            trackItem = playlist.getItem(position);
            if (trackItem != null) {
              trackItem.source.isLive();
              // pendingItem must be set before showDialog, because onPrepareDialog for
              // IDD_PROGRESS reads it to start the lookup and shows a failure toast when it is
              // null.
              pendingItem = trackItem;
              showDialog(IDD_PROGRESS);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            trackItem = playlist.getItem(position);
            // Only downloadable, non-live items are fetched. Groups 11 and 12 differ only in the
            // autoplay flag, true here and false below.
            if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.source.isLive())) {
              if (cacheService != null) {
                cacheService.download(trackItem.url, false, true);
              } else {
                intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", trackItem.url);
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            trackItem = playlist.getItem(position);
            if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.source.isLive())) {
              if (cacheService != null) {
                cacheService.download(trackItem.url, false, false);
              } else {
                intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", trackItem.url);
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          if ((playlist != null) && (cacheService != null)) {
            trackItem = playlist.getItem(position);
            if (trackItem != null) {
              cacheService.cancelDownload(trackItem.url);
            }
          }
          break;
        case 14:
          playTrack(position);
          break;
        case 15:
          playTrack(position);
          break;
        case 16:
          if ((audioService != null) && (playlist != null)) {
            // Pause (16) and stop (17) reach the service only when it is playing this playlist and
            // the row is selectable. Auto-start is turned off and startIndex reset first, so the
            // service does not restart on its own.
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isSelectable(position))) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if ((audioService != null) && (playlist != null)) {
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isSelectable(position))) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18:
          if ((audioService != null) && (playlist != null)) {
            boolean progressReset;
            // Group 18 rewinds a track to the start. If it is the service's current playlist, the
            // player seeks to 0 and the cached progress is zeroed. Otherwise only the cached
            // progress is zeroed when the cache service exists. The list is redrawn only when
            // something was reset.
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist
                .isSelectable(position))) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.urlAt(position), 0);
              }
              progressReset = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(position), 0);
              progressReset = true;
            } else {
              progressReset = false;
            }
            if (progressReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            trackItem = playlist.getItem(position);
            if (trackItem != null) {
              // Deletes the cached copy directly when the cache service is bound, otherwise
              // through an explicit DELETE intent carrying the url.
              if (cacheService != null) {
                cacheService.deleteCachedFile(trackItem.url);
              } else {
                intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", trackItem.url);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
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
  protected boolean isParentReachable() {
    return navigationChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingType != -1) && (pendingIndex != -1)) {
          setSoundWithPermission(pendingType, pendingIndex);
        }
      } else {
        pendingType = -1;
        pendingIndex = -1;
      }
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
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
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
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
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
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio185937_activity_title);

    // The transport bar is inflated into a stub at runtime; the stub is hidden if inflation yields
    // no view, and the later lookups then find nothing.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared on the inflated layout's root instead of replacing it with an
      // id from the stub.
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Guarded lookups keep views that are already cached, since updatePlayButtons uses the same
    // two fields.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }


    recyclerView = findViewById(R.id.recycler);

    // Improves performance when there's a assured RecyclerView height.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once per instance; the -1 sentinel keeps an existing value.
    if (defaultColor == -1) {
      defaultColor = ColorUtils.getThemeColor(this);
    }
    boolean gettingTrackInfo = false;
    // Restores the track-info dialog fields, the status line and the refresh-action flags. These
    // keys must match the ones written in onSaveInstanceState, including the LastBad7Html and
    // GettingTrackInfo spellings.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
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
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // True only on a fresh start. The first updateAdapter or service connection that sees both a
    // playlist and a service may then start track 0 once, and clears the flag.
    initialLoad = (savedInstanceState == null);

    // When the manager is idle, an expandable playlist is requested from the saved file. The max
    // age is 0 while the info dialog is shown or pending, and otherwise 86,400,000 ms, which is
    // one day. A non-expandable playlist is built synchronously from the four resource arrays.
    // When the manager is busy, its result arrives later as a broadcast, so only the refresh state
    // is prepared.
    if (!Audio185937_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio185937_track_types,
          R.array.Audio185937_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio185937/playlist_660936_341420_185937";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Audio185937_track_files,
            R.array.Audio185937_track_titles,
            R.array.Audio185937_track_descriptions, R.array.Audio185937_track_types);
        // The builder takes shuffle and repeat from preferences so a rebuilt playlist starts in
        // the user's last chosen modes.
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        updateAdapter();
      }
    } else {
      // After recreation these flags come from the saved state. Only a fresh start recomputes
      // them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio185937_track_types,
            R.array.Audio185937_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio185937_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer =  (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.load(this, adContainer);

    // Remember the display's rotation state.
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyColors to take the accent from the toolbar theme until onToolbarSwatchReady
    // supplies a title color.
    applyColors(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case IDD_TRACK_INFO:
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case IDD_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(IDD_PROGRESS);
            }
          }
        });
        break;
    }
    return (dialog == null) ? super.onCreateDialog(id) : dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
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
    pendingItem = null;

    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    Intent intent;
    int itemId = item.getItemId();
    if (itemId == R.id.share) {
      String nowPlayingText = "";
      if ((audioService != null) && audioService.isPlayerReady()) {
        String title = audioService.getTitle();
        if ((title != null) && (title.length() > 0) && (!title
            .equals(getString(R.string.no_track)))) {
          nowPlayingText = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isStream())) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += currentItem.url;
        }
      } else {
        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          nowPlayingText = buildNowPlayingText(playlist.currentItem());
        }
      }

      if (nowPlayingText.length() == 0) {
        nowPlayingText =
            getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
      }

      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(intent);
      result = true;
    } else if (itemId == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      result = true;
    } else if (itemId == R.id.refresh) {
      // The scroll position is saved before expanding, so updateAdapter can scroll back to it when
      // the expanded playlist arrives.
      saveListPosition();
      expandPlaylist();
      result = true;
    } else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      result = false;
    } else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      result = false;
    } else if (itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      } else {
        result = false;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      } else {
        result = false;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      } else {
        result = false;
      }
    } else if (itemId == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
    }
    return result ? result : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == IDD_TRACK_INFO) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the dialog has been laid out; applied earlier,
            // it would be clamped against a view with no height yet.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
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
      }
    } else if (id == IDD_PROGRESS) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // A live url equal to lastBadHtml skips the network query and opens the dialog with an
        // empty result straight away.
        if (item.source.isLive()) {
          if (isNewHtml(item.url)) {
            pendingItem = item;
            // Success and error both go to showTrackInfo. An error passes TrackResult.empty(),
            // which showTrackInfo treats as having no server data.
            final TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onComplete(final TrackResult result) {
                showTrackInfo(item, result);
              }

              @Override
              public void onTrackInfoException(String error) {
                showTrackInfo(item, TrackResult.empty());
              }
            };
            RemoteInfoTask streamInfoTask = new RemoteInfoTask(callback);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.url });
          } else {
            showTrackInfo(item, TrackResult.empty());
          }
        } else {
          pendingItem = item;
          // An error is routed to onComplete(null), which produces the failure toast. The task
          // fields are cleared at once, and the dialog swap is posted through handler.
          final TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfoException(String error) {
              onComplete(null);
            }

            @Override
            public void onComplete(final TrackResult result) {
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    Audio185937.this.removeDialog(IDD_PROGRESS);
                    if (result == null) {
                      Toast.makeText(Audio185937.this, getString(R.string.failed_get_track_info),
                          Toast.LENGTH_LONG).show();
                    } else {
                      // The metadata title wins when non-empty, otherwise the playlist title is
                      // used. The description always comes from the playlist item, and the
                      // server-status section is blanked for files.
                      trackInfoTitle = (result.title != null && result.title.length() > 0) ? result.title : item.title;
                      trackInfoAlbum = result.album;
                      trackInfoArtist = result.artist;
                      trackInfoYear = result.year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(IDD_TRACK_INFO);
                    }
                  }
                });
              }
            }
          };
          if (item.isLocalAsset()) {
            AssetInfoTask assetMetadataTask = new AssetInfoTask(callback);
            trackInfoTask = assetMetadataTask;
            try {
              String url = item.url;
              // Assets can sit in a playlist subfolder. With a folder of "sounds" and a url of
              // "bird.mp3" the file opened is "sounds/bird.mp3"; a null or empty folder leaves the
              // url unchanged.
              String playlistFolder = (playlist != null) ? playlist.folder : null;
              if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                url = playlistFolder + "/" + url;
              }
              assetMetadataTask.execute(
                  new AssetFileDescriptor[] { getAssets().openFd(url) });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    Audio185937.this.removeDialog(IDD_PROGRESS);
                    Toast.makeText(Audio185937.this, getString(R.string.failed_get_track_info),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            LocalInfoTask remoteInfoTask = new LocalInfoTask(callback);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[] { item.url });
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          public void run() {
            Audio185937.this.removeDialog(IDD_PROGRESS);
            Toast.makeText(Audio185937.this, getString(R.string.failed_get_track_info),
                Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int selection =
            (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
        MenuItem subItem = subMenu.findItem(selection);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selection = R.id.repeat_mode_off;
        // Unknown modes fall back to the off entry, the same as OFF.
        switch (repeatMode) {
          case OFF:
            selection = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            selection = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selection = R.id.repeat_mode_all;
            break;
          default:
            selection = R.id.repeat_mode_off;
            break;
        }
        MenuItem subItem = subMenu.findItem(selection);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0]
            == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0]
            == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM:
        if ((grantResults.length > 0) && (grantResults[0]
            == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio185937_PlaylistManager.readStatus(this);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      Intent intent =
          new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Listen for broadcasts about playback status and position.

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
      IntentFilter ringtoneFilter = new IntentFilter(
          "com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
          "com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio185937_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistFile();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      // Both flags are reset together so the next onStart issues a new bind.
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

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling trackTitleView makes the next updateSeekBar fetch the title from the service again,
    // because it only sets the title when this field is null. seekBar is nulled to end the
    // progressUpdater loop.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    LinearLayout layout;
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private void applyColors(int titleColor) {
    // A title color of -1 means the accent comes from the toolbar theme; any other value is used
    // as given. dimmedColor starts equal to the accent and is derived from it when a toolbar theme
    // exists. Play, pause, previous, next and the time and title texts take the accent. Shuffle
    // and repeat start dimmed, and their update methods raise the active one to the accent.
    if (titleColor == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        accentColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, themeResId));
      }
    } else {
      accentColor = titleColor;
    }
    dimmedColor = accentColor;

    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      dimmedColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, themeResId), accentColor);
    }

    // Colorize the UI.
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
    }

    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  private String buildNowPlayingText(AudioItem item) {
    // Builds "title (album, artist, year)" with only the parts that are present. For example,
    // title "Song", no album, artist "Band" and no year gives "Song (Band)". A stream adds its url
    // after a space. An item with no title uses its url alone. The text is always wrapped in the
    // listening-to format string.
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        text = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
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
        if (item.isStream()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.url;
        }
      } else {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          text = item.url;
        }
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The preferences value wins, defaulting to OFF when no key is stored. The playlist and
    // service fallbacks apply only when no preferences object is returned. A stored name that is
    // not an enum constant makes valueOf throw IllegalArgumentException.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPref =
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      repeatMode = Playlist.RepeatMode
          .valueOf(sharedPref.getString(RepeatKey, Playlist.RepeatMode.OFF.name()));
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

  private Playlist.ShuffleMode getShuffleMode() {
    // Same lookup order as getRepeatMode, with SEQUENTIAL as the default when no key is stored.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPref =
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      shuffleMode = Playlist.ShuffleMode
          .valueOf(
              sharedPref.getString(ShuffleKey, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  private boolean isNewHtml(String html) {
    // A null url counts as not new, so nothing is queried for it.
    boolean result = ((html != null) && (!html.equals(lastBadHtml)));
    return result;
  }

  private boolean isPlayingThisPlaylist() {
    // True only when a service is held, a local playlist exists and the service's playlist is the
    // same one. The transport buttons, seek bar and service broadcasts all gate on this.
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  private void loadPlaylist(long maxAge) {
    // Asks the manager to read the saved file if it is younger than maxAge. The answer comes back
    // as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
    Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.action.LOAD",
        null, this, Audio185937_PlaylistManager.class);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void expandPlaylist() {
    // Stages a playlist carrying this screen's key, source, modes and class name in the manager's
    // static holder before starting the EXPAND request with the four resource array ids.
    // SAVE_AFTER_EXPANDING asks the manager to write the file itself. The spinner stays until
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio185937_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio185937/playlist_660936_341420_185937";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio185937_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio185937_track_files);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio185937_track_titles);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio185937_track_descriptions);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio185937_track_types);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  private void savePlaylistFile() {
    Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.action.SAVE",
        null, this, Audio185937_PlaylistManager.class);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    // The playlist goes through the static holder, which must be set before startService so the
    // manager sees it when it handles SAVE.
    Audio185937_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /*
   * Hands a newly loaded playlist to the audio service, keeping the current track when possible.
   */

  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. If the service's playlist differs from the
    // local one and is not the same list as the new one, the service is left untouched. Otherwise
    // the service's index is kept while it still points at the playing item; if not, the playing
    // item is found in the new list by item and then by url. The player state is copied and the
    // new playlist handed over.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validateState();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem
              .isSameTrack(servicePlaylist.getItem(index),
                  audioService.getCurrentItem()))) {
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null) {
              index = newPlaylist.indexOf(nowPlayingItem);
              if (index == -1) {
                index = newPlaylist.indexOf(nowPlayingItem.url);
              }
            } else {
              index = -1;
            }
          }
          // A lookup that found nothing (-1) leaves the new playlist's own current index in place.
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

  private void playTrack(int position) {
    // Moves the local cursor first so the playlist sent to the service already points at the
    // chosen row. Nothing is sent when the adapter has no item at that position or no service is
    // held.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", position);
      startService(intent);
      // Cleared so the next updateSeekBar pulls the new title from the service.
      trackTitleView = null;
      // When not bound, the play intent also serves as the bind intent. onServiceConnected then
      // refreshes the seek bar instead of this call.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playbackConnection,  Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void showTrackInfo(final AudioItem item, final TrackResult info) {
    // Task state is cleared before posting, so a late cancel from the progress dialog finds no
    // task. The dialog work runs on the handler's thread.
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      final AudioItem pending = item;
      handler.post(new Runnable() {
        public void run() {
          Audio185937.this.removeDialog(IDD_PROGRESS);
          // A real result extends the title with its summary after a blank line. It also builds
          // the server-status text as lines for online or offline, current and unique listeners,
          // peak and maximum listeners, and bitrate. An empty or null result shows the playlist
          // title only. Artist, album and year are blanked for streams.
          if ((info != null) && (info != TrackResult.empty())) {
            String newline = System.getProperty("line.separator");
            if (info.summary().length() > 0) {
              trackInfoTitle = pending.title + newline + newline + info.summary();
            } else {
              trackInfoTitle = pending.title;
            }
            trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + newline + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + newline + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + newline + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          } else {
            trackInfoTitle = pending.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pending.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(IDD_TRACK_INFO);
          isNewHtml(pending.url);
        }
      });
    }
  }

  private void setSoundWithPermission(int type, int position) {
    // Records the request first, since the rationale dialog and the permission callback both read
    // pendingType and pendingIndex. Without storage permission it shows a rationale and asks on
    // OK, or asks directly, using the type as request code. With permission it assigns at once and
    // clears the pending fields.
    pendingType = type;
    pendingIndex = position;
    if (ContextCompat
        .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio185937.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(Audio185937.this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    } else {
      switch (type) {
        case REQUEST_SET_RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  private void updateAdapter() {
    // Creates the adapter on first use and otherwise swaps in the current playlist. It then
    // scrolls to the saved list index, defaulting to 0. On a fresh start with a service present,
    // track 0 is started when the service is buffering or paused on a different playlist, and
    // initialLoad is cleared after that one check.
    if (recyclerView != null) {
      PlaylistAdapter adapter;
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio185937));
      } else {
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
        int listIndex = sharedPref.getInt(ListIndexKey, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if ((initialLoad) && (playlist != null) && (audioService != null)){
        boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isBuffering()) || ((audioService.isPaused() && (playlistChanged)))){
          playTrack(0);
        }
        initialLoad = false;
      }
    }
  }

  private boolean canWriteSettings() {
    // Below API 23 (M) there is no per-app write-settings permission, so the check passes.
    return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
  }

  private void requestWriteSettings(int type, int position) {
    // Records the request, then asks for confirmation before opening the system write-settings
    // screen for this package. The return lands in onActivityResult under
    // REQUEST_CHANGE_SYSTEM_SETTINGS. Declining or dismissing clears the pending fields.
    pendingType = type;
    pendingIndex = position;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
            startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  private String getSoundTypeName(int type) {
    // Maps a RingtoneManager type to its display name for toasts and throws for any other value.
    // Callers in this class pass only the three TYPE constants.
    String name;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private boolean hasPhoneService() {
    // Defaults to true when no telephony manager is returned. Only a reported phone type of NONE
    // disables ringtone assignment.
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      result = false;
    }
    return result;
  }

  private void setAsSound(int position, int type) {
    // Checks in order: external storage is mounted, a playlist exists, the position is in range,
    // the track is not live, and a ringtone also needs a phone radio. Each failed check shows its
    // own toast. On success SetRingtoneService receives the item, the playlist folder and the
    // type, and reports back through SetRingtoneReceiver.
    final String mediaState = Environment.getExternalStorageState();
    // Only store sounds if the external storage device is available.
    if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isInRange(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (!item.source.isLive()) {
            if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
          .show();
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // Stores the first fully visible row. -1, returned when no row is fully visible, is saved as
      // 0. commit writes synchronously, so the values are on disk before onPause returns.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
          editor.putInt(ListIndexKey, listIndex);
          if (playlist != null) {
            editor.putString(PlayerStateKey, playlist.playerState.name());
            editor.putInt(CurrentTrackKey, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void setTrackTitle(String text) {
    // The text is kept in statusText even when the view is missing, so it survives recreation and
    // feeds the no-track checks in AudioServiceReceiver.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    // Both time views are looked up lazily and cached; the text is silently dropped while the view
    // is absent.
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void showRefreshProgress() {
    // When the refresh item does not exist yet, the request is deferred through
    // startProgressWhenReady, which onCreateOptionsMenu consumes.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves OK and Cancel and tells them apart by the which argument. The
    // cancel listener covers back-press and outside taps.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private void updatePlayButtons(boolean enabled) {
    // Exactly one of play and pause is visible. Pause shows only when the caller reports playing
    // and the service is playing this playlist, so playback of another playlist shows play here.
    enabled = (enabled && (isPlayingThisPlaylist()));

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (enabled) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (enabled) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    // OFF uses the plain icon dimmed, ALL_TRACKS the plain icon in the accent color, and ONE_TRACK
    // the repeat-one icon in the accent color. Any other value is drawn like OFF.
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    // SHUFFLE only recolors to the accent and keeps the current icon. The other modes reset to the
    // shuffle icon, dimmed.
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String substitutionText) {
    // The local playlist is reshuffled whenever SHUFFLE is chosen. The service's copy gets the
    // mode too, and is reshuffled only when there is no local playlist or sharesOrderWith reports
    // they do not share order. The mode is saved to preferences, and a toast appears only when
    // text is given: the button path passes text, the menu path passes null.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist == null) || (!currentPlaylist.sharesOrderWith(playlist))) {
          currentPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPref =
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(ShuffleKey, shuffleMode.name());
        editor.commit();
      }
    }

    if ((substitutionText != null) && (substitutionText.length() > 0)) {
      showToast(substitutionText);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String substitutionText) {
    // Pushed to the service and the local playlist independently, so either may be missing. The
    // indicator and the stored preference are updated in both cases.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPref =
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(RepeatKey, repeatMode.name());
        editor.commit();
      }
    }

    if ((substitutionText != null) && (substitutionText.length() > 0)) {
      showToast(substitutionText);
    }
  }

  private void showToast(String text) {
    // A single Toast is created once and reused; each call replaces its text and shows it again.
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

  private void updateSeekBar() {
    // The seek bar is looked up on every call because onStop nulls the field. It is enabled only
    // while the service plays this playlist, with max set to the duration and a position or
    // duration of -1 shown as 0:00. While playing, progressUpdater is scheduled one second out.
    // The listener seeks only on user drags and only while this playlist is playing.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.isPlayerReady()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            String title = audioService.getTitle();
            setTrackTitle(title);
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Update progress bar every second.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            if ((fromTouch) && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /*
   * Updates the seek position.
   */

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private ServiceConnection playbackConnection = new ServiceConnection() {
    // Unwraps the service from the binder and marks the binding live. If the service has no
    // playlist or an empty one, it receives the local playlist with auto-start off. If it holds
    // the same playlist, the local field and the adapter adopt the service's object so both sides
    // share one cursor. The indicators are then synced with the stored modes.
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;

      updateSeekBar();
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist newPlaylist = audioService.getPlaylist();
        boolean playlistChanged = !playlist.isSamePlaylist(newPlaylist);
        if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSamePlaylist(newPlaylist)) {
            playlist = newPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        }
        // The first connection after a fresh start (no saved state) may select track 0 once, when
        // the service is stopped, buffering, or paused on a different playlist;
        // initialLoad is cleared so later reconnects do not restart playback.
        if (initialLoad) {
          if ((audioService.isStopped()) || (audioService.isBuffering()) || ((audioService.isPaused()) && (playlistChanged))) {
            playTrack(0);
          }
          initialLoad = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // The cache service is switched to this screen's own cache file as soon as it connects.
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;
      cacheService.switchCache("Audio185937_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingLoad = null;
    }
  };

  /*
   * Toggles the visibility of the current time display.
   */

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = blinkOn ? false : true;
      }
    }
  });



  /**
   * Reconciles cache records with the playlist off the main thread and returns whether any record
   * changed. onPostExecute redraws the list only for a changed, non-cancelled run. It keeps an
   * activity reference and reads its fields from the background thread.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio185937 activity;

    CacheSyncTask(Audio185937 activity) {
      this.activity = activity;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean hasChanged = (Boolean) result;
      if ((!isCancelled()) && (hasChanged) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    protected final Object doInBackground(Object[] params) {
      // With a service, each cached url is checked. A downloaded flag is dropped when the file is
      // missing, and also whenever cleanup is disabled, because isFilePresent is then false.
      // QUEUED items are downloaded when prefetch is on. PLAYING or STREAMING records for anything
      // but the current track become STOPPED. The current track's record follows the service's
      // playing, streaming or paused state. Without a service only the downloaded flags are
      // checked. The loops stop early once the task is cancelled.
      boolean needUpdateCachedStatus = false;
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        boolean keepWhenPlayed = CachePolicy.isCleanupEnabled();
        boolean autoDownload = CachePolicy.isPrefetchEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService
              .getPlaylist());
          // A placeholder item, so isSameTrack has something to compare against when the service
          // plays another playlist.
          AudioItem currentItem = AudioItem.empty();
          if (isCurrentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          }
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrentTrack = item.isSameTrack(currentItem);
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded) {
                  boolean isFilePresent = (keepWhenPlayed)
                      && (activity.cacheService != null)
                      && (url != null)
                      && (url.length() > 0)
                      && (new File(activity.cacheService.getFilePath(url)).exists());
                  if (!isFilePresent) {
                    activity.cacheService.setDownloaded(url, false);
                    needUpdateCachedStatus = true;
                  }
                }
                CacheItem.CacheState cacheStatus = cacheItem.state;
                if ((autoDownload) && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.source.isLive())) {
                    activity.cacheService.download(item.url, false, false);
                  }
                } else if ((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING)) {
                  if ((!isCurrentPlaylist) || (!isCurrentTrack)) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    needUpdateCachedStatus = true;
                  }
                }
              }
              if (isCurrentPlaylist) {
                if (isCurrentTrack) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                      needUpdateCachedStatus = true;
                    } else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                      needUpdateCachedStatus = true;
                    }
                  } else if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                    needUpdateCachedStatus = true;
                  }
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded) {
                  boolean isFilePresent = (keepWhenPlayed)
                      && (activity.cacheService != null)
                      && (url != null)
                      && (url.length() > 0)
                      && (new File(activity.cacheService.getFilePath(url)).exists());
                  if (!isFilePresent) {
                    activity.cacheService.setDownloaded(url, false);
                    needUpdateCachedStatus = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(needUpdateCachedStatus);
    }
  }

  /**
   * Ignores every broadcast it receives.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /*
   * A BroadcastReceiver that receives notifications from the SetRingtoneService.
   */

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /*
   * A BroadcastReceiver that receives notifications from the playlist manager.
   */

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        boolean reassignToService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          reassignToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio185937_PlaylistManager.getLoadedPlaylist();
        if (currentPlaylist != null) {
          syncServicePlaylist(currentPlaylist);
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylistFile();
          if (reassignToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // After a reload, a paused service stops the blinking time display.
          if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
            }
          }
        }
      } else if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {

        boolean reassignToService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          reassignToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio185937_PlaylistManager.getLoadedPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (reassignToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshProgress();
      } else if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.alvilio.canto.som.de.passaros.Audio185937.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusText = intent.getStringExtra(
            "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
          String stateText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
          intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
          // The state arrives as an enum name. valueOf throws for a missing or unknown name.
          switch (AudioService.PlaybackState.valueOf(stateText)) {
            case Paused:
              updatePlayButtons(false);
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayButtons(true);
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayButtons(false);
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // On stop the title is blanked unless it already shows the no-track placeholder.
              if ((statusText != null)
                  && (!statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle("");
              }
              break;
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTitle());
              }
              updatePlayButtons(true);
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            default:
              break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra(
                "com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
        } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent
              .getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track placeholder. Non-empty text is blanked while the
          // service is stopped, unless the title already shows that placeholder.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            if (audioService != null) {
              if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                  && (statusText != null)
                  && (!statusText.equals(getString(R.string.no_track)))) {
                nowPlayingText = "";
              }
            }
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
          String errorMessage = intent
              .getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
}
