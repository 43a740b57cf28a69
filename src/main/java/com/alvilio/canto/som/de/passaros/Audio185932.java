/*
 * An Android screen that plays one fixed audio playlist through a bound AudioService and lets the
 * user act on single tracks. Its track list comes from Audio185932_PlaylistManager, which is
 * started with LOAD, EXPAND or SAVE intents and answers through broadcasts that
 * PlaylistManagerReceiver handles. When the list does not need expanding, onCreate builds it
 * directly from resource arrays instead. onStart binds the playback service and registers three
 * receivers, and onStop undoes all of that and saves the playlist. Once the binding connects, the
 * activity's playlist and the service's playlist are reconciled, and the seek bar, play/pause
 * buttons and shuffle/repeat indicators follow the service state. A context menu on each row
 * offers ringtone, notification or alarm sounds, sharing, track info, and cache download or delete
 * actions.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio185932 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  private static boolean initialized = true;
  /**
   * Static and shared by every instance; isParentReachable passes its question to this helper
   * under the "material" key.
   */
  private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
  
  /**
   * Stays -1 until onCreate resolves it from ColorUtils.getThemeColor. After that it is passed to
   * ColorUtils.getAppName whenever the share text has to fall back to the app name.
   */
  int iconTint;
  private int toolbarColor;
  /**
   * Holds the last text given to setTrackTitle, even when the title view did not exist yet. It is
   * saved under "StatusText" and put back in onCreate. The service receivers compare it with the
   * no_track string to decide whether a title should be blanked.
   */
  private String statusText;
  /**
   * Stays null until playbackConnection connects and is cleared again in onDestroy, so every
   * caller checks it for null first. onServiceDisconnected only lowers serviceBound and leaves
   * this reference set.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set by cacheConnection. CacheSyncTask, isCachedFilePresent and the cache context actions need
   * it. Where it is null, those actions fall back to sending intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  
  /**
   * A running cache reconciliation pass; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Created in onCreateDialog for dialog 2. onPrepareDialog fills it in, and onSaveInstanceState
   * reads its scroll position from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState, reset
   * to 0 for each new lookup, and reapplied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written together by showTrackInfo, kept across recreation through
   * the bundle, and turned into dialog sections by onPrepareDialog. A null or empty value hides
   * its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null only while a track-info lookup is pending. It is saved as a Parcelable so that a
   * recreated activity treats the dialog as showing and starts the lookup again when dialog 3 is
   * prepared.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live-stream info lookup that failed. isNewBadHtml compares against it, so a
   * second request for the same stream skips the network task and shows an empty result straight
   * away.
   */
  volatile String lastBadHtml;
  
  /**
   * True when the track types and files resources call for the PlaylistManager to expand the list.
   * Only then do onRestart and onStop reload, expand or save it.
   */
  private boolean playlistExpandable;
  /**
   * Cleared by whichever of refreshList or onServiceConnected first finds both a playlist and a
   * bound service. The automatic start-from-track-0 check therefore runs at most once per fresh
   * launch.
   */
  private boolean needsRefresh;
  private boolean retainingInstance;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * The refresh action item, or null before the menu exists or when needRefreshAction is false.
   * progressStarted remembers a request to show progress that arrived while no menu item was there
   * to show it on.
   */
  private MenuItem refreshMenuItem;
  private boolean progressStarted;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The activity's own copy of the track list. It can be replaced by the service's instance on
   * connect or by the manager's result on load or expand, so other code must not hold on to an old
   * reference.
   */
  private Playlist playlist;
  
  private CacheBinding cacheServiceHolder;
  
  /**
   * Cached views are looked up lazily and reset to null in onStop and playTrack. Setting titleView
   * to null makes the next updateSeekBar copy the title from the service again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * A value of -1 means nothing is pending. Both fields carry a context-menu choice (request code
   * 1, 2 or 3 plus the row index) across the write-settings screen and the runtime permission
   * dialog until setAsSound runs or the user declines.
   */
  private int pendingRequestCode;
  private int pendingItemId;
  private PlayerType streamType;
  private Toast toast;
  /**
   * applyToolbarColors keeps these two in step. The active colour tints the transport controls and
   * the on-state of the indicators. The inactive colour tints the shuffle and repeat indicators
   * when they are off.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceBindRequested blocks a second bindService call between the request and the connection.
   * onStop clears both flags after unbinding.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  /**
   * These flags gate which context-menu entries and which share action appear. All of them start
   * as true in the constructor.
   */
  private boolean showRingtoneOption;
  private boolean showNotificationOption;
  private boolean showAlarmOption;
  private boolean showShareOption;
  private boolean showShareAction;
  /**
   * Flips on each blink tick, so the current-time label alternates between visible and invisible
   * while playback is paused.
   */
  private boolean blinkOn;
  private final Handler handler;
  private int displayRotation;
  private ServiceConnection playbackConnection;
  private ServiceConnection cacheConnection;
  private BlinkTimer blinkTimer;
  /**
   * Polls the service position once a second while playing; see its definition in the constructor.
   */
  private Runnable seekUpdater;
  
  /**
   * The service connections, blink runnable and seek updater are all built here as inner objects,
   * so each of them can reach this activity's fields.
   */
  public Audio185932() {
    this.streamType = PlayerType.STREAM;
    this.pendingRequestCode = -1;
    this.pendingItemId = -1;
    this.toast = null;
    this.iconTint = -1;
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.serviceBound = false;
    this.serviceBindRequested = false;
    this.showRingtoneOption = true;
    this.showNotificationOption = true;
    this.showAlarmOption = true;
    this.showShareOption = true;
    this.showShareAction = true;
    this.blinkOn = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    // Runs every time the playback binding connects. It stores the service, refreshes the
    // controls, and then works out which playlist object the activity and the service should
    // share.
    this.playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder is expected to be a ServiceBinder whose service reference yields the
        // AudioService; any other binder would fail this cast.
        Audio185932.this.audioService = (AudioService)((ServiceBinder)service).service.get();
        Audio185932.this.serviceBound = true;
        Audio185932.this.updateSeekBar();
        // A service that is already paused when the screen reconnects starts the blinking time
        // label at once, without waiting for a state broadcast.
        if (Audio185932.this.audioService.getState() == AudioService.PlaybackState.Paused) {
          if (Audio185932.this.blinkTimer != null) {
            Audio185932.this.blinkTimer.start();
          }
        }
        if (Audio185932.this.playlist != null && Audio185932.this.audioService != null) {
          final Playlist servicePlaylist = Audio185932.this.audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // When the service already holds an equivalent non-empty list, the activity adopts the
            // service's instance and points the adapter at it. The rows then reflect the service's
            // current index and state, not a separate copy.
            if (Audio185932.this.playlist.isSamePlaylist(servicePlaylist)) {
              Audio185932.this.playlist = servicePlaylist;
              final AudioService audioService = Audio185932.this.audioService;
              // Most hand-overs in this class reset the service's startIndex to 0 and turn
              // auto-start off, so handing over a list does not by itself begin playback.
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio185932.this.recyclerView.getAdapter();
              if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(servicePlaylist);
              }
            }
          }
          else {
            // Reached when the service has no playlist or an empty one, so the activity's list is
            // handed over. A service holding a different non-empty list falls into neither branch
            // and keeps its own list.
            Audio185932.this.audioService.setPlaylist(Audio185932.this.playlist);
            final AudioService audioService = Audio185932.this.audioService;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
          }
          // needsRefresh is set only on a fresh launch (no saved state), so playback starts from
          // track 0 once the service is first reached, and not again after a rotation. As in
          // refreshList, this happens only when the service is idle or paused on another playlist.
          if (Audio185932.this.needsRefresh) {
            final boolean sameAsService = Audio185932.this.playlist.isSamePlaylist(Audio185932.this.audioService.getPlaylist());
            if (Audio185932.this.audioService.isStopped() || (Audio185932.this.audioService.isPaused() && !sameAsService)) {
              Audio185932.this.playTrack(0);
            }
            Audio185932.this.needsRefresh = false;
          }
        }
        // The indicators are redrawn from the saved preferences once the service is reachable,
        // because loadShuffleMode and loadRepeatMode may fall back on the service's values.
        Audio185932.this.updateShuffleIndicator(Audio185932.this.loadShuffleMode());
        Audio185932.this.updateRepeatIndicator(Audio185932.this.loadRepeatMode());
      }
      
      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        Audio185932.this.serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
        // Same binder cast as the playback connection. Once bound, the cache service switches to
        // this screen's own cache file name, so cache records stay per playlist.
        Audio185932.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).service.get();
        Audio185932.this.cacheBound = true;
        Audio185932.this.audioCacheService.switchCache("Audio185932_cache.dat");
      }
      
      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        Audio185932.this.cacheBound = false;
        Audio185932.this.cacheServiceHolder = null;
      }
    };
    // Each tick of the BlinkTimer alternates the current-time label. For example, with blinkOn
    // false the label goes INVISIBLE (it keeps its layout space) and blinkOn becomes true; the
    // next tick makes it VISIBLE again.
    this.blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (Audio185932.this.currentTimeView != null) {
          if (Audio185932.this.blinkOn) {
            Audio185932.this.currentTimeView.setVisibility(0);
          }
          else {
            Audio185932.this.currentTimeView.setVisibility(4);
          }
          Audio185932.this.blinkOn = !Audio185932.this.blinkOn;
        }
      }
    });
    // Each run copies the service position into the seek bar and the time label; a position of -1
    // is shown as "0:00". The runnable posts itself again after 1000 ms only while the service
    // reports playing, so polling stops by itself on pause or stop until updateSeekBar schedules
    // it again.
    this.seekUpdater = new Runnable() {
      @Override
      public final void run() {
        if (Audio185932.this.audioService != null) {
          if (Audio185932.this.seekBar != null) {
            final int position = Audio185932.this.audioService.getPosition();
            if (position != -1) {
              Audio185932.this.seekBar.setProgress(position);
              Audio185932.this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
              Audio185932.this.seekBar.setProgress(position);
              Audio185932.this.setCurrentTimeText("0:00");
            }
            if (Audio185932.this.audioService.isPlaying()) {
              Audio185932.this.seekBar.postDelayed(Audio185932.this.seekUpdater, 1000L);
            }
          }
        }
      }
    };
  }
  
  /**
   * Builds the "listening to" text for sharing. With title "Song", artist "Band", no album and
   * year "2010" the inner text is "Song (Band, 2010)". A stream also gets its URL appended after a
   * space. An item with no title falls back to its URL alone, and a null item gives an empty inner
   * text. Every result is formatted through the listening_to string resource.
   */
  private String formatTrackTitle(final AudioItem audioItem) {
    String text;
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
      text = audioItem.title;
      final String artist = audioItem.artist;
      final String album = audioItem.album;
      final String year = audioItem.year;
      final boolean hasArtist = artist != null && artist.length() > 0;
      final boolean hasAlbum = album != null && album.length() > 0;
      final boolean hasYear = year != null && year.length() > 0;
      if (hasArtist || hasAlbum || hasYear) {
        // The opening parenthesis is only added when at least one of artist, album or year is
        // non-empty. This block then appends the present parts in the order artist, album, year,
        // separated by ", ".
        final String prefix = text + " (";
        if (hasArtist) {
          text = prefix + artist;
          if (hasAlbum) {
            text = text + ", " + album;
          }
          if (hasYear) {
            text = text + ", " + year;
          }
        }
        else if (hasAlbum) {
          text = prefix + album;
          if (hasYear) {
            text = text + ", " + year;
          }
        }
        else if (hasYear) {
          text = prefix + year;
        }
        text += ")";
      }
      if (audioItem.isStream()) {
        if (text.length() > 0) {
          text += " ";
        }
        text += audioItem.url;
      }
    }
    else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
      text = audioItem.url;
    }
    else {
      text = "";
    }
    return this.getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * First stores the request in the pending fields. If WRITE_EXTERNAL_STORAGE is not granted
   * (checkSelfPermission returns a value other than PERMISSION_GRANTED, which is 0), it asks with
   * or without a rationale, and the answer comes back to onRequestPermissionsResult under the same
   * request code. If it is already granted, it maps request codes 1, 2 and 3 to sound types 1, 2
   * and 4 and calls setAsSound straight away.
   */
  private void requestStoragePermission(final int requestCode, final int itemId) {
    this.pendingRequestCode = requestCode;
    this.pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            // DialogInterface reports -1 for the positive (OK) button and -2 for the negative one.
            // Only OK goes on to the system permission request, and it reuses pendingRequestCode
            // as that request's code.
            switch (which) {
              default: {
                Audio185932.this.pendingRequestCode = -1;
                Audio185932.this.pendingItemId = -1;
                break;
              }
              case -1: {
                ActivityCompat.requestPermissions(Audio185932.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio185932.this.pendingRequestCode);
                break;
              }
              case -2: {
                Audio185932.this.pendingRequestCode = -1;
                Audio185932.this.pendingItemId = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Audio185932.this.pendingRequestCode = -1;
            Audio185932.this.pendingItemId = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else {
      // A code outside 1 to 3 does nothing here, but the pending fields are still cleared below.
      switch (requestCode) {
        case 1: {
          this.setAsSound(itemId, 1);
          break;
        }
        case 2: {
          this.setAsSound(itemId, 2);
          break;
        }
        case 3: {
          this.setAsSound(itemId, 4);
          break;
        }
      }
      this.pendingRequestCode = -1;
      this.pendingItemId = -1;
    }
  }
  
  /**
   * Asks the manager service to load the saved JSON playlist when it is no older than
   * maxAgeMillis. PlaylistManagerReceiver handles the PLAYLIST_LOADED answer; on
   * PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    final Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.action.LOAD", (Uri)null, (Context)this, (Class)Audio185932_PlaylistManager.class);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185932_playlist.json");
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }
  
  /**
   * May be called from a task callback, so it clears the task fields at once and moves all dialog
   * work onto the handler. The handler was created in the constructor, so that work runs on the
   * thread that built the activity. The progress dialog 3 is removed and the info dialog 2 is
   * shown; onPrepareDialog then renders the fields set here.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
    this.trackInfoTask = null;
    this.gettingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio185932.this.removeDialog(3);
          // TrackResult.empty() is compared by reference, so the shared empty result is handled
          // the same way as a null result: title only and no stream status.
          if (trackResult != null && trackResult != TrackResult.empty()) {
            final String property = System.getProperty("line.separator");
            if (trackResult.summary().length() > 0) {
              // With a non-empty summary the title section becomes the track title, a blank line,
              // and then the summary.
              Audio185932.this.trackInfoTitle = audioItem.title + property + property + trackResult.summary();
            }
            else {
              Audio185932.this.trackInfoTitle = audioItem.title;
            }
            // A serverStatus other than 0 is shown as online. The listener and bitrate lines are
            // each built from their own format resources.
            // Only a live stream's result holds a server status; tag results do not.
            Audio185932.this.trackInfoShoutcast = !audioItem.source.isLive() ? "" : ((trackResult.online != 0) ? Audio185932.this.getString(R.string.metadata_status_online) : Audio185932.this.getString(R.string.metadata_status_offline)) + property + Audio185932.this.getString(R.string.metadata_current_listeners, new Object[] { trackResult.currentListeners, trackResult.uniqueListeners }) + property + Audio185932.this.getString(R.string.metadata_peak_listeners, new Object[] { trackResult.peakListeners }) + property + Audio185932.this.getString(R.string.metadata_max_listeners, new Object[] { trackResult.maxListeners }) + property + Audio185932.this.getString(R.string.metadata_bitrate, new Object[] { trackResult.bitrate });
          }
          else {
            Audio185932.this.trackInfoTitle = audioItem.title;
            Audio185932.this.trackInfoShoutcast = "";
          }
          // Asset and local tracks show their embedded tags; an empty tag hides its section.
          Audio185932.this.trackInfoArtist = trackResult != null ? trackResult.artist : "";
          Audio185932.this.trackInfoAlbum = trackResult != null ? trackResult.album : "";
          Audio185932.this.trackInfoYear = trackResult != null ? trackResult.year : "";
          Audio185932.this.trackInfoDescription = audioItem.description;
          // Each new lookup starts the dialog scrolled to the top; only a restore after recreation
          // brings back an older offset.
          Audio185932.this.trackInfoScrollY = 0;
          Audio185932.this.showingTrackInfo = true;
          Audio185932.this.showDialog(2);
          Audio185932.this.isNewBadHtml(audioItem.url);
        }
      });
    }
  }
  
  /**
   * The SHUFFLE case only changes the tint and keeps whatever drawable is already set. Any other
   * mode resets the shuffle drawable and the inactive tint.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
    final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (shuffleMode) {
        default: {
          imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SEQUENTIAL: {
          imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
  
  /**
   * Sets the mode on both the activity's list and the service's list. A list switched to SHUFFLE
   * is shuffled, but the service's list is shuffled only when sharesOrderWith says it does not
   * already follow the activity's order. The mode name is stored under "PLAYLIST_MODE", which
   * loadShuffleMode reads back. commit writes synchronously, and a toast appears only for a
   * non-empty message.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // A null activity playlist also counts as "not sharing", so in that case the service list is
      // always reshuffled.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesOrderWith(this.playlist))) {
        servicePlaylist.shuffle();
      }
    }
    this.updateShuffleIndicator(shuffleMode);
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", 0);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }
  
  /**
   * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS take the active
   * colour; OFF and any other value restore the plain repeat drawable in the inactive colour.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        default: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case OFF: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getColorAttr((Context)this, R.attr.colorPrimary));
          imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
  
  /**
   * The service is told first, then the local list. The mode name is stored under "REPEAT_MODE"
   * for loadRepeatMode, and a toast appears only when the message is non-empty; the menu path
   * passes null.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    this.updateRepeatIndicator(repeatMode);
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", 0);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument.
   * Dismissing with back or an outside tap reaches onCancelListener instead.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder((Context)this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }
  
  /**
   * The pause button shows only when the caller reports playing and the service is on this
   * activity's playlist; otherwise the play button shows. The two buttons are always set to
   * opposite visibilities (GONE is 8, VISIBLE is 0).
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean showPause = playing && this.isServicePlayingPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(8);
      }
      else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(0);
      }
      else {
        this.pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * Returns false without a bound cache service or for a null or empty URI. Otherwise it checks
   * that a file exists at the path the cache service maps the URI to.
   */
  private boolean isCachedFilePresent(final String uri) {
    return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
  }
  
  /**
   * A null lastBadHtml makes every non-null URL count as new. A null URL never does.
   */
  private boolean isNewBadHtml(final String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }
  
  /**
   * OK opens the system write-settings screen for this package under request code 50.
   * onActivityResult picks up from there and continues to the storage-permission step using the
   * pending fields stored here.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
    this.pendingRequestCode = requestCode;
    this.pendingItemId = itemId;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (which) {
          default: {
            Audio185932.this.pendingRequestCode = -1;
            Audio185932.this.pendingItemId = -1;
            break;
          }
          case -1: {
            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
            Audio185932.this.startActivityForResult(intent, 50);
            break;
          }
          case -2: {
            Audio185932.this.pendingRequestCode = -1;
            Audio185932.this.pendingItemId = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialogInterface) {
        Audio185932.this.pendingRequestCode = -1;
        Audio185932.this.pendingItemId = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = this.audioService.getPlaylist();
      // Index matching only happens when the service already holds a list; with no service list,
      // the new list is handed over unchanged.
      if (servicePlaylist != null) {
        Playlist.validateState();
        if (!servicePlaylist.matches(this.playlist)) {
          // While the service holds a different playlist, the method returns before setPlaylist,
          // so the other playlist keeps playing and only the activity gets the new list.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only if it is valid and still points at the item
          // the service is playing. Otherwise the playing item is looked up in the new list, first
          // as an item and then by URL. For example, if the playing track sits at position 5 of
          // the reloaded list, indexOf returns 5 and the new list selects 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            final AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1, or one past the end, leaves the new list's own current index as it
          // was.
          if (newPlaylist.isInRange(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * One Toast is reused, so a new message replaces the one showing instead of queueing behind it.
   * Empty text shows nothing.
   */
  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText((Context)this, (CharSequence)"", 0);
      }
      if (this.toast != null) {
        this.toast.setText((CharSequence)text);
        this.toast.show();
      }
    }
  }
  
  /**
   * A colour of -1 means the active colour comes from the toolbar theme; a theme id of 0 keeps the
   * previous active colour. The inactive colour is derived from the same theme, using the active
   * colour as its base, and equals the active colour when no toolbar theme is set. Controls and
   * time labels get the active colour, while the shuffle and repeat indicators get the inactive
   * one until their update methods retint them.
   */
  private void applyToolbarColors(final int color) {
    if (color == -1) {
      final int themeId = ThemeUtils.getThemeResId((Context)this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme((Context)this, themeId));
      }
    }
    else {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    final int toolbarThemeId = ThemeUtils.getThemeResId((Context)this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      this.inactiveColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme((Context)this, toolbarThemeId), this.activeColor);
    }
    final ImageView playView = (ImageView)this.findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(this.activeColor);
    }
    final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.activeColor);
    }
    final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextView = (ImageView)this.findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Checks run in this order: external storage is mounted, a playlist exists, the index is in
   * range, the item is not a live stream, and a ringtone (type 1) is only set on a device with
   * telephony. Only after all of these does it start SetRingtoneService with the item, the
   * playlist folder and the type. Each failed check shows its own long toast instead.
   */
  private void setAsSound(final int index, final int soundType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isInRange(index)) {
          item = this.playlist.getItem(index);
        }
        else {
          item = null;
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.soundTypeName(soundType) }), 1).show();
          }
          else if (!this.hasTelephony() && soundType == 1) {
            Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else {
            final Intent intent = new Intent((Context)this, (Class)SetRingtoneService.class);
            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
          }
        }
        else {
          Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else {
        Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
      }
    }
    else {
      Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.soundTypeName(soundType) }), 1).show();
    }
  }
  
  private void setTotalTimeText(final String text) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText((CharSequence)text);
    }
  }
  
  /**
   * Selects index in the activity's list, but reads the item from the adapter, so index is an
   * adapter position. Without a bound service it only changes the selection. Otherwise it hands
   * the list to the service and starts the play action with TRACK_INDEX. If not bound yet, it also
   * binds with that same intent (flag 1 is BIND_AUTO_CREATE), and onServiceConnected later
   * refreshes the seek bar.
   */
  private void playTrack(final int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (playlistAdapter != null) {
      audioItem = (AudioItem)playlistAdapter.getItem(index);
    }
    if (audioItem != null && this.audioService != null) {
      final AudioService audioService = this.audioService;
      audioService.setPlaylist(this.playlist);
      audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
      intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Dropping the cached title view makes the next updateSeekBar copy the new track's title
      // from the service.
      this.titleView = null;
      if (!this.serviceBound) {
        this.serviceBindRequested = true;
        this.bindService(intent, this.playbackConnection, 1);
      }
      else {
        this.updateSeekBar();
      }
    }
  }
  
  private void setCurrentTimeText(final String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText((CharSequence)text);
    }
  }
  
  /**
   * Maps the sound types used by setAsSound (1 ringtone, 2 notification, 4 alarm) to display
   * names; any other value throws IllegalArgumentException.
   */
  private String soundTypeName(final int soundType) {
    String name = null;
    switch (soundType) {
      default: {
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      case 1: {
        name = this.getString(R.string.ringtone);
        break;
      }
      case 2: {
        name = this.getString(R.string.notification_sound);
        break;
      }
      case 4: {
        name = this.getString(R.string.alarm_sound);
        break;
      }
    }
    return name;
  }
  
  /**
   * Builds an empty playlist skeleton with this screen's key, the saved modes and the class name,
   * and publishes it through the manager's static setLoadedPlaylist before starting EXPAND. The
   * manager fills it from the four resource arrays and saves it as JSON afterwards. The progress
   * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.action.EXPAND", (Uri)null, (Context)this.getApplicationContext(), (Class)Audio185932_PlaylistManager.class);
    final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
    playlistExpander.key = "Audio185932/playlist_660936_341420_185932";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = this.loadShuffleMode();
    playlistExpander.repeatMode = this.loadRepeatMode();
    playlistExpander.className = this.getClass().getName();
    Audio185932_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185932_track_files);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185932_track_titles);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185932_track_descriptions);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185932_track_types);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185932_playlist.json");
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.showProgressIndicator();
  }
  
  private void setTrackTitle(final String text) {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = (TextView)this.findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText((CharSequence)text);
    }
  }
  
  /**
   * The adapter is created only once and later just gets the new playlist. The list scrolls back
   * to the "listIndex" that savePlaybackState stored in this activity's private preferences, with
   * 0 as the default.
   */
  private void refreshList() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter((Context)this, (PlaylistAdapter.TrackClickListener)this, (PlaylistAdapter.TrackContextMenuListener)this, this.playlist, R.layout.audio_list_row_audio185932));
      }
      else {
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(this.playlist);
        }
      }
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
        final int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      // On a fresh launch, playback starts from track 0 once a playlist and a service are both
      // available. This happens only if the service is stopped, or paused on some other playlist.
      if (this.needsRefresh && this.playlist != null && this.audioService != null) {
        final boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
          this.playTrack(0);
        }
        this.needsRefresh = false;
      }
    }
  }
  
  /**
   * Reads "REPEAT_MODE" with OFF as the default; RepeatMode.valueOf throws for a stored name that
   * is not a constant. The playlist, service and OFF fallbacks are used only when no
   * SharedPreferences object comes back.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", 0);
    Playlist.RepeatMode savedMode;
    if (sharedPreferences != null) {
      savedMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    else {
      savedMode = null;
    }
    Playlist.RepeatMode repeatMode = savedMode;
    if (savedMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      }
      else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Same pattern as loadRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default, and the
   * playlist, service and SEQUENTIAL fallbacks.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", 0);
    Playlist.ShuffleMode savedMode;
    if (sharedPreferences != null) {
      savedMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else {
      savedMode = null;
    }
    Playlist.ShuffleMode shuffleMode = savedMode;
    if (savedMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row, or 0 when the layout manager reports -1 (no row fully
   * visible). It also stores the list's player state name and current index. Nothing is written
   * before onCreate has made the layout manager.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      final int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      int position;
      if (firstVisible != -1) {
        position = firstVisible;
      }
      else {
        position = 0;
      }
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit != null) {
          edit.putInt("listIndex", position);
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }
  
  /**
   * True whenever the service holds a list that counts as the same as ours, whether or not it is
   * playing. Seeking, the transport buttons and every service broadcast handler depend on this
   * check.
   */
  private boolean isServicePlayingPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }
  
  /**
   * Before API 23 there is no separate write-settings grant, so the answer is always true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context)this);
  }
  
  /**
   * Phone type 0 is PHONE_TYPE_NONE, meaning the device has no phone radio. A missing
   * TelephonyManager is treated as having telephony.
   */
  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }
  
  /**
   * When the refresh menu item does not exist yet, only progressStarted is set.
   * onCreateOptionsMenu replays the request once the item exists, and onSaveInstanceState carries
   * it across recreation.
   */
  private void showProgressIndicator() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      this.progressStarted = false;
    }
    else {
      this.progressStarted = true;
    }
  }
  
  private void hideProgressIndicator() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
    }
    this.progressStarted = false;
  }
  
  /**
   * The seek bar is looked up again on each call because onStop clears it. It is enabled only
   * while the service is on this playlist, and it is filled in only once the player is ready;
   * until then it sits at 0. When playing, the seek updater is scheduled after 1000 ms. User drags
   * seek the service, and the play/pause buttons are brought in line at the end.
   */
  private void updateSeekBar() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && this.isServicePlayingPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPlayerReady()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.titleView == null) {
            this.setTrackTitle(this.audioService.getTitle());
          }
          final int position = this.audioService.getPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }
          final int duration = this.audioService.getDuration();
          if (duration != -1) {
            this.setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            this.setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.seekUpdater, 1000L);
          }
        }
        else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Only user-made changes are passed on. Programmatic setProgress calls from the
            // updater and the receivers also fire this listener, and without the fromUser check
            // they would seek the service again.
            if (fromUser && Audio185932.this.audioService != null) {
              if (Audio185932.this.isServicePlayingPlaylist()) {
                Audio185932.this.audioService.seekTo(progress);
              }
              Audio185932.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(final SeekBar seekBar) {
          }
          
          @Override
          public final void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else {
        this.seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * The playlist must be published through the static setLoadedPlaylist before the SAVE intent
   * starts, because the manager takes the list from there and not from the intent.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.action.SAVE", (Uri)null, (Context)this, (Class)Audio185932_PlaylistManager.class);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185932_playlist.json");
    Audio185932_PlaylistManager.setLoadedPlaylist(this.playlist);
    this.startService(intent);
  }
  
  @Override
  public final void onTrackSelected(final int index) {
    // Negative positions, such as the -1 a RecyclerView reports for a row with no position, are
    // ignored.
    if (index >= 0) {
      this.playTrack(index);
    }
  }
  
  /**
   * The group id picks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the row index, which onContextItemSelected reads back. The ringtone entry is
   * left out on devices without telephony.
   */
  @Override
  public final void onCreateRowContextMenu(final ContextMenu contextMenu, final int index) {
    if (this.playlist != null && this.playlist.isInRange(index)) {
      final AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        contextMenu.setHeaderTitle((CharSequence)item.title);
        contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.showRingtoneOption && this.hasTelephony()) {
        contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationOption) {
        contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmOption) {
        contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareOption) {
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    // Asks the shared themeChecker whether the parent screen can be reached, using the "material"
    // key.
    return Audio185932.themeChecker.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    // Request 50 comes from requestWriteSettingsPermission. If writing settings is now allowed and
    // a choice is pending, the flow continues into the storage-permission step. Otherwise the
    // pending choice is dropped. super is always called.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
          this.requestStoragePermission(this.pendingRequestCode, this.pendingItemId);
        }
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      // Play hands the activity's list to the service and plays its current index, or 0 without a
      // list. It does nothing before the service is bound.
      if (id == R.id.play) {
        if (this.audioService != null) {
          final AudioService audioService = this.audioService;
          audioService.setPlaylist(this.playlist);
          audioService.startIndex = 0;
          final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
          int currentIndex;
          if (this.playlist != null) {
            currentIndex = this.playlist.getCurrentIndex();
          }
          else {
            currentIndex = 0;
          }
          intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", currentIndex);
          intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
          this.startService(intent);
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // Prev and Next go to the service only while it is on this playlist. Otherwise they just
        // move the local selection and redraw the rows, without starting playback.
        if (this.isServicePlayingPlaylist()) {
          this.startService(new Intent(this.audioService.getRewindAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (id == R.id.next) {
        if (this.isServicePlayingPlaylist()) {
          this.startService(new Intent(this.audioService.getSkipAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes, starting from the saved preference rather than
        // from the list's own field.
        if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        }
        else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        switch (this.loadRepeatMode()) {
          case OFF: {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    final int itemId = menuItem.getItemId();
    boolean handled = false;
    // The item id is the row index set by onCreateRowContextMenu; an id of -1 goes straight to
    // super. Any group matched below counts as handled, even when its checks end up doing nothing.
    if (itemId != -1) {
      handled = true;
      switch (menuItem.getGroupId()) {
        default: {
          return super.onContextItemSelected(menuItem);
        }
        // For sound groups 1 to 3, the write-settings grant is checked first. The storage
        // permission is requested only once it exists, and otherwise the settings screen opens and
        // onActivityResult resumes the flow.
        case 1: {
          if (this.showRingtoneOption) {
            if (this.canWriteSettings()) {
              this.requestStoragePermission(1, itemId);
            }
            else {
              this.requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        }
        case 2: {
          if (this.showNotificationOption) {
            if (this.canWriteSettings()) {
              this.requestStoragePermission(2, itemId);
            }
            else {
              this.requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        }
        case 3: {
          if (this.showAlarmOption) {
            if (this.canWriteSettings()) {
              this.requestStoragePermission(3, itemId);
            }
            else {
              this.requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        }
        case 4: {
          if (this.showShareOption) {
            // The share text is built the same way as in formatTrackTitle, with the app name as
            // the fallback when that text is empty. Without a playlist or an item, a toast shows
            // and no chooser opens.
            Intent intent = null;
            if (this.playlist != null) {
              final AudioItem item = this.playlist.getItem(itemId);
              if (item != null) {
                String shareText;
                if ((shareText = this.formatTrackTitle(item)).length() == 0) {
                  shareText = this.getString(R.string.listening_to, new Object[] { ColorUtils.getAppName(this, this.iconTint) });
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else {
                Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, 1).show();
              }
            }
            else {
              Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
            }
            if (intent != null) {
              this.startActivity(intent);
            }
            break;
          }
          break;
        }
        case 6: {
          if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              item.source.isLive();
              // The track-info lookup itself starts in onPrepareDialog for dialog 3, which reads
              // the item stored here.
              this.gettingTrackInfoItem = item;
              this.showDialog(3);
            }
            break;
          }
          break;
        }
        case 18: {
          if (this.audioService != null && this.playlist != null) {
            boolean changed;
            // Resets the saved playback position. When the row belongs to the list the service
            // holds and is selectable, the service is also sought to 0. Without a bound cache
            // service, that is the only change made.
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
              changed = true;
            }
            else {
              changed = false;
            }
            if (changed) {
              final AudioService audioService = this.audioService;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
              }
            }
            else {
              if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                changed = true;
              }
              else {
                changed = false;
              }
            }
            if (changed) {
              final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            break;
          }
          break;
        }
        case 16: {
          if (this.audioService != null && this.playlist != null) {
            boolean isCurrent = false;
            // Pause (16) and stop (17) only act when the row is selectable in the list the service
            // holds; in every other case they are silently ignored.
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
              isCurrent = true;
            }
            if (isCurrent) {
              final AudioService audioService = this.audioService;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
              break;
            }
            break;
          }
          break;
        }
        case 17: {
          if (this.audioService != null && this.playlist != null) {
            boolean isCurrent = false;
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
              isCurrent = true;
            }
            if (isCurrent) {
              final AudioService audioService = this.audioService;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
              break;
            }
            break;
          }
          break;
        }
        case 14: {
          this.playTrack(itemId);
          break;
        }
        case 15: {
          this.playTrack(itemId);
          break;
        }
        case 19: {
          if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              // With the cache service bound the file is deleted by a direct call. Otherwise a
              // DELETE intent carries the URL to AudioCacheService.
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteCachedFile(item.url);
              }
              else {
                final Intent deleteIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                deleteIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                this.startService(deleteIntent);
              }
              break;
            }
            break;
          }
          break;
        }
        case 11: {
          if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            // Group 11 downloads and then autoplays, and group 12 downloads without autoplay. Both
            // skip items that are not downloadable and live streams, and both fall back to a
            // DOWNLOAD intent when the cache service is not bound.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.download(item.url, false, true);
              }
              else {
                final Intent downloadIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                this.startService(downloadIntent);
              }
            }
            break;
          }
          break;
        }
        case 12: {
          if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.download(item.url, false, false);
              }
              else {
                final Intent downloadIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
              }
            }
            break;
          }
          break;
        }
        case 13: {
          if (this.playlist != null && this.audioCacheService != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              // Cancelling a download needs the bound cache service; there is no intent fallback
              // for it.
              this.audioCacheService.cancelDownload(item.url);
            }
            break;
          }
          break;
        }
      }
    }
    return handled || super.onContextItemSelected(menuItem);
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Audio185932_activity_title);
    // The music controls are inflated from a ViewStub before any control lookup below, because the
    // play, pause, prev, next and indicator views only exist after inflation.
    final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener((View.OnClickListener)this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener((View.OnClickListener)this);
    }
    final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener((View.OnClickListener)this);
    }
    final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener((View.OnClickListener)this);
    }
    final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener((View.OnClickListener)this);
    }
    final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener((View.OnClickListener)this);
    }
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that adapter changes do not change its size, so it
    // can skip a relayout of itself on dataset changes.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager((Context)this);
    this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
    if (this.iconTint == -1) {
      this.iconTint = ColorUtils.getThemeColor(this);
    }
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      // The local flag is also raised when a lookup was pending at save time, even if the dialog
      // itself was not showing.
      showingTrackInfo = (this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfoItem != null) {
        showingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
    }
    this.needsRefresh = (savedInstanceState == null);
    // When the manager is not busy, an expandable list is loaded from its JSON. The allowed age is
    // 0 when track info is being restored, and 86400000 ms (24 hours) otherwise. A non-expandable
    // list is built synchronously from the resource arrays and shown at once.
    if (!Audio185932_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio185932_track_types, R.array.Audio185932_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAgeMillis;
        if (this.showingTrackInfo || showingTrackInfo) {
          maxAgeMillis = 0L;
        }
        else {
          maxAgeMillis = 86400000L;
        }
        this.loadPlaylist(maxAgeMillis);
      }
      else {
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
        playlistExpander.key = "Audio185932/playlist_660936_341420_185932";
        final Playlist.PlaylistExpander builder = playlistExpander.fromResources((Context)this, R.array.Audio185932_track_files, R.array.Audio185932_track_titles, R.array.Audio185932_track_descriptions, R.array.Audio185932_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.className = this.getClass().getName();
        this.playlist = builder.build();
        this.refreshList();
      }
    }
    else {
      // While the manager is still loading or expanding, nothing new is started. A fresh launch
      // only works out the refresh-action flags, and an expansion in progress shows the spinner.
      if (savedInstanceState == null) {
        final boolean expandable = Playlist.isExpandable(this, R.array.Audio185932_track_types, R.array.Audio185932_track_files);
        this.playlistExpandable = expandable;
        this.needRefreshAction = expandable;
      }
      if (Audio185932_PlaylistManager.isExpanding(this)) {
        this.showProgressIndicator();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
    // screen.
    this.setVolumeControlStream(3);
    com.alvilio.canto.som.de.passaros.AdHelper.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // Passing -1 makes applyToolbarColors take its colours from the toolbar theme until
    // onToolbarSwatchReady supplies a real colour.
    this.applyToolbarColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
      case 2: {
        // The info view is inflated once per dialog creation. Its fields are filled on every show
        // by onPrepareDialog, and both OK and cancel clear showingTrackInfo so the dialog is not
        // restored later.
        this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder((Context)this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            Audio185932.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Audio185932.this.showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case 3: {
        // The indeterminate progress dialog shown while track info is fetched. Cancelling it stops
        // the task and removes the dialog, so the next showDialog(3) builds a fresh one and runs
        // onPrepareDialog again.
        final ProgressDialog progressDialog = new ProgressDialog((Context)this);
        dialog = progressDialog;
        progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            if (Audio185932.this.trackInfoTask != null) {
              Audio185932.this.trackInfoTask.cancel(true);
              Audio185932.this.trackInfoTask = null;
              Audio185932.this.gettingTrackInfoItem = null;
              Audio185932.this.removeDialog(3);
            }
          }
        });
        break;
      }
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is set to show as an action every time (2 is SHOW_AS_ACTION_ALWAYS) and gets
    // its icon. With showShareAction false it is removed from the menu.
    if (this.showShareAction) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable playlists, and a progress request that arrived
    // before the menu existed is replayed here.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressStarted) {
        this.showProgressIndicator();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  protected void onDestroy() {
    // Cancelling with interruption and dropping the service reference keeps a late task callback
    // from touching this destroyed activity's lookup state.
    super.onDestroy();
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackInfoItem = null;
    this.audioService = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    boolean handled = true;
    switch (menuItem.getItemId()) {
      default: {
        handled = false;
        break;
      }
      case R.id.share: {
        String nowPlayingText = "";
        // When the player is ready, the text comes from the service: its title, unless that is the
        // no_track string, plus the URL for streams. Otherwise it comes from the activity list's
        // current item through formatTrackTitle. If both are empty, the app name is used.
        if (this.audioService != null && this.audioService.isPlayerReady()) {
          final String text = this.audioService.getTitle();
          if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
            nowPlayingText = this.getString(R.string.listening_to, new Object[] { text });
          }
          final AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.url;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          final AudioItem currentItem = this.playlist.currentItem();
          nowPlayingText = this.formatTrackTitle(currentItem);
        }
        String shareText;
        if ((shareText = nowPlayingText).length() == 0) {
          shareText = this.getString(R.string.listening_to, new Object[] { ColorUtils.getAppName(this, this.iconTint) });
        }
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(intent);
        break;
      }
      case R.id.refresh: {
        // The scroll position and player state are saved before re-expanding, so refreshList can
        // scroll back once the new list arrives.
        this.savePlaybackState();
        this.expandPlaylist();
        break;
      }
      case R.id.shuffle_mode_off: {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The shuffle menu entries change the mode without a toast and then report unhandled, so
        // super.onOptionsItemSelected also sees the item.
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        // The repeat entries need an activity playlist. Without one they fall through to super and
        // the mode stays as it was.
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_all: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          break;
        }
        handled = false;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText((Context)this, R.string.no_current_track, 1).show();
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
          break;
        }
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(menuItem);
    }
    return handled;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause, so the scroll row and selection survive even when the process ends
    // without onSaveInstanceState.
    this.savePlaybackState();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // onPrepareDialog runs before every show of a managed dialog. For dialog 2, each of the
    // artist, album, year, stream-status and description sections shows its heading, rule and text
    // only when its string is non-empty, and is set GONE otherwise.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleText.setText((CharSequence)this.trackInfoTitle);
          }
          else {
            titleText.setText((CharSequence)this.getString(R.string.track_has_no_title));
          }
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText((CharSequence)this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText((CharSequence)this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText((CharSequence)this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText((CharSequence)this.trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll offset is applied through post because the ScrollView has not laid out
              // the new text yet; an immediate scrollTo would be clamped to the old content
              // height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio185932.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3) {
      // Chooses how to fetch info for the pending item. A live stream uses RemoteInfoTask, unless
      // its URL already failed, in which case the empty result is shown at once. A bundled asset
      // uses AssetInfoTask. Anything else uses LocalInfoTask. With no pending item, the progress
      // dialog is removed in a later message.
      final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
      if (gettingTrackInfoItem != null) {
        if (gettingTrackInfoItem.source.isLive()) {
          if (this.isNewBadHtml(gettingTrackInfoItem.url)) {
            this.gettingTrackInfoItem = gettingTrackInfoItem;
            final TrackInfoCallback listener = new TrackInfoCallback() {
              @Override
              public final void onComplete(final TrackResult trackResult) {
                Audio185932.this.showTrackInfo(gettingTrackInfoItem, trackResult);
              }
              
              @Override
              public final void onTrackInfoException(final String badUrl) {
                // A failed remote lookup always removes the progress dialog. Only the first
                // failure for a given URL records it in lastBadHtml and shows the title-only info;
                // a repeat failure for the same URL shows nothing.
                Audio185932.this.trackInfoTask = null;
                Audio185932.this.gettingTrackInfoItem = null;
                if (Audio185932.this.handler != null) {
                  Audio185932.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Audio185932.this.removeDialog(3);
                      if (Audio185932.this.isNewBadHtml(badUrl)) {
                        Audio185932.this.lastBadHtml = badUrl;
                        Audio185932.this.showTrackInfo(gettingTrackInfoItem, null);
                      }
                    }
                  });
                }
              }
            };
            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
            this.trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[] { gettingTrackInfoItem.url });
          }
          else {
            this.showTrackInfo(gettingTrackInfoItem, TrackResult.empty());
          }
        }
        else {
          this.gettingTrackInfoItem = gettingTrackInfoItem;
          final TrackInfoCallback listener = new TrackInfoCallback() {
            @Override
            public final void onComplete(final TrackResult trackResult) {
              Audio185932.this.showTrackInfo(gettingTrackInfoItem, trackResult);
            }
            
            @Override
            public final void onTrackInfoException(final String badUrl) {
              Audio185932.this.showTrackInfo(gettingTrackInfoItem, null);
            }
          };
          if (gettingTrackInfoItem.isLocalAsset()) {
            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            this.trackInfoTask = assetInfoTask;
            try {
              final String uri = gettingTrackInfoItem.url;
              final String folder = (this.playlist != null) ? this.playlist.folder : null;
              // The asset path is prefixed with the playlist folder when that folder is non-empty.
              // For example, folder "sounds" and URL "bird.mp3" open "sounds/bird.mp3".
              final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
            }
            catch (IOException e) {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.gettingTrackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio185932.this.showTrackInfo(gettingTrackInfoItem, null);
                  }
                });
              }
            }
          }
          else {
            final LocalInfoTask urlInfoTask = new LocalInfoTask(listener);
            this.trackInfoTask = urlInfoTask;
            urlInfoTask.execute(new String[] { gettingTrackInfoItem.url });
          }
        }
      }
      else if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio185932.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        // The submenu checks mirror the saved preferences on each menu opening, so they agree with
        // the indicator buttons even after a toggle.
        final MenuItem checkedItem = subMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int checkedId;
        switch (this.loadRepeatMode()) {
          default: {
            checkedId = R.id.repeat_mode_off;
            break;
          }
          case OFF: {
            checkedId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            checkedId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            checkedId = R.id.repeat_mode_all;
            break;
          }
        }
        final MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Codes 1, 2 and 3 map to sound types 1, 2 and 4. Only the first result is checked, and 0 is
    // PERMISSION_GRANTED. The pending choice is cleared on every path, including codes passed on
    // to super.
    switch (requestCode) {
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsSound(this.pendingItemId, 1);
          break;
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsSound(this.pendingItemId, 2);
          break;
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsSound(this.pendingItemId, 4);
          break;
        }
        break;
      }
    }
    this.pendingRequestCode = -1;
    this.pendingItemId = -1;
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return. A status of EXPANDED triggers a new
    // expansion, and SAVED reloads the JSON with a 24-hour maximum age.
    if (this.playlistExpandable) {
      com.alvilio.canto.som.de.passaros.AdHelper.refresh();
      final PlaylistStatus playlistStatus = Audio185932_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(final Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated with retained state; onPause clears the flag
    // again.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The keys match the ones onCreate reads, including the "LastBad7Html" spelling. The scroll
   * offset is read from the live view only while the info dialog shows; otherwise the stored field
   * is saved.
   */
  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.gettingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Reads the player-type preference on each start.
    this.streamType = PodcastPreferences.getPlayerType(this);
    // Binds at most once until onStop. The START intent with flag 1 (BIND_AUTO_CREATE) creates the
    // service if needed, and onServiceConnected finishes the setup.
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      final Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", (Uri)null, (Context)this, (Class)AudioService.class);
      intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.playbackConnection, 1);
    }
    // Each receiver is registered only while its field is null, and onStop unregisters it and sets
    // the field back to null. This keeps registrations and unregistrations paired one to one.
    if (this.audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistReceiver == null) {
      final IntentFilter playlistFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.registerReceiver((BroadcastReceiver)this.playlistReceiver, playlistFilter);
      }
    }
    // Usually runs before the binding connects, which leaves the seek bar disabled;
    // onServiceConnected calls updateSeekBar again once the service is set.
    this.updateSeekBar();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved on stop, unless the manager is already saving or expanding and
    // would otherwise be asked twice.
    if (this.playlistExpandable && !Audio185932_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding clears both binding flags, so the next onStart binds again.
    if (this.serviceBound) {
      this.unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null) {
      this.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The cached views are cleared so that they are looked up again after the activity comes back.
    this.titleView = null;
    this.seekBar = null;
    this.hideProgressIndicator();
  }
  
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    // A swatch colour of -1 leaves the controls' background as it was. The text colour goes to
    // applyToolbarColors, where -1 again means the theme default.
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyToolbarColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action) || "com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Handles the playlist manager's broadcasts. Load and expand both adopt the manager's static
      // playlist, apply the saved repeat and shuffle modes, redraw the list and indicators, and
      // re-attach the list to the service when it was free or on the same playlist.
      final String action = intent.getAction();
      if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        int attachToService;
        // This check runs before this.playlist is replaced, so it compares the service against the
        // old list. A service with no playlist also qualifies for the later setPlaylist.
        if (Audio185932.this.audioService != null && (Audio185932.this.audioService.getPlaylist() == null || Audio185932.this.audioService.getPlaylist().isSamePlaylist(Audio185932.this.playlist))) {
          attachToService = 1;
        }
        else {
          attachToService = 0;
        }
        final Playlist.RepeatMode repeatMode = Audio185932.this.loadRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Audio185932.this.loadShuffleMode();
        // After a load, the playlist is saved again and the seek bar is refreshed. The time label
        // starts blinking if the service is paused on this list.
        final Playlist currentPlaylist = Audio185932_PlaylistManager.getLoadedPlaylist();
        if (currentPlaylist != null) {
          Audio185932.this.syncServicePlaylist(currentPlaylist);
          (Audio185932.this.playlist = currentPlaylist).repeatMode = repeatMode;
          Audio185932.this.playlist.shuffleMode = shuffleMode;
          Audio185932.this.refreshList();
          Audio185932.this.updateShuffleIndicator(Audio185932.this.loadShuffleMode());
          Audio185932.this.updateRepeatIndicator(Audio185932.this.loadRepeatMode());
          Audio185932.this.savePlaylist();
          if (attachToService != 0) {
            Audio185932.this.audioService.setPlaylist(Audio185932.this.playlist);
            Audio185932.this.audioService.startIndex = 0;
          }
          Audio185932.this.updateSeekBar();
          if (Audio185932.this.audioService != null && Audio185932.this.isServicePlayingPlaylist() && Audio185932.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (Audio185932.this.blinkTimer != null) {
              Audio185932.this.blinkTimer.start();
            }
          }
        }
      }
      else if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed or stale load falls back to rebuilding the list from resources.
        Audio185932.this.expandPlaylist();
      }
      else if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        int attachToService;
        if (Audio185932.this.audioService != null && (Audio185932.this.audioService.getPlaylist() == null || Audio185932.this.audioService.getPlaylist().isSamePlaylist(Audio185932.this.playlist))) {
          attachToService = 1;
        }
        else {
          attachToService = 0;
        }
        final Playlist.RepeatMode repeatMode = Audio185932.this.loadRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Audio185932.this.loadShuffleMode();
        final Playlist currentPlaylist = Audio185932_PlaylistManager.getLoadedPlaylist();
        // Unlike the load path, the saved modes are applied before syncServicePlaylist here, so
        // the service receives a list that already carries them. The spinner is hidden on every
        // expand broadcast, even when no playlist came back.
        if (currentPlaylist != null) {
          (Audio185932.this.playlist = currentPlaylist).repeatMode = repeatMode;
          Audio185932.this.playlist.shuffleMode = shuffleMode;
          Audio185932.this.syncServicePlaylist(Audio185932.this.playlist);
          Audio185932.this.refreshList();
          Audio185932.this.updateShuffleIndicator(Audio185932.this.loadShuffleMode());
          Audio185932.this.updateRepeatIndicator(Audio185932.this.loadRepeatMode());
          if (attachToService != 0) {
            Audio185932.this.audioService.setPlaylist(Audio185932.this.playlist);
            Audio185932.this.audioService.startIndex = 0;
          }
        }
        Audio185932.this.hideProgressIndicator();
      }
      else if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      else if ("com.alvilio.canto.som.de.passaros.Audio185932.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String stringExtra = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
        if (stringExtra != null) {
          // Only ERROR_EXPANDING hides the spinner. PlaylistStatus.valueOf throws for a status
          // name that is not one of its constants.
          switch (PlaylistStatus.valueOf(stringExtra)) {
            case ERROR_EXPANDING: {
              Audio185932.this.hideProgressIndicator();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }
  
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Every service broadcast is ignored while the service is on some other playlist, so another
      // list's playback never changes these controls.
      if (Audio185932.this.isServicePlayingPlaylist()) {
        if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
          final String stringExtra = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
          intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
          // The STATE extra must be a PlaybackState constant name; valueOf throws for a null or
          // unknown value.
          switch (AudioService.PlaybackState.valueOf(stringExtra)) {
            // Preparing shows the new title and the pause button, stops any blinking, and resets
            // the position to "0:00".
            case Preparing: {
              if (Audio185932.this.audioService != null) {
                Audio185932.this.setTrackTitle(Audio185932.this.audioService.getTitle());
              }
              Audio185932.this.updatePlayPauseButtons(true);
              if (Audio185932.this.blinkTimer != null && Audio185932.this.currentTimeView != null) {
                Audio185932.this.blinkTimer.stop();
                Audio185932.this.currentTimeView.setVisibility(0);
              }
              if (Audio185932.this.seekBar != null) {
                Audio185932.this.seekBar.setProgress(0);
              }
              Audio185932.this.setCurrentTimeText("0:00");
              break;
            }
            // Stopped resets the position and shows the play button. It blanks the title unless
            // the title currently shown is the no_track text.
            case Stopped: {
              if (Audio185932.this.seekBar == null) {
                Audio185932.this.seekBar = (SeekBar)Audio185932.this.findViewById(R.id.seekbar);
              }
              if (Audio185932.this.seekBar != null) {
                Audio185932.this.seekBar.setProgress(0);
              }
              Audio185932.this.setCurrentTimeText("0:00");
              Audio185932.this.updatePlayPauseButtons(false);
              if (Audio185932.this.blinkTimer != null && Audio185932.this.currentTimeView != null) {
                Audio185932.this.blinkTimer.stop();
                Audio185932.this.currentTimeView.setVisibility(0);
              }
              if (Audio185932.this.statusText != null && !Audio185932.this.statusText.equals(Audio185932.this.getString(R.string.no_track))) {
                Audio185932.this.setTrackTitle("");
              }
              break;
            }
            case Playing: {
              // Playing calls updateSeekBar, which sets the new maximum and restarts the
              // one-second position polling.
              Audio185932.this.updateSeekBar();
              Audio185932.this.updatePlayPauseButtons(true);
              if (Audio185932.this.blinkTimer != null && Audio185932.this.currentTimeView != null) {
                Audio185932.this.blinkTimer.stop();
                Audio185932.this.currentTimeView.setVisibility(0);
              }
              break;
            }
            case Paused: {
              Audio185932.this.updatePlayPauseButtons(false);
              if (Audio185932.this.blinkTimer != null) {
                Audio185932.this.blinkTimer.start();
              }
              break;
            }
            default: {
              break;
            }
          }
          // The rows are redrawn after every state change, so a row's playing or paused look
          // follows the service.
          final RecyclerView.Adapter adapter = Audio185932.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio185932.this.seekBar != null) {
            // Position broadcasts move the bar directly, defaulting to 0 when the extra is
            // missing.
            final int intExtra = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
            Audio185932.this.seekBar.setProgress(intExtra);
            Audio185932.this.setCurrentTimeText(TimeFormatter.format(intExtra));
          }
        }
        else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          final String nowPlayingText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
          String trackTitle;
          // An empty text shows the no_track string. While stopped, a new non-empty text is
          // replaced by an empty title unless no_track is shown: if statusText is "Song", the
          // title becomes ""; if it is the no_track text, the new text is shown.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            trackTitle = Audio185932.this.getString(R.string.no_track);
          }
          else {
            trackTitle = nowPlayingText;
            if (Audio185932.this.audioService != null && Audio185932.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (Audio185932.this.statusText != null) {
                if (!Audio185932.this.statusText.equals(Audio185932.this.getString(R.string.no_track))) {
                  trackTitle = "";
                }
              }
            }
          }
          Audio185932.this.setTrackTitle(trackTitle);
        }
        else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {}
        else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
          final String errorMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Audio185932.this.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  
  /**
   * A background pass over the playlist that brings cache records into line with the files and
   * with playback. The downloaded flag is cleared when cleanup is off or the file is missing.
   * Queued items are downloaded when prefetch is on. A stale PLAYING or STREAMING mark is set to
   * STOPPED. The service's current track gets STREAMING, PLAYING or PAUSED.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio185932 audio;
    
    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean changed;
      if (this.audio.playlist != null && this.audio.audioCacheService != null) {
        final boolean cachingEnabled = CachePolicy.isCleanupEnabled();
        final boolean autoDownload = CachePolicy.isPrefetchEnabled();
        if (this.audio.audioService != null) {
          final boolean servicePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
          // When the service is on another playlist, the current item is the empty item, so the
          // isSameTrack check below matches no real row.
          final AudioItem currentItem = servicePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
          final int size = this.audio.playlist.size();
          changed = false;
          // The loop checks isCancelled before each item, so onStop's cancel stops the pass
          // between items.
          for (int i = 0; i < size && !this.isCancelled(); ++i) {
            final AudioItem item = this.audio.playlist.getItem(i);
            if (item != null) {
              final String uri = item.url;
              final boolean isCurrent = item.isSameTrack(currentItem);
              if (this.audio.audioCacheService.contains(uri)) {
                final CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
                if (cacheItem.downloaded && !(cachingEnabled && this.audio.isCachedFilePresent(uri))) {
                  this.audio.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    this.audio.audioCacheService.download(item.url, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaylist || !isCurrent)) {
                  this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (servicePlaylist && isCurrent) {
                if (this.audio.audioService.isPlaying()) {
                  if (this.audio.audioService.isStreaming()) {
                    this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.audio.audioService.isPaused()) {
                  this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // With no service, only the downloaded flags are checked; playing states are left as
          // they are.
          final int size = this.audio.playlist.size();
          changed = false;
          for (int j = 0; j < size && !this.isCancelled(); ++j) {
            final AudioItem item = this.audio.playlist.getItem(j);
            if (item != null) {
              final String uri = item.url;
              if (this.audio.audioCacheService.contains(uri) && this.audio.audioCacheService.getItem(uri).downloaded && !(cachingEnabled && this.audio.isCachedFilePresent(uri))) {
                this.audio.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        if (this.audio.playlist != null) {
          final AudioCacheService audioCacheService = this.audio.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    /**
     * The rows are redrawn only when the pass changed a record and was not cancelled in the
     * meantime.
     */
    @Override
    protected final void onPostExecute(final Object o) {
      final Boolean changed = (Boolean)o;
      if (!this.isCancelled() && changed && this.audio.recyclerView != null) {
        final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
