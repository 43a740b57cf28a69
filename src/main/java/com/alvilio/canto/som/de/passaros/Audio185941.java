/*
 * Runs the audio screen: a RecyclerView of playlist tracks above a control bar (play, pause,
 * previous, next, seek bar, shuffle and repeat indicators). The bar drives a bound AudioService
 * through start intents and reads its state back through broadcasts. The playlist is either built
 * directly from resource arrays or, when those arrays describe an expandable list, obtained from
 * Audio185941_PlaylistManager, which loads, expands and saves a JSON file and returns the result
 * through a static slot plus a broadcast. Binding and receiver registration happen in onStart and
 * are undone in onStop, and the shared initialLoad flag makes a fresh launch auto-play at most
 * once. A row's context menu sets a track as ringtone, notification or alarm sound through a chain
 * of permission requests, shares it, or fetches its track info in a background task shown in a
 * dialog.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.alvilio.canto.som.de.passaros.AudioService.PlaybackState;
import com.alvilio.canto.som.de.passaros.CacheItem.CacheState;
import com.alvilio.canto.som.de.passaros.Playlist.AdvanceReason;
import com.alvilio.canto.som.de.passaros.Playlist.PlaylistSource;
import com.alvilio.canto.som.de.passaros.Playlist.PlaylistExpander;
import com.alvilio.canto.som.de.passaros.Playlist.RepeatMode;
import com.alvilio.canto.som.de.passaros.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity to handle music/audio/podcast playback.
 */
public class Audio185941 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  private static boolean firstRun = true;

  // Navigation checking
  private static AndromoActivity.NavigationHelper navigationChecker =
      new AndromoActivity.NavigationHelper();

  /**
   * Window color from the toolbar swatch, stored only when it is not white; it becomes the
   * background of the music controls bar.
   */
  private int toolbarColor;
  /**
   * Set to true and false by cacheConnection as the cache service connects and disconnects.
   */
  private boolean cacheConnected;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
   * onSaveInstanceState can store it and the broadcast handlers can compare it with the no_track
   * placeholder.
   */
  private String statusText;
  /**
   * Bound player service, obtained in playerConnection.onServiceConnected. It is null until the
   * first connection and again after onDestroy, so every use checks it first. It stays set across
   * the unbind in onStop.
   */
  private AudioService audioService;
  /**
   * Cache service reference filled by cacheConnection. While it is null, the cache-dependent
   * branches either fall back to start intents or do nothing.
   */
  private AudioCacheService audioCacheService;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and is
   * unregistered and reset to null in onStop, so each visible period registers it once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  // Constants
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Dialog ids for showDialog. The progress dialog with this id does its work in onPrepareDialog,
   * which starts the track info lookup; it is replaced by DIALOG_TRACK_INFO when the result
   * arrives.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Views
  private View trackInfoView;

  // Track information
  int trackInfoScrollY;
  /**
   * Texts for the track info dialog. setTrackInfo fills them, onPrepareDialog reads them, and they
   * are saved and restored with the instance state so the dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
   * saved in the bundle so onCreate treats a restored lookup as a showing dialog.
   */
  AudioItem gettingTrackInfo;
  /**
   * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo once a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Live stream URL checked by isNewLastHtml; while a stream's URL equals it, onPrepareDialog
   * skips the remote lookup and shows an empty result. It is volatile because lookup callbacks may
   * run off the main thread, and it is saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resource arrays describe a playlist the playlist manager must build. It
   * selects the loading path in onCreate and gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True only for a creation without saved state. Whichever of refreshAdapter or
   * onServiceConnected first sees both a playlist and the service decides whether to auto-play
   * track 0, then clears it.
   */
  private boolean initialLoad;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item whose action view becomes a spinner. It is null before the menu is built and
   * when the refresh action is removed.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner request made while refreshItem was null, so onCreateOptionsMenu can show the
   * spinner once the item exists. It is also saved in the bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is saved
   * across recreation.
   */
  boolean showingTrackInfo;
  /**
   * Playlist the list shows. onServiceConnected replaces it with the service's own copy when both
   * are the same playlist, so index and state changes made by the service show up here.
   */
  private Playlist playlist;
  /**
   * Reset to null when the cache service disconnects.
   */
  private CacheBinding cacheHelper;

  // Player
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Views are looked up lazily and cached. playAt and onStop reset trackTitleView to null, which
   * makes the next updateSeekBar take the title from the service again.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet resolved; onCreate replaces it with the theme color. The value is passed to
   * ColorUtils.getAppName for the fallback share text.
   */
  int accentColor = -1;

  /**
   * Sound request carried across permission prompts. A type of 1, 2 or 3 selects ringtone,
   * notification or alarm and doubles as the permission request code; the index is the playlist
   * row. -1 in both fields means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One toast, created on first use and reused for every mode message, so a new message replaces
   * the text of the one on screen.
   */
  private Toast toast = null;

  /**
   * Tints for active and inactive controls; applyToolbarColors recomputes both from the toolbar
   * theme.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBinding marks a bind in flight so onStart does not bind twice; onStop clears both flags
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Flags that gate the context menu entries and their handlers; all of them start as true.
   */
  private boolean ctxRingtone = true;
  private boolean ctxNotification = true;
  private boolean ctxAlarm = true;
  private boolean ctxShare = true;
  private boolean ctxShareMenu = true;

  /**
   * Visibility that the next blink tick applies; it is toggled on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there. It moves
   * track info results from the lookup callbacks to the UI.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Reset seek bar and time elements.
   */
  private void resetSeekBar() {
    // seekBar may have been cleared by onStop, so it is looked up again before resetting.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Each tick alternates the current time view between visible and invisible, so the time flashes
   * while playback is paused. startBlink and stopBlink control it from the state handlers.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    /**
     * Blink timer runnable.
     */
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
  });

  /**
   * Stops the timer and forces the time back to visible, so it is never left hidden halfway
   * through a blink.
   */
  private void stopBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Both indicators follow the saved preferences rather than the playlist fields.
   */
  private void refreshModeIndicators() {
    updateShuffleIcon(loadShuffleMode());
    updateRepeatIcon(loadRepeatMode());
  }

  /**
   * Maps the URI to the cache service's file path and checks that the file exists. It returns
   * false for a null or empty URI and while the cache service is not connected. CacheSyncTask
   * calls it from its background thread.
   */
  private boolean isCachedFile(String uri) {
    boolean isCached = false;
    if (audioCacheService != null && uri != null && uri.length() > 0) {
      String filename = audioCacheService.getFilePath(uri);
      File file = new File(filename);
      isCached = file.exists();
    }
    return isCached;
  }

  /**
   * Fills the track info fields from the item and the lookup result. The result is compared with
   * TrackResult.empty() by reference, so only that value, or null, falls back to the bare title
   * with no status text.
   */
  private void setTrackInfo(AudioItem item, TrackResult trackResult) {
    String newLine = System.getProperty("line.separator");

    if (trackResult != null && trackResult != TrackResult.empty()) {
      // A non-empty summary goes under the title after a blank line. Title Dawn with summary Live
      // set becomes Dawn, two line separators, then Live set.
      if (trackResult.summary().length() > 0) {
        trackInfoTitle = item.title + newLine + newLine + trackResult.summary();
      } else {
        trackInfoTitle = item.title;
      }

      // Only a live stream's result holds a server status; tag results do not.
      trackInfoShoutcast = !item.source.isLive() ? "" : (trackResult.online != 0 ? getString(R.string.metadata_status_online) :
          getString(R.string.metadata_status_offline)) + newLine +
          getString(R.string.metadata_current_listeners, trackResult.currentListeners,
              trackResult.uniqueListeners) + newLine +
          getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newLine +
          getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newLine +
          getString(R.string.metadata_bitrate, trackResult.bitrate);

    } else {
      // No usable result: the title alone, and no server status section.
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Asset and local tracks show their embedded tags.
    trackInfoArtist = trackResult != null ? trackResult.artist : "";
    // A null result gives empty album and year, which hides those sections in onPrepareDialog.
    trackInfoAlbum = trackResult != null ? trackResult.album : "";
    trackInfoYear = trackResult != null ? trackResult.year : "";
    // The description always comes from the item itself, whatever the lookup returned.
    trackInfoDescription = item.description;
  }

  /**
   * Builds the share text for one item: the title, then any non-empty artist, album and year in
   * parentheses separated by commas, then the URL for streams. Title Song with artist A and year
   * 2001 gives Song (A, 2001); an item with no title uses its URL. The result always passes
   * through the listening_to format, even for a null item.
   */
  private String getListeningToText(AudioItem item) {
    String listeningToText = "";

    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Only the fields present are joined. Album and year alone give Song (B, 1999); year alone
        // gives Song (1999).
        if (haveArtist || haveAlbum || haveYear) {
          text += " (";
          if (haveArtist) {
            text += artist;
            if (haveAlbum) {
              text += ", " + album;
            }
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveAlbum) {
            text += album;
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveYear) {
            text += year;
          }
          text += ")";
        }

        // Streams append their URL after a space.
        if (item.isStream()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.url;
        }
      } else {
        // Without a title the URL stands alone, and with neither the text is empty.
        if (item.url != null && item.url.length() > 0) {
          text = item.url;
        } else {
          text = "";
        }
      }

      listeningToText = text;
    }

    return getString(R.string.listening_to, listeningToText);
  }

  /**
   * Storage step of the sound request chain. It records the pending type and index first, because
   * a permission answer arrives later in onRequestPermissionsResult with the type as request code.
   * When the permission is already held, the sound is set at once and the pending values are
   * cleared.
   */
  private void requestWriteStorage(int type, int index) {
    pendingType = type;
    pendingIndex = index;

    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE
    );
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, a confirm dialog comes before the system prompt.
      // Declining or cancelling it clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface
            .OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio185941.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;

              default:
                pendingType = -1;
                pendingIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      } else {
        // No rationale is due, so the system prompt is shown directly with the type as request
        // code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Types other than 1, 2 and 3 set nothing here, but the pending request is still cleared.
      switch (type) {
        case 1:
          setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Reads the saved repeat mode, with OFF when nothing is stored. valueOf never returns null and
   * throws IllegalArgumentException for a stored name that is not a RepeatMode constant. So the
   * fallbacks below run only when no preferences object is returned.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;

    SharedPreferences prefs = getSharedPreferences(
        "com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Works like loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as
   * the default.
   */
  private ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getSharedPreferences(
        "com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
          ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, no older than maxAgeMillis. The
   * outcome arrives as PLAYLIST_LOADED, which adopts the result, or PLAYLIST_NOT_LOADED, which
   * triggers expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.action.LOAD", null,
        this, Audio185941_PlaylistManager.class);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
        "Audio185941_playlist.json");
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * One listener serves OK and Cancel, told apart by its which argument. Dismissing with back or
   * an outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(Audio185941.this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Called from lookup callbacks, which need not run on the main thread, so the dialog work is
   * posted to handler. The task fields are cleared first, so a late cancel of the progress dialog
   * finds no task to cancel.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog drops the managed progress dialog instead of keeping it for reuse.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, trackResult);
          // Each newly fetched result opens scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewLastHtml(item.url);
        }
      });
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * SHUFFLE keeps the current drawable and only tints it active; every other mode restores the
   * shuffle drawable tinted inactive.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist, then to the service's playlist, tints the
   * indicator, saves the choice and shows the text when one is given. The activity copy is
   * shuffled first. The service copy is shuffled only when sharesOrderWith reports that it does
   * not share its order with the activity copy.
   */
  private void setShuffleMode(ShuffleMode mode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        boolean generateNew = true;
        if (playlist != null) {
          if (servicePlaylist.sharesOrderWith(playlist)) {
            generateNew = false;
          }
        }
        if (generateNew) {
          servicePlaylist.shuffle();
        }
      }
    }

    // Update the indicator
    updateShuffleIcon(mode);

    // Save the preference
    SharedPreferences prefs = getSharedPreferences(
        "com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      // commit writes synchronously, so a loadShuffleMode call right after sees the new value.
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    // Menu selections pass null and show no toast; indicator clicks pass a message.
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable, and OFF and ALL_TRACKS use the plain repeat
   * drawable. Only OFF and unknown modes are tinted with the inactive color.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(Audio185941.this, R
              .attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Unlike setShuffleMode, this goes through the service's setter rather than a playlist field. It
   * then updates the local playlist, the icon and the saved preference, committed synchronously.
   */
  private void setRepeatMode(RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getSharedPreferences(
        "com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * A playing state shows pause and hides play; any other state does the reverse. isPlaying is
   * combined with isServicePlaying, so while the service holds another playlist this screen always
   * shows the play button.
   */
  private void updateControls(boolean isPlaying) {
    isPlaying = isPlaying && isServicePlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * This is true for any non-null value that differs from the last stored one, including when
   * lastBadHtml is null.
   */
  private boolean isNewLastHtml(String html) {
    return html != null && (!html.equals(lastBadHtml));
  }

  /**
   * True when the service holds this same playlist, whatever its playback state. A paused or
   * stopped service on this playlist also counts.
   */
  private boolean isServicePlaying() {
    return audioService != null &&
        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Writing system settings needs no grant before Android M, so the answer is true there.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        result = false;
      }
    }

    return result;
  }

  /**
   * Settings step of the sound request chain. After confirmation it opens the system screen that
   * lets this package write settings, with request code 50, and onActivityResult continues with
   * requestWriteStorage.
   */
  private void requestSettingsPermission(int type, int index) {
    pendingType = type;
    pendingIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                startActivityForResult(intent, 50);
                break;

              default:
                pendingType = -1;
                pendingIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
  }

  /**
   * Decides whether ringtones make sense: a device whose phone type is PHONE_TYPE_NONE has no
   * telephony. A missing TelephonyManager is counted as having telephony.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = false;
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm == null) {
      hasTelephony = true;
    } else {
      hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return hasTelephony;
  }

  // Hands the new playlist to the service, keeping the service's current track selected.
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.validateState();
      // When the service playlist differs from the activity's current one, the new playlist takes
      // over only if it is the same playlist as the service's. Otherwise the method returns and
      // the service keeps what it has.
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // The service's index is kept when it still points at the service's current item.
        // Otherwise the item is searched in the new playlist, first as an item and then by URL. If
        // the service sits at index 3 but its current track is at 5 in the new list, the index
        // becomes 5.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 ||
            !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                audioService.getCurrentItem())) {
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
        // An index of -1 or past the end leaves the new playlist's own selection unchanged.
        if (newPlaylist.isInRange(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // Copies the service's playback state into the new playlist so the rows reflect it.
      newPlaylist.playerState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    // startIndex is reset to 0 wherever this class hands the service a playlist.
    audioService.startIndex = 0;
  }

  /**
   * White means use the theme: the active tint comes from the toolbar theme's color, or keeps its
   * previous value when there is no toolbar theme. Any other color is used directly. The inactive
   * tint is then derived from the active one through the toolbar theme, or equals it. The mode
   * indicators get the inactive tint; the other controls get the active one.
   */
  private void applyToolbarColors(int color) {

    if (color == Color.WHITE) {
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        android.content.res.Resources.Theme toolbarPopupThemeId = ThemeUtils.getToolbarTheme(this, toolbarThemeId);
        activeColor = ThemeUtils.getToolbarColor(toolbarPopupThemeId);
      }
    } else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      android.content.res.Resources.Theme toolbarPopupThemeId = ThemeUtils.getToolbarTheme(this, toolbarThemeId);
      inactiveColor = ThemeUtils.getToolbarColor(toolbarPopupThemeId, activeColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Validates the request and hands it to SetRingtoneService with the item, the playlist folder
   * and the sound type; the outcome returns as a SetRingtoneReceiver broadcast. External storage
   * must be mounted, the index in range and the item not a live stream, and ringtones also need
   * telephony. Each failure shows its own long toast.
   */
  private void setItemAsSound(int index, int type) {

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isInRange(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(Audio185941.this, getString(R.string
                    .unable_to_set_live_stream, typeName(type)),
                Toast.LENGTH_LONG).show();
          } else {
            // Devices without telephony cannot take a ringtone, but notification and alarm sounds
            // still proceed.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Audio185941.this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(Audio185941.this, SetRingtoneService
                  .class);
              intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM",
                  item);
              intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE",
                  type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(Audio185941.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio185941.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else {
      Toast.makeText(Audio185941.this, getString(R.string.unable_to_set_no_external_storage,
          typeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up lazily; a missing view leaves the time unshown.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Selects the index in the playlist, pushes the playlist to the service and sends the play
   * action with TRACK_INDEX. The item is read from the adapter, so the adapter and the playlist
   * must agree on positions. With no item at the index, or no service, only the selection changes.
   */
  private void playAt(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
            Audio185941.this, audioService.getClass());
        serviceIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Forces the next updateSeekBar to reload the title from the service.
        trackTitleView = null;

        // When not bound yet, it binds with the same intent and the connection callback refreshes
        // the controls; otherwise the seek bar is refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Stores the first fully visible row, the playback state and the current track in the
   * activity-private preferences, separate from the named file that holds the modes. The value -1,
   * returned when no row is fully visible, is stored as 0. refreshAdapter scrolls back to
   * listIndex.
   */
  private void savePreferences() {

    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * Display name for a RingtoneManager type. Any other value throws IllegalArgumentException, so
   * callers pass only the three constants.
   */
  private String typeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
   * it afterwards. A playlist built from the key, the saved modes and the class name goes into the
   * manager's static slot before the service starts. The spinner stays until PLAYLIST_EXPANDED or
   * an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio185941_PlaylistManager.class);
    PlaylistExpander builder = new PlaylistExpander(this);
    builder.key = "Audio185941/playlist_660936_341420_185941";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.className = getClass().getName();
    Audio185941_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio185941_track_files);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio185941_track_titles);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio185941_track_descriptions);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio185941_track_types);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
        "Audio185941_playlist.json");
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    // The service works from the intent's resource ids and the playlist already placed in the
    // static slot.
    startService(intent);
    showRefreshProgress();
  }

  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Creates the adapter on first use; otherwise it swaps in the current playlist. It then scrolls
   * to the saved listIndex. On a fresh launch with the service already connected, it starts track
   * 0 when the service is stopped, or paused on another playlist, and clears initialLoad so
   * onServiceConnected does not start it a second time.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio185941));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int i = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(i);
        }
      }

      if (initialLoad && playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playAt(0);
        }
        initialLoad = false;
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    // Passes the style name material to the shared NavigationHelper.
    return navigationChecker.isParentReachable(this, "material");
  }

  /**
   * Checks the submenu entries that match the saved modes each time the menu opens. Any shuffle
   * mode other than SEQUENTIAL checks the on entry, and unknown repeat modes check off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
    if (modeMenu != null) {
      SubMenu subMenu = modeMenu.getSubMenu();
      if (subMenu != null) {
        int shuffleMenuId;
        ShuffleMode modeSelected = loadShuffleMode();
        if (modeSelected == ShuffleMode.SEQUENTIAL) {
          shuffleMenuId = R.id.shuffle_mode_off;
        } else {
          shuffleMenuId = R.id.shuffle_mode_on;
        }
        MenuItem item = subMenu.findItem(shuffleMenuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        RepeatMode currentMode = loadRepeatMode();
        int repeatMenuId = R.id.repeat_mode_off;
        switch (currentMode) {
          case OFF:
            repeatMenuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatMenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatMenuId = R.id.repeat_mode_all;
            break;
          default:
            repeatMenuId = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = subMenu.findItem(repeatMenuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items that clear handled fall through to the superclass. The two shuffle entries change the
   * mode and still pass to the superclass. The repeat entries pass through only when there is no
   * playlist, and then nothing changes.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              Audio185941.this, audioService.getClass()));
        }
        break;

      case R.id.goto_current_track:

        // This entry only shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      // Share text prefers the service: when its player is ready, its title is used unless empty
      // or the no_track placeholder, with the URL added for streams. Otherwise the playlist's
      // current item is used when one is selected, and last of all the app name.
      case R.id.share:
        String listeningToText = "";
        if (audioService != null && audioService.isPlayerReady()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            listeningToText = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isStream()) {
            if (listeningToText.length() > 0) {
              listeningToText += " ";
            }
            listeningToText += item2.url;
          }

        } else if (playlist != null) {
          int itemIndex = playlist.getCurrentIndex();
          if (itemIndex != -1) {
            AudioItem selectedItem = playlist.currentItem();
            listeningToText = getListeningToText(selectedItem);
          }
        }
        if (listeningToText.length() == 0) {
          listeningToText = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
        startActivity(sendIntent);
        break;

      case R.id.refresh:
        // Saves the list position first, so the rebuilt list can scroll back to it when
        // refreshAdapter runs.
        savePreferences();
        expandPlaylist();
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Control bar clicks. Play hands the playlist to the service with the current index and player
   * type 0, and pause and stop send their actions. Previous and next send rewind or skip only when
   * the service holds this playlist; otherwise they move the local selection and redraw the list.
   */
  @Override
  public void onClick(View view) {

    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playerIntent = new Intent(audioService.getPlayAction(), null,
              Audio185941.this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          playerIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
          playerIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
          startService(playerIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null,
              Audio185941.this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              Audio185941.this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isServicePlaying()) {
          startService(new Intent(audioService.getRewindAction(), null,
              Audio185941.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isServicePlaying()) {
          startService(new Intent(audioService.getSkipAction(), null,
              Audio185941.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast.
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {

          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {

          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
        RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A white window color keeps the current bar background. The text color always becomes the
   * control tint through applyToolbarColors.
   */
  @Override
  protected void onToolbarSwatchReady(int windowColor, int textColor) {
    if (windowColor != Color.WHITE) {
      toolbarColor = windowColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  /**
   * Builds the controls, restores the saved state, then chooses how the playlist arrives. Binding
   * and receivers wait for onStart, so a playlist built here is shown before any service is known,
   * and the auto-play decision falls to onServiceConnected.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio185941_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout rather than taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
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
    ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeIndicator != null) {
      shuffleModeIndicator.setOnClickListener(this);
    }
    ImageButton repeatModeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatModeIndicator != null) {
      repeatModeIndicator.setOnClickListener(this);
    }

    // The layout must provide this view; later code calls recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = ColorUtils.getThemeColor(this);
    }

    boolean dialogShowing = false;
    if (savedInstanceState != null) {
      // A restored info dialog, or a pending lookup, marks a dialog as showing, which makes the
      // playlist load below use a max age of 0.
      dialogShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) {
        dialogShowing = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    initialLoad = savedInstanceState == null;

    // While the playlist manager is idle, an expandable playlist is loaded through it and arrives
    // by broadcast, and any other playlist is built here from the resource arrays and shown at
    // once. While the manager is busy, only the flags are set on a fresh launch and the spinner
    // appears if it is expanding. The result then arrives through PlaylistManagerReceiver after
    // onStart registers it.
    if (!Audio185941_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio185941_track_types,
          R.array.Audio185941_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; 0 is passed while a dialog is being restored.
        loadPlaylist(!showingTrackInfo && !dialogShowing ? 86400000L : 0L);
      } else {
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.key = "Audio185941/playlist_660936_341420_185941";
        PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio185941_track_files,
            R.array.Audio185941_track_titles,
            R.array.Audio185941_track_descriptions, R.array.Audio185941_track_types);
        trackBuilder.source = PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = loadShuffleMode();
        trackBuilder.repeatMode = loadRepeatMode();
        trackBuilder.className = getClass().getName();
        playlist = trackBuilder.build();
        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio185941_track_types, R.array.Audio185941_track_files);
      }
      if (Audio185941_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.load(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Remembers the rotation at creation.
      lastRotation = display.getRotation();
    }

    // Starts from the theme's toolbar colors until onToolbarSwatchReady supplies real ones.
    applyToolbarColors(Color.WHITE);
  }

  /**
   * Looks up seekBar on every call because onStop clears it. The bar is enabled only when the
   * service holds this playlist. With a ready player, max is the duration and progress the
   * position, and -1 for either shows 0:00. While playing, it starts the once-per-second
   * progressUpdater and installs a listener that seeks only on user drags.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServicePlaying()) {
        seekBar.setEnabled(true);
        if (audioService.isPlayerReady()) {
          seekBar.setMax(audioService.getDuration());
          // A null title view, reset by playAt or onStop, makes the service's title load again.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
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
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. Progress set by the updater and by broadcasts also fires this
            // callback and is ignored.
            if (fromUser) {
              if (audioService != null) {
                if (isServicePlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updateControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Shows the spinner on the refresh item when it exists; otherwise it records the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshProgress() {

    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem,
          R.layout.actionbar_indeterminate_progress);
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

  /**
   * Reposts itself every 1000 ms while the service is playing. It stops once playback stops or
   * seekBar is cleared by onStop. A position of -1 goes to setProgress, which clamps it to 0.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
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
   * Re-reads the player type, binds to AudioService with the START action unless already bound or
   * binding, and registers the three receivers. It then refreshes the seek bar with whatever
   * service reference is still held.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playerIntent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null,
          this, AudioService.class);
      playerIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter(
          "com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Reacts only while the service holds this playlist, so broadcasts about other playlists are
   * ignored. State names are parsed with valueOf, which throws for an unknown name. Preparing
   * shows the title and the pause button, Stopped resets the time and title, Playing restarts
   * progress, and Paused shows play and flashes the time. Every state change redraws the rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      boolean serviceIsPlaying = isServicePlaying();

      if (serviceIsPlaying) {
        if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
          intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
          PlaybackState playbackState = PlaybackState.valueOf(state);
          switch (playbackState) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTrackTitle());
              }
              updateControls(true);
              stopBlink();

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;

            case Stopped:
              resetSeekBar();

              updateControls(false);
              stopBlink();
              // Clears the title when stopping, unless it already shows the no_track placeholder.
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            case Playing:
              updateSeekBar();
              updateControls(true);
              stopBlink();
              break;

            case Paused:
              updateControls(false);
              startBlink();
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

        } else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {

          String nowPlayingText = intent.getStringExtra(
              "com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the placeholder. Non-empty text is blanked while the service is
          // stopped, unless the placeholder is already showing.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            if (audioService != null) {
              if (audioService.getState() == PlaybackState.Stopped) {
                if (statusText != null &&
                    !(statusText.equals(getString(R.string.no_track)))) {
                  nowPlayingText = "";
                }
              }
            }
          }
          setTrackTitle(nowPlayingText);

        } else if ("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra(
              "com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
          // An error message takes the place of the track title.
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

  /**
   * Handles playlist manager results. LOADED and EXPANDED both take the playlist from the
   * manager's static slot, apply the saved modes and refresh the list; LOADED also saves it back
   * and updates the playback display. NOT_LOADED falls back to expanding, and an ERROR carrying
   * ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced, because it compares the service with the old
        // playlist. It is true when the service has no playlist or this one, and then the new
        // playlist is pushed to it.
        boolean podcastPlaying = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio185941_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          // syncPlaylist runs while playlist still refers to the old copy, which its matches test
          // compares against.
          syncPlaylist(newPlaylist);
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          refreshAdapter();
          refreshModeIndicators();
          savePlaylist();
          if (podcastPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Resumes the blinking time when the service is paused on this playlist.
          if (audioService != null &&
              isServicePlaying() &&
              audioService.getState() == PlaybackState.Paused) {
            startBlink();
          }
        }
      } else {
        if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)) {
          expandPlaylist();
        } else {
          if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
            boolean podcastPlaying = audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
            RepeatMode repeatMode = loadRepeatMode();
            ShuffleMode shuffleMode = loadShuffleMode();
            Playlist newPlaylist = Audio185941_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
              // Here the playlist is replaced before syncPlaylist, so its matches test compares
              // the service with the new copy.
              playlist = newPlaylist;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              syncPlaylist(playlist);
              refreshAdapter();
              refreshModeIndicators();
              if (podcastPlaying) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
              }
            }
            hideRefreshProgress();
          } else {
            if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else {
              if ("com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.broadcast.ERROR"
                  .equals(action)) {
                String status = intent.getStringExtra(
                    "com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
                if (status != null) {
                  // valueOf throws IllegalArgumentException for a status name that is not a
                  // PlaylistStatus constant.
                  PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                  switch (playlistStatus) {
                    case ERROR_EXPANDING:
                      hideRefreshProgress();
                      break;
                    default:
                  }
                }
              }
            }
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
      } else {
        if ("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }
  }

  /**
   * Connection for AudioService. On connect it stores the service, refreshes the controls and
   * reconciles playlists. It adopts the service's copy when both are the same playlist, gives the
   * service this one when it has none, and makes the one-time auto-play decision of a fresh
   * launch.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.service.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getState() == PlaybackState.Paused) {
        startBlink();
      }
      boolean samePlaylist = false;
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service is playing this same playlist, the service's copy, with its live index
          // and state, becomes the activity's playlist and the adapter is pointed at it.
          samePlaylist = playlist.isSamePlaylist(servicePlaylist);
          if (samePlaylist) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no playlist, or an empty one, receives the activity's playlist with
          // auto start off.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // On a fresh launch, with no saved state, playback starts from the first track once the
        // service is bound, if the service is stopped or paused on a different playlist.
        // initialLoad is then cleared, so a rebind does not restart playback.
        if (initialLoad) {
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playAt(0);
          }
          initialLoad = false;
        }
      }
      // Indicators follow the saved modes.
      refreshModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the connection is lost, not on unbind; the service reference is kept.
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService. On connect it stores the service and switches it to this
   * activity's cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.service.get();
      cacheConnected = true;
      audioCacheService.switchCache("Audio185941_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheConnected = false;
      cacheHelper = null;
    }
  };

  /**
   * Coming back from the stopped state reloads an expandable playlist according to the manager's
   * saved status. EXPANDED expands again, SAVED loads the file no older than 24 hours, and any
   * other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio185941_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Stores the dialog and status fields that onCreate reads back. The scroll position is read from
   * the info dialog's view at save time, so it is updated only while that dialog shows.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (gettingTrackInfo != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the list position and playback state whenever the screen leaves the foreground.
    savePreferences();
    retainingConfig = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Pins the share action with its icon when ctxShareMenu is set, and removes it otherwise. The
   * refresh item is kept and captured only when needRefreshAction is set, and a spinner requested
   * earlier is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (ctxShareMenu) {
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

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the cache sync, unbinds, unregisters all three receivers and drops the cached views,
   * so onStart can set everything up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio185941_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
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
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Places the current playlist in the manager's static slot and asks the manager to save it to
   * the JSON file. The PLAYLIST_SAVED reply is received without further action.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.alvilio.canto.som.de.passaros.Audio185941.PlaylistManager.action.SAVE", null,
        this, Audio185941_PlaylistManager.class);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
        "Audio185941_playlist.json");
    Audio185941_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onUserLeaveHint() {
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

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Request codes 1 to 3 are the pending sound types from requestWriteStorage; on a grant, the
   * sound is set for pendingIndex. The pending request is cleared afterwards for every code,
   * granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  public void onTrackSelected(final int index) {
    // Negative positions are ignored.
    if (index >= 0) {
      playAt(index);
    }
  }

  /**
   * The group id selects the action and the item id carries the row index, matching the switch in
   * onContextItemSelected. Track info appears only for a non-null item, and the ringtone entry
   * only on devices with telephony.
   */
  @Override
  public void onCreateRowContextMenu(ContextMenu menu, final int index) {
    if (playlist != null && playlist.isInRange(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ctxRingtone && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (ctxNotification) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (ctxAlarm) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (ctxShare) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }

    }
  }

  /**
   * The item id is the row index. Sound groups 1 to 3 go through the settings permission step when
   * it is missing, and otherwise straight to the storage step; both routes end in setItemAsSound.
   * Pause and stop act only when the service holds this playlist and the row is selectable.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {

    Intent intent;
    int index = menuItem.getItemId();
    boolean result = true;
    if (index != -1) {
      switch (menuItem.getGroupId()) {
        case 1:
          if (ctxRingtone) {
            if (!canWriteSettings()) {
              requestSettingsPermission(1, index);
            } else {
              requestWriteStorage(1, index);
            }
          }
          break;

        case 2:
          if (ctxNotification) {
            if (!canWriteSettings()) {
              requestSettingsPermission(2, index);
            } else {
              requestWriteStorage(2, index);
            }
          }
          break;

        case 3:
          if (ctxAlarm) {
            if (!canWriteSettings()) {
              requestSettingsPermission(3, index);
            } else {
              requestWriteStorage(3, index);
            }
          }
          break;

        case 4:
          if (ctxShare) {
            intent = null;
            if (playlist != null) {
              AudioItem item = playlist.getItem(index);
              if (item != null) {
                String listeningToText = getListeningToText(item);
                if (listeningToText.length() == 0) {
                  listeningToText = getString(R.string.listening_to,
                      ColorUtils.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
              } else {
                Toast.makeText(Audio185941.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio185941.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;


        // Track info only shows the progress dialog; onPrepareDialog starts the lookup for
        // gettingTrackInfo.
        case 6:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              item.source.isLive();
              gettingTrackInfo = item;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // Groups 11 and 12 queue the same download, with autoplay on or off. They use the bound
        // cache service, or a DOWNLOAD intent while it is not connected.
        case 11:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              if (item.isDownloadable() && !item.source.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.download(item.url, false, true);
                } else {
                  intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                  startService(intent);
                }
              }
            }
          }
          break;

        case 12:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              if (item.isDownloadable() && !item.source.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.download(item.url, false, false);
                } else {
                  intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;


        case 13:
          // Cancelling a download needs the bound cache service; without it nothing happens.
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              audioCacheService.cancelDownload(item.url);
            }
          }
          break;

        case 14:
          // Groups 14 and 15 both start playback at the row.
          playAt(index);
          break;

        case 15:
          playAt(index);
          break;

        case 16:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              if (playlist.isSelectable(index)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null,
                    Audio185941.this, audioService.getClass()));
              }
            }
          }
          break;

        case 17:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              if (playlist.isSelectable(index)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null,
                    Audio185941.this, audioService.getClass()));
              }
            }
          }
          break;

        // Group 18 seeks the service to 0 when the service plays this playlist and the row is
        // selectable, and resets the stored progress for the row's URL. The list redraws only when
        // something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean modified = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(index)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.urlAt(index), 0);
              }
              modified = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.urlAt(index), 0);
                modified = true;
              }
            }
            if (modified) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }

          }
          break;


        case 19:
          // Deletes the cached file through the bound service, or through a DELETE intent while it
          // is not connected.
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(item.url);
              } else {
                intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                startService(intent);
              }
            }
          }
          break;

        default:
          result = super.onContextItemSelected(menuItem);
      }
    } else {
      result = super.onContextItemSelected(menuItem);
    }
    return result;
  }

  /**
   * Return from the write settings screen (request 50). If the grant now holds, the pending
   * request continues to the storage step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) {
          requestWriteStorage(pendingType, pendingIndex);
        }
      } else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The info dialog inflates trackInfoView once and keeps it for onPrepareDialog and
   * onSaveInstanceState. Cancelling the progress dialog cancels a running lookup and removes the
   * dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog either way clears the flag, so a later recreation does not
                // reopen it.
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

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dlg = new ProgressDialog(this);
        dialog = dlg;
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Cancels any lookup so that its callback finds no task, and drops the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
  }

  /**
   * Called by the framework for a configuration change, before the activity is destroyed.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Runs on every showDialog. For the info dialog, each section shows its heading, divider and
   * text only when the text is non-empty, and hides all three otherwise. For the progress dialog,
   * it starts the lookup that fits the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            // An empty title shows the track_has_no_title text instead.
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
          if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
          if (artistLineView != null) artistLineView.setVisibility(View.GONE);
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
          if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
          if (albumLineView != null) albumLineView.setVisibility(View.GONE);
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
          if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
          if (yearLineView != null) yearLineView.setVisibility(View.GONE);
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied after layout through post, and only when a
            // description is shown.
            final ScrollView scrollView = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // A live stream is fetched remotely only when its URI differs from lastBadHtml. Otherwise an
      // empty result is shown at once.
      final AudioItem item = gettingTrackInfo;
      if (item != null) {
        // A live stream is looked up remotely; assets and other files are read for embedded tags.
        if (item.source.isLive()) {
          if (isNewLastHtml(item.url)) {
            gettingTrackInfo = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfoException(String description) {
                showTrackInfo(item, TrackResult.empty());
              }

              @Override
              public void onComplete(TrackResult trackResult) {
                showTrackInfo(item, trackResult);
              }
            };
            // A result or a failure both end in showTrackInfo, a failure with the empty result.
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.url});
          } else {
            showTrackInfo(item, TrackResult.empty());
          }
        } else {
          gettingTrackInfo = item;
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfoException(String description) {
              showTrackInfo(item, TrackResult.empty());
            }

            @Override
            public void onComplete(TrackResult trackResult) {
              showTrackInfo(item, trackResult);
            }
          };
          // Bundled assets are opened through the asset manager; any other non-live item is read
          // by LocalInfoTask from its URL.
          if (item.isLocalAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = assetInfoTask;
            try {
              String audioFile = item.url;
              String folder = (playlist != null) ? playlist.folder : null;
              // A folder of sounds with URL a.mp3 opens sounds/a.mp3; a null or empty folder opens
              // the URL as it is.
              String assetPath = folder != null && !"".equals(folder)
                  ? folder + "/" + audioFile : audioFile;
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }

          } else {
            LocalInfoTask localInfoTask = new LocalInfoTask(callback);
            trackInfoTask = localInfoTask;
            localInfoTask.execute(new String[]{item.url});
          }
        }
      } else {
        // With nothing to look up, the progress dialog is simply closed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Background pass over the playlist that brings cache entries in line with the files on disk and
   * with playback. activity must be set before execute, and the work reads the activity's fields
   * from the worker thread.
   */
  final class CacheSyncTask extends AsyncTask {
    // Owning activity.
    Audio185941 activity;

    /**
     * Brings the cache state of every playlist item in line with the cached files and
     * the current playback state.
     *
     * @param args not used
     * @return whether the list needs to be refreshed
     */
    @Override
    protected final Object doInBackground(Object[] args) {
      boolean refreshRequired = false;
      if (activity.playlist != null &&
          activity.audioCacheService != null) {
        // Downloaded flags are cleared when isCleanupEnabled is false or the file is gone. Queued
        // items are downloaded again when isPrefetchEnabled is true.
        final boolean cacheEnabled = CachePolicy.isCleanupEnabled();
        final boolean resumeQueued = CachePolicy.isPrefetchEnabled();

        boolean isPlaying = false;
        if (activity.audioService != null) {
          // Counts as playing when the service holds this playlist. Otherwise the current item is
          // AudioItem.empty(), which each row is compared with.
          isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int n = activity.playlist.size();
          for (int i = 0; i < n; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // A row marked downloaded whose file is gone loses the flag, and the list is
                  // marked for refresh.
                  if (!cacheEnabled || !(activity.isCachedFile(uri))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    refreshRequired = true;
                  }
                }
                CacheState cacheState = cacheItem.state;
                // A queued row restarts its download. Otherwise a row still marked playing or
                // streaming that is not the service's current track is set back to STOPPED.
                if (resumeQueued && cacheState == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.audioCacheService.download(item.url, false, false);
                  }
                } else {
                  if (cacheState == CacheState.PLAYING ||
                      cacheState == CacheState.STREAMING) {
                    if (!isPlaying || !isCurrentItem) {
                      activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                      refreshRequired = true;
                    }
                  }
                }
              }
              // The service's current track gets STREAMING, PLAYING or PAUSED from the live
              // service state.
              if (isPlaying && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                    refreshRequired = true;
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                    refreshRequired = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                  refreshRequired = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the downloaded flags are checked.
          int n = activity.playlist.size();
          for (int i = 0; i < n; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (!cacheEnabled || !(activity.isCachedFile(uri))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    refreshRequired = true;
                  }
                }
              }
            }
          }
        }
      }

      return new Boolean(refreshRequired);
    }

    @Override
    protected final void onPostExecute(Object result) {

      Boolean refreshRequired = (Boolean) result;
      // A cancelled task leaves the list alone; otherwise the rows redraw when any state changed.
      if (!isCancelled()) {
        if (refreshRequired) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
