/*
 * Shows a playlist of audio tracks in a RecyclerView above a strip of music controls, and drives
 * playback by sending action intents to a bound AudioService, updating the seekbar, times, title
 * and buttons from its broadcasts. The playlist is either built at once from string-array
 * resources or, when expandable, loaded or expanded by Audio187739_PlaylistManager, whose
 * broadcasts install it and sync it with the service. Row context menus set ringtones through
 * SetRingtoneService after permission steps, share tracks, show info dialogs and manage
 * AudioCacheService downloads. onStart binds and registers receivers and onStop undoes both, while
 * shuffle and repeat modes persist in one preferences file.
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
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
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
 * Activity that lists the tracks of a playlist and controls their playback through an {@link AudioService} object.
 */

public class Audio187739 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * the current playlist
   */
  private Playlist playlist;

  /**
   * cleared when the cache service disconnects
   */
  private CacheBinding cacheConnectionState;

  /**
   * the refresh menu item
   */
  private MenuItem refreshMenuItem;

  /**
   * a label for the current time
   */
  private TextView currentTimeView;

  /**
   * a label for the total time
   */
  private TextView totalTimeView;

  /**
   * the receiver for broadcasts from the AudioService object
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * the receiver for broadcasts from the SetRingtoneService object
   */
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * the receiver for broadcasts from the PlaylistManager object
   */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * whether we are bound to the AudioService object
   */
  private boolean serviceBound;

  /**
   * whether a bind to the AudioService object is pending
   */
  private boolean serviceBindPending;

  /**
   * whether the context menu offers setting a track as the ringtone
   */
  private boolean ringtoneEnabled = true;

  /**
   * whether the context menu offers setting a track as the notification sound
   */
  private boolean notificationEnabled = true;

  /**
   * whether the context menu offers setting a track as the alarm sound
   */
  private boolean alarmEnabled = true;

  /**
   * whether the context menu offers sharing a track
   */
  private boolean shareEnabled = true;

  /**
   * whether the options menu offers sharing
   */
  private boolean shareMenuEnabled = true;

  /**
   * whether the next blink tick shows the "current time" display
   */
  private boolean blinkOn = false;

  /**
   * Blinks the "current time" display while paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    // Runs on each tick of the blink timer, which onServiceConnected, the Paused broadcast and a
    // loaded playlist start while playback is paused; the Preparing, Stopped and Playing
    // broadcasts stop it and force the label visible again.
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // The view state is chosen from the flag before it is flipped, so successive ticks
        // alternate: a false flag hides the label and sets the flag, and the next tick shows it
        // again.
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Set true when the activity hands over a non-configuration instance and reset in onPause.
   */
  private boolean retainingInstance;

  /**
   * the track info view, which holds the child views being updated
   */
  private View trackInfoView;

  /**
   * The swatch colour reported by onToolbarSwatchReady, painted behind the music controls; -1
   * swatches are ignored and leave it unchanged.
   */
  private int toolbarColor;
  /**
   * -1 means the theme colour has not been looked up yet; onCreate fills it once, and the share
   * actions pass it to ColorUtils.getAppName for the fallback text.
   */
  int themeColor = -1;
  /**
   * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
   * activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Holds the pending ringtone kind across permission dialogs and the system settings screen: 1
   * ringtone, 2 notification sound, 3 alarm sound, -1 nothing pending. It is also used as the
   * request code for the storage permission request.
   */
  private int pendingPermissionCode = -1;
  /**
   * Playlist index of the track the pending ringtone request applies to, or -1 when none is
   * pending; read again by onActivityResult and onRequestPermissionsResult.
   */
  private int pendingItemIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single toast is created lazily and reused by showToast, so a new message replaces the text
   * of the one on screen instead of queuing another.
   */
  private Toast toast = null;

  /**
   * Builds the now playing text for sharing a track.
   *
   * @param item an AudioItem object
   * @return the new now playing text
   */
  private String buildNowPlayingText(AudioItem item)
  {
    // Build now playing text...
    String s = "";
    // A null item falls through to an empty string, which still goes through the listening_to
    // format at the end.
    if (item != null)
    {
      // ...with the track title:
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        s = title;
        // Get the artist/album/year...
        String artist = item.artist;
        boolean hasArtist = artist != null && artist.length() > 0;
        String album = item.album;
        boolean hasAlbum = album != null && album.length() > 0;
        String year = item.year;
        boolean hasYear = year != null && year.length() > 0;
        // Only the fields that are present are joined, separated by ", " inside one pair of
        // brackets. Example: title "Song", artist "Band", no album, year "2001" gives "Song (Band,
        // 2001)"; with only an album "Live" it gives "Song (Live)".
        if (hasArtist || hasAlbum || hasYear)
        {
          s += " (";
          if (hasArtist)
          {
            s += artist;
            if (hasAlbum)
              s += ", " + album;
            if (hasYear)
              s += ", " + year;
          }
          else
          {
            if (hasAlbum)
            {
              s += album;
              if (hasYear)
                s += ", " + year;
            }
            else
            {
              if (hasYear)
                s += year;
            }
          }
          s += ")";
        }
        // For a stream the URL follows after a space so the shared text points at the station,
        // e.g. "Song (Band) " plus the stream URL.
        if (item.isStream())
        {
          if (s.length() > 0)
            s += " ";
          s += item.url;
        }
      }
      else
      {
        // ...with just the filename, or nothing:
        String uri = item.url;
        // Without a title the track's URL is the whole text; with neither title nor URL the text
        // stays empty.
        if (uri != null && uri.length() > 0)
          s = item.url;
        else
          s = "";
      }
    }
    else
      s = "";
    // The assembled text is inserted into the listening_to string resource, so callers always
    // receive a formatted sentence even when the inner part is empty.
    return getString(R.string.listening_to, s);
  }

  /**
   * Records the request first so every later step (rationale dialog, permission callback) can
   * resume it, then runs setRingtone directly when storage writing is already granted. The type
   * doubles as the permission request code, which onRequestPermissionsResult maps back to a
   * RingtoneManager type.
   */
  private void saveWithPermission(int type, int index)
  {
    pendingPermissionCode = type;
    pendingItemIndex = index;
    // Storage permission is checked with the support library so the same call works on releases
    // with and without runtime permissions.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale should be shown, the request waits for the user's OK in a
      // confirm dialog; declining or cancelling clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // The same listener serves both buttons of showConfirmDialog, so the button argument
        // decides whether to request or to forget the pending request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(final DialogInterface dialog, final int button)
          {
            switch (button)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // Uses the stored field rather than the method argument because this runs later
                // from the dialog; the two hold the same value unless another request replaced it
                // in between.
                ActivityCompat.requestPermissions(Audio187739.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
                break;
              }
              default:
              {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(final DialogInterface dialog)
          {
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else
      {
        // No rationale needed: the permission is requested straight away with the ringtone kind as
        // request code.
        ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else
    {
      // Maps the ringtone kind 1, 2 or 3 onto the matching RingtoneManager type; any other value
      // does nothing here but still clears the pending request below.
      switch (type)
      {
        case 1:
        {
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2:
        {
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3:
        {
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      // The request is finished on this path, so the pending fields are reset to -1 to keep later
      // permission results from repeating it.
      pendingPermissionCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Starts the PlaylistManager service to load the saved playlist; it broadcasts back when done.
   *
   * @param maxAgeMillis the maximum age of the saved playlist (milliseconds)
   */
  private void startPlaylistLoad(final long maxAgeMillis)
  {
    // Load the playlist.
    Intent i = new Intent("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.action.LOAD", null, this, Audio187739_PlaylistManager.class);
    i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio187739_playlist.json");
    // The maximum age is forwarded as-is; onCreate passes 0 when track info is showing or being
    // fetched, and one day otherwise, as does onRestart.
    i.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(i);
  }

  /**
   * The running track info fetch, if any; cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The track whose info is being fetched; saved in the instance state so onCreate can tell that a
   * fetch was under way when the activity was recreated.
   */
  AudioItem trackInfoItem;
  /**
   * Compared against a live track's URL by isNewBadHtml to decide whether a remote info fetch is
   * started; saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * whether the track info dialog is showing
   */
  boolean showingTrackInfo;

  /**
   * Scroll offset of the description in the track info dialog, captured in onSaveInstanceState and
   * reapplied when the dialog is prepared; reset to 0 for each newly shown track.
   */
  int trackInfoScrollY;
  /**
   * This and the following trackInfo strings are the texts dialog 2 displays; onPrepareDialog
   * hides a section whose string is null or empty, and all of them survive recreation through the
   * saved instance state.
   */
  String trackInfoTitle;
  /**
   * The last text passed to setTrackTitle, kept so it can be saved and restored and so broadcasts
   * can tell whether the no_track placeholder is already showing.
   */
  private String statusText;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  private static boolean firstRun = true;

  /**
   * One static helper serves every instance when deciding whether the parent activity is
   * reachable.
   */
  private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent class names come from a string-array resource rather than being fixed in code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Whether this is a detail activity, which determines the default behavior for the parent activity navigation.
   *
   * @return false
   */
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Whether the parent activity can be reached from this one.
   *
   * @return true if the parent activity is reachable
   */
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared helper, passing this activity and the "material" style name.
    return navigationChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    // Label this activity reports for analytics.
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Builds the options menu from the layout resource and then trims it to what this screen
   * supports before passing it on to the superclass.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled the share item is forced onto the toolbar with its icon; otherwise
    // the item is removed so it cannot be chosen.
    if (shareMenuEnabled)
    {
      final MenuItem itemShare = menu.findItem(R.id.share);
      if (itemShare != null)
      {
        itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (itemShare != null)
        {
          itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          itemShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. If a refresh started before the menu
    // was built, startRefreshAnimation only set startProgressWhenReady, so the spinner is attached
    // here now that the item exists.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      // Clearing the reference makes start and stop of the refresh animation skip the item when
      // there is no refresh action.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the current shuffle and repeat modes in the options menu.
   *
   * @param menu the menu to prepare
   * @return the result of the superclass
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        // The checked sub-item follows the saved preference, not the live playlist: SEQUENTIAL
        // checks "off", any other mode checks "on".
        MenuItem check = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (check != null)
          check.setChecked(true);
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        // Read from preferences each time the menu is prepared, so changes made through the
        // toolbar indicator buttons are reflected too.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int menuItemId;
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            menuItemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            menuItemId = R.id.repeat_mode_all;
            break;
          }
          // Any mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
          default:
          {
            // RepeatMode.OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
          }
        }
        MenuItem check = subMenu.findItem(menuItemId);
        if (check != null)
          check.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Processes the options menu items.
   *
   * @param item the item that was selected
   * @return true if the item was processed
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean processed = false;
    String text;
    // Each handled case sets processed so the superclass is consulted only for items this switch
    // leaves unprocessed, including the shuffle items.
    switch (item.getItemId())
    {
      case R.id.share:
      {
        Intent intent;
        String nowPlaying = "";
        // While the service has a prepared player its live title is used, skipping the no_track
        // placeholder; a stream's URL is appended after a space.
        if (audioService != null && audioService.isPlayerReady())
        {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.isStream())
          {
            if (nowPlaying.length() > 0)
              nowPlaying += " ";
            nowPlaying += track.url;
          }
        }
        else
        {
          // Without a ready player the text is built from the activity playlist's current track,
          // if one is selected (index not -1).
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem item1 = playlist.currentItem();
            nowPlaying = buildNowPlayingText(item1);
          }
        }
        // When nothing could be described, the share text names the app instead, e.g. listening_to
        // filled with the app name.
        final String text1 = nowPlaying.length() == 0 ? getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor)) : nowPlaying;
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text1);
        startActivity(intent);
        processed = true;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          // Stop is sent as an intent to the service's own class and stop action; without a bound
          // service the item is still treated as handled.
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        processed = true;
        break;
      }
      case R.id.refresh:
      {
        // Saves the scroll position and player state first, then asks the playlist manager to
        // rebuild the list, which also starts the refresh spinner.
        savePreferences();
        expandPlaylist();
        processed = true;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        // Returns false to allow normal menu processing to proceed.
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Returns false to allow normal menu processing to proceed.
        break;
      }
      case R.id.repeat_mode_off:
      {
        // Repeat changes are applied only when a playlist exists; otherwise the item is left to
        // the superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      }
      case R.id.goto_current_track:
      {
        // This action only shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      }
    }
    // Unprocessed items fall through to the superclass so its own items, such as toolbar
    // navigation, still work.
    return processed || super.onOptionsItemSelected(item);
  }

  /**
   * Called from info-task callbacks, possibly off the UI thread, so the dialog work is posted to
   * the handler. The task and item references are cleared first, which also stops
   * onSaveInstanceState from treating the fetch as still pending.
   */
  private void showTrackInfo(final AudioItem trackItem, final TrackResult info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed, not just dismissed, so the next request builds a fresh
          // one through onCreateDialog.
          removeDialog(3);
          // TrackResult.empty() is compared by identity, so only that exact instance counts as no
          // data, alongside null.
          if (info != null && info != TrackResult.empty())
          {
            // With a non-empty summary the title becomes the track title, two line breaks and the
            // summary, e.g. "Station" + blank line + "Now: Song".
            String crLf = System.getProperty("line.separator");
            if (info.summary().length() > 0)
              trackInfoTitle = trackItem.title + crLf + crLf + info.summary();
            else
              trackInfoTitle = trackItem.title;
            // Five lines are built for the stream section: online or offline status, current and
            // unique listeners, peak, maximum and bitrate, each formatted through its string
            // resource.
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crLf;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crLf;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + crLf;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + crLf;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
          }
          else
          {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared because the stream path never fills them, so the
          // dialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          // The flag is set before showing so onSaveInstanceState and onPrepareDialog treat the
          // dialog as visible.
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(trackItem.url);
        }
      });
    }
  }

  /**
   * Called when a list row is clicked.
   *
   * @param position item index
   */
  @Override
  public void onTrackSelected(int position)
  {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position >= 0)
    {
      playTrack(position);
    }
  }

  /**
   * Fills the context menu of a list row.
   *
   * @param menu the menu to update
   * @param position the item index
   */
  @Override
  public void onCreateRowContextMenu(ContextMenu menu, int position)
  {
    // Rows outside the playlist get no menu. The group id of each entry encodes the action and the
    // item id carries the row position, which onContextItemSelected reads back.
    if (playlist != null && playlist.isInRange(position))
    {
      AudioItem track = playlist.getItem(position);
      if (track != null)
      {
        // Only a row that resolves to a track offers track info (group 6); a null track still gets
        // a generic header and the other entries.
        menu.setHeaderTitle(track.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a telephony radio, since a phone-less device cannot use a
      // ringtone.
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Processes the context menu items of a list row.
   *
   * @param item the menu item that came from the context menu
   * @return true if the menu item was processed
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean processed;
    // The item id is the row position set when the menu was built; -1 means the item did not come
    // from a row menu and is handed to the superclass.
    int itemIndex = item.getItemId();
    if (itemIndex != -1)
    {
      // The group id chooses the action; every recognised group marks the item processed even when
      // its own conditions skip the work.
      switch (item.getGroupId())
      {
        // Ringtone.
        case 1:
        {
          if (ringtoneEnabled)
          {
            // On Android 6 and later, changing system sounds first needs the write-settings grant;
            // requestWriteSettingsPermission keeps the request pending so onActivityResult can
            // resume it after the settings screen.
            if (canWriteSettings())
              saveWithPermission(1, itemIndex);
            else
              requestWriteSettingsPermission(1, itemIndex);
          }
          break;
        }
        // Notification sound.
        case 2:
        {
          if (notificationEnabled)
          {
            if (canWriteSettings())
              saveWithPermission(2, itemIndex);
            else
              requestWriteSettingsPermission(2, itemIndex);
          }
          break;
        }
        // Alarm sound.
        case 3:
        {
          if (alarmEnabled)
          {
            if (canWriteSettings())
              saveWithPermission(3, itemIndex);
            else
              requestWriteSettingsPermission(3, itemIndex);
          }
          break;
        }
        case 4:
        {
          if (shareEnabled)
          {
            // Sharing a row uses the same text builder and app-name fallback as the options menu
            // share, but for the selected row rather than the current track.
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem track = playlist.getItem(itemIndex);
              if (track != null)
              {
                String nowPlaying = buildNowPlayingText(track);
                final String text1 = nowPlaying.length() == 0 ? getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor)) : nowPlaying;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text1);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
              startActivity(intent);
          }
          break;
        }
        // Track info.
        case 6:
        {
          // The track is stored and dialog 3 is shown; onPrepareDialog for that dialog starts the
          // actual fetch.
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null)
            {
              track.source.isLive();
              trackInfoItem = track;
              showDialog(3);
            }
          }
          break;
        }
        // Download with autoplay.
        case 11:
        {
          // Downloads are only queued for downloadable, non-live tracks. A bound cache service is
          // called directly; otherwise the same request is sent as a start intent with the URL and
          // the autoplay flag.
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null && track.isDownloadable() && !track.source.isLive())
            {
              if (audioCacheService != null)
              {
                // The third argument is the autoplay flag, true here and false in the plain
                // download case below.
                audioCacheService.download(track.url, false, true);
              }
              else
              {
                final Intent getIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                getIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", track.url);
                getIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                startService(getIntent);
              }
            }
          }
          break;
        }
        // Download.
        case 12:
        {
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null && track.isDownloadable() && !track.source.isLive())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(track.url, false, false);
              }
              else
              {
                final Intent getIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                getIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", track.url);
                getIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                startService(getIntent);
              }
            }
          }
          break;
        }
        // Cancel download.
        case 13:
        {
          // Cancelling needs the bound cache service; without it the request is dropped.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null)
              audioCacheService.cancelDownload(track.url);
          }
          break;
        }
        // Play song.
        case 14:
        {
          // Groups 14 and 15 both go through playTrack; the choice between playing and streaming
          // is left to the service.
          playTrack(itemIndex);
          break;
        }
        // Stream song.
        case 15:
        {
          playTrack(itemIndex);
          break;
        }
        // Pause song.
        case 16:
        {
          // Pause and stop apply only when the service is playing this same playlist and the row
          // is selectable; otherwise the item is ignored.
          if (audioService != null && playlist != null)
          {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean current = playlist.isSamePlaylist(svcPlaylist) && playlist.isSelectable(itemIndex);
            if (current)
            {
              // Resetting startIndex and turning off auto-start before the action means the
              // service does not begin another track on its own.
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(i);
            }
          }
          break;
        }
        // Stop song.
        case 17:
        {
          if (audioService != null && playlist != null)
          {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean current = playlist.isSamePlaylist(svcPlaylist) && playlist.isSelectable(itemIndex);
            if (current)
            {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(i);
            }
          }
          break;
        }
        // Restart song.
        case 18:
        {
          // Restart seeks the current track to 0 and resets its cached progress; for a track that
          // is not current only the cached progress is reset, and only with a bound cache service.
          // The list is redrawn when something changed.
          if (audioService != null && playlist != null)
          {
            boolean redraw = false;
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean current = playlist.isSamePlaylist(svcPlaylist) && playlist.isSelectable(itemIndex);
            if (current)
            {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
                audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
              redraw = true;
            }
            else
            {
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
                redraw = true;
              }
            }
            if (redraw)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        // Delete offline file.
        case 19:
        {
          // Deleting the offline copy goes through the bound cache service if there is one,
          // otherwise through a delete intent carrying the track URL.
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteCachedFile(track.url);
              }
              else
              {
                final Intent deleteIntent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", track.url);
                startService(deleteIntent);
              }
            }
          }
          break;
        }
        default:
        {
          // Unknown groups return the superclass result directly, skipping the processed flag
          // below.
          return super.onContextItemSelected(item);
        }
      }
      processed = true;
    }
    else
    {
      processed = super.onContextItemSelected(item);
    }
    return processed;
  }

  /**
   * Brings the cache states of the playlist's tracks in line with the files and the playback state.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before the task runs; doInBackground reads the playlist and both services
     * through it.
     */
    Audio187739 activity;

    /**
     * Runs off the UI thread and returns whether any cache entry changed, so onPostExecute knows
     * whether to redraw. The loop checks isCancelled on each track so onStop can cut it short.
     */
    @Override
    protected final Object doInBackground(final Object[] args)
    {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        boolean autoDelete = CachePolicy.isCleanupEnabled();
        boolean autoDownload = CachePolicy.isPrefetchEnabled();
        if (activity.audioService != null)
        {
          // When the service plays a different playlist, currentTrack is the empty item, so no
          // track here is treated as the current one.
          boolean sameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.url;
              boolean isCurrentTrack = track.isSameTrack(currentTrack);
              CacheItem item = null;
              boolean contains = activity.audioCacheService.contains(uri);
              if (contains)
              {
                item = activity.audioCacheService.getItem(uri);
                if (item.downloaded)
                {
                  boolean fileExists =
                    autoDelete && activity.audioCacheService != null && uri != null && uri.length() > 0 && (new File(activity.audioCacheService.getFilePath(uri)))
                      .exists();
                  if (!fileExists)
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState status = item.state;
                // With prefetch on, queued entries are downloaded, except live streams and tracks
                // that cannot be downloaded.
                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !(track.source.isLive()))
                    activity.audioCacheService.download(track.url, false, false);
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrentTrack))
                {
                  // An entry still marked playing or streaming that is no longer the service's
                  // current track is reset to stopped.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's cache state mirrors the service: streaming or playing while
              // playing, paused while paused; any other state leaves it untouched.
              if (sameAs && isCurrentTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else
                {
                  if (activity.audioService.isPaused())
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          // Without an audio service only the downloaded flags are checked; play states are left
          // alone.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.url;
              boolean contains = activity.audioCacheService.contains(uri);
              if (contains)
              {
                CacheItem item = activity.audioCacheService.getItem(uri);
                if (item.downloaded)
                {
                  boolean fileExists =
                    autoDelete && activity.audioCacheService != null && uri != null && uri.length() > 0 && (new File(activity.audioCacheService.getFilePath(uri)))
                      .exists();
                  if (!fileExists)
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService service = activity.audioCacheService;
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * A cancelled task never redraws, and a run that changed nothing leaves the list alone to
     * avoid needless rebinding.
     */
    @Override
    protected final void onPostExecute(final Object result)
    {
      Boolean changedFlag = (Boolean) result;
      if (!isCancelled())
      {
        if (changedFlag.booleanValue())
        {
          if (activity.recyclerView != null)
          {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Sets up the controls and the list, restores the saved state and loads or builds the playlist.
   *
   * @param savedInstanceState the saved state, or null
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio187739_activity_title);
    // The controls are inflated from a stub; NO_ID as inflated id lets the inflated root keep the
    // id from its own layout, which later lookups by that id rely on.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    // Set up the buttons.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    // All transport and mode buttons route to this activity's onClick, which switches on the view
    // id.
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
    if (previousButton != null)
      previousButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The recycler view must exist in the layout; it is used without a null check here and in
    // several handlers.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The theme colour is looked up only once per instance.
    if (themeColor == -1)
    {
      themeColor = ColorUtils.getThemeColor(this);
    }

    boolean getTrackInfo = false;
    // Restores dialog, status and refresh state after recreation. A non-null trackInfoItem means
    // an info fetch was running, which later forces a fresh playlist load.
    if (savedInstanceState != null)
    {
      String text;
      Bundle instance = savedInstanceState;
      showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
      lastBadHtml = instance.getString("LastBad7Html");
      trackInfoItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
      getTrackInfo = trackInfoItem != null;
      trackInfoTitle = instance.getString("TrackInfoTitle");
      trackInfoAlbum = instance.getString("TrackInfoAlbum");
      trackInfoArtist = instance.getString("TrackInfoArtist");
      trackInfoYear = instance.getString("TrackInfoYear");
      trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
      trackInfoDescription = instance.getString("TrackInfoDescription");
      trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
      statusText = instance.getString("StatusText");
      if (statusText != null)
      {
        text = statusText;
        // Restoring the status text also writes it into the title view.
        setTrackTitle(text);
      }
      startProgressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = instance.getBoolean("NeedRefreshAction");
      playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
    }

    // Only a fresh start may auto-play the first track; a recreated activity keeps whatever the
    // service is doing.
    needsInitialLoad = savedInstanceState == null;

    // If the manager is idle: an expandable playlist is loaded from its saved file, with maximum
    // age 0 while track info is involved and one day otherwise; a fixed playlist is built from
    // resource arrays at once and shown.
    if (!Audio187739_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio187739_track_types, R.array.Audio187739_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        startPlaylistLoad(showingTrackInfo || getTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Key shared with expandPlaylist so both paths build playlists the service can recognise
        // as the same one.
        expander.key = "Audio187739" + "/playlist_" + "660936_341420_187739";
        expander = expander.fromResources(this, R.array.Audio187739_track_files, R.array.Audio187739_track_titles, R.array.Audio187739_track_descriptions, R.array.Audio187739_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else
    {
      // While the manager is busy its broadcast will deliver the playlist; on a fresh start the
      // refresh flags are recomputed, and a running expansion restarts the spinner.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio187739_track_types, R.array.Audio187739_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio187739_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.load(this, adLayout);

    // Records the display rotation at creation time.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 makes the colours come from the toolbar theme until a swatch arrives in
    // onToolbarSwatchReady.
    applyThemeColors(-1);
  }

  /**
   * Cancels an unfinished info fetch and drops the service reference so callbacks after
   * destruction find nothing to act on.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  protected void onPause()
  {
    // Saves scroll position and player state each time the activity leaves the foreground.
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    // Dialog 2 is filled from the trackInfo fields every time it is shown; dialog 3 starts
    // fetching the info for trackInfoItem.
    super.onPrepareDialog(id, dialog);
    // Dialog 2 shows the track info.
    if (id == 2)
    {
      // Needs the view inflated in onCreateDialog; each of the five sections below shows heading,
      // divider and text only when its string is non-empty and hides all three otherwise.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          // An empty title is replaced by the track_has_no_title string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleView.setText(trackInfoTitle);
          else
            titleView.setText(getString(R.string.track_has_no_title));
        }

        {
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistView != null)
            {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistView != null)
              artistView.setVisibility(View.GONE);
          }
        }

        {
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumView != null)
            {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumView != null)
              albumView.setVisibility(View.GONE);
          }
        }

        {
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearView != null)
            {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearView != null)
              yearView.setVisibility(View.GONE);
          }
        }

        {
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastView != null)
            {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastView != null)
              shoutcastView.setVisibility(View.GONE);
          }
        }

        {
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionView != null)
            {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);

              // The scroll is posted because the dialog has not been laid out yet; scrolling
              // immediately would have no content height to move within.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionView != null)
              descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else
    {
      // Dialog 3 is shown while the track info is being fetched.
      if (id == 3)
      {
        // Copied to a final local so the callbacks keep the track even after the field is cleared.
        final AudioItem trackItem = trackInfoItem;
        if (trackItem != null)
        {
          // Live streams fetch remote status only when their URL differs from lastBadHtml;
          // otherwise the dialog shows at once with the empty result, i.e. title only.
          boolean live = trackItem.source.isLive();
          if (live)
          {
            if (isNewBadHtml(trackItem.url))
            {
              trackInfoItem = trackItem;
              TrackInfoCallback listener = new TrackInfoCallback()
              {
                @Override
                public void onComplete(TrackResult info)
                {
                  showTrackInfo(trackItem, info);
                }

                @Override
                public void onTrackInfoException(String error)
                {
                  showTrackInfo(trackItem, null);
                }
              };
              // The task is stored so cancelling the progress dialog or destroying the activity
              // can stop it.
              RemoteInfoTask streamInfoTask = new RemoteInfoTask(listener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[] {trackItem.url});
            }
            else
            {
              showTrackInfo(trackItem, TrackResult.empty());
            }
          }
          else
          {
            // Files use tag metadata: artist, album and year from the result, falling back to
            // empty strings on error.
            trackInfoItem = trackItem;
            TrackInfoCallback listener = new TrackInfoCallback()
            {
              @Override
              public void onComplete(TrackResult result)
              {
                onTrackInfo(result.title, result.album, result.artist, result.year);
              }

              @Override
              public void onTrackInfoException(String error)
              {
                onTrackInfo(null, "", "", "");
              }

              // Shared completion path for both file tasks; it clears the task and item and posts
              // the dialog switch to the UI thread.
              private void onTrackInfo(final String title, final String album, final String artist, final String year)
              {
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(3);
                      // An empty or missing tag title falls back to the playlist's title for the
                      // track.
                      trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                      trackInfoAlbum = album;
                      trackInfoArtist = artist;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = trackItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };
            // Bundled assets are opened through the asset manager; other tracks are handled by
            // LocalInfoTask from their URL.
            if (trackItem.isLocalAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try
              {
                String uri = trackItem.url;
                String folder = (playlist != null) ? playlist.folder : null;
                // The playlist folder prefixes the asset name when set, e.g. folder "sounds" and
                // URL "a.mp3" open "sounds/a.mp3"; an empty folder uses the URL alone.
                String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
              }
              catch (IOException e)
              {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      showTrackInfo(trackItem, null);
                    }
                  });
                }
              }
            }
            else
            {
              LocalInfoTask remoteTask = new LocalInfoTask(listener);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[] {trackItem.url});
            }
          }
        }
        else
        {
          // No track to fetch, so the progress dialog is just removed.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3);
              }
            });
          }
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int dialog)
  {
    Dialog configuredDialog;
    switch (dialog)
    {
      // Fetching the track info.
      case 3:
      {
        // The indeterminate progress dialog shown while info is fetched; cancelling it stops the
        // task and removes the dialog.
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        };
        pDialog.setOnCancelListener(listener);
        configuredDialog = pDialog;
        break;
      }
      // Track info.
      case 2:
      {
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(final DialogInterface dialog, final int button)
          {
            // Closing the dialog by either the OK button or cancel clears the flag, so it is not
            // reopened after recreation.
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener);
        configuredDialog = builder.create();
        break;
      }
      default:
      {
        configuredDialog = super.onCreateDialog(dialog);
        break;
      }
    }
    return configuredDialog;
  }

  private void showToast(String message)
  {
    // Null or empty messages show nothing.
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button appears only when playback is running on this activity's playlist; exactly
    // one of the two buttons is visible afterwards.
    boolean showingPause = playing && isCurrentPlaylistActive();
    if (this.playButton == null)
    {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showingPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showingPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Selects the track in the activity playlist and, only when the adapter yields an item and the
   * service is bound, hands the playlist to the service and asks it to play that index.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (currentItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateSeekBar look it up again and fill it from the
      // service's new title.
      trackTitleView = null;
      // Without a bound service the play intent is also used to bind; once connected,
      // onServiceConnected updates the seekbar.
      if (!serviceBound)
      {
        serviceBindPending = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setTrackTitle(String text)
  {
    // Kept even when the view is missing, so the text can be saved and restored.
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  private String getRingtoneTypeName(int itemType)
  {
    // Gives the user-facing name for a RingtoneManager type; any other type throws
    // IllegalArgumentException.
    String itemTypeName;
    switch (itemType)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        itemTypeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        itemTypeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        itemTypeName = getString(R.string.alarm_sound);
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + itemType);
      }
    }
    return itemTypeName;
  }

  private void setCurrentTimeText(String text)
  {
    // The views are looked up lazily and cached; onStop does not clear these two.
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Registered in onStart for the ringtone service's set and error broadcasts and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String rawAction = intent.getAction();
      if (!"com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(rawAction))
      {
        "com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(rawAction);
      }
    }
  }

  /**
   * Applies the shuffle mode to the activity playlist and the service's playlist, saves it under
   * PLAYLIST_MODE in the same preferences file loadShuffleMode reads, and shows the optional
   * message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // Switching to shuffle reorders the activity playlist immediately.
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (svcPlaylist != null)
    {
      svcPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service's playlist is reshuffled only if it does not already share its order with
        // the activity playlist, so both lists keep one order.
        boolean current = playlist != null ? svcPlaylist.sharesOrderWith(playlist) : false;
        if (!current)
          svcPlaylist.shuffle();
      }
    }
    // The indicator is updated before the preference is written.
    updateShuffleIndicator(shuffleMode);
    SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    // Sequential mode and unknown modes show the shuffle icon in the accent tint; shuffle keeps
    // the current icon and switches to the primary tint.
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE:
        {
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    // OFF and unknown modes show the repeat icon in the accent tint; ONE_TRACK shows the
    // repeat-one icon and ALL_TRACKS the repeat icon, both in the primary tint.
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      Drawable drawable;
      switch (repeatMode)
      {
        case OFF:
        {
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(drawable);
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          imageView.setImageDrawable(drawable);
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(drawable);
          imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(drawable);
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Updates the service and the activity playlist, the indicator and the REPEAT_MODE preference,
   * then shows the optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Sets a track as the ringtone, notification sound or alarm sound.
   *
   * @param index a track index
   * @param itemType a RingtoneManager type
   */
  private void setRingtone(int index, int itemType)
  {
    // External storage must be mounted; otherwise a message names the ringtone kind that could not
    // be set.
    String status = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(status))
    {
      if (playlist != null)
      {
        // An out-of-range index yields no item and the could-not-get-selected-item message.
        AudioItem item = playlist.isInRange(index) ? playlist.getItem(index) : null;
        if (item != null)
        {
          // Live streams cannot be used as a sound, and ringtones are refused on devices without
          // telephony; both show a message instead.
          if (item.source.isLive())
          {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(itemType)), Toast.LENGTH_LONG);
            toast.show();
          }
          else if (!hasTelephony() && itemType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
          }
          else
          {
            // The work is done by SetRingtoneService, which receives the track, the playlist
            // folder and the RingtoneManager type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", itemType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(itemType)), Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * whether the refresh progress indicator should start once the refresh action exists
   */
  private boolean startProgressWhenReady;
  /**
   * whether the options menu shows the refresh action
   */
  private boolean needRefreshAction;
  /**
   * whether the playlist can be expanded
   */
  private boolean playlistExpandable;
  /**
   * Tints for the controls; both are replaced in applyThemeColors, which onCreate calls.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  /**
   * Cached by updateSeekBar and read by progressRunnable and the broadcast handlers; cleared in
   * onStop.
   */
  private SeekBar seekBar;
  /**
   * Null means the title has to be looked up again, which updateSeekBar uses as a cue to fill it
   * from the service.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Starts the PlaylistManager service to expand the playlist; it broadcasts back when done.
   */
  private void expandPlaylist()
  {
    // Asks the playlist manager to rebuild the playlist from resources. The seed playlist carries
    // only the key, source, modes and class name; the manager gets the resource ids through extras
    // and saves the result after expanding.
    Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187739_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio187739" + "/playlist_" + "660936_341420_187739";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = getClass().getName();
    // The seed is handed over through the manager's static slot before the service is started,
    // because the intent carries only resource ids.
    Audio187739_PlaylistManager.setLoadedPlaylist(expander.build());
    // Tell the service how to get the playlist entries.
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187739_track_files);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187739_track_titles);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187739_track_descriptions);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187739_track_types);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio187739_playlist.json");
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the spinner, or defers it via startProgressWhenReady until the options menu exists.
    startRefreshAnimation();
  }

  private void startRefreshAnimation()
  {
    // Without a menu item yet the request is remembered; onCreateOptionsMenu starts the spinner
    // once the refresh item exists.
    if (refreshMenuItem != null)
    {
      MenuItem item = refreshMenuItem;
      MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItem item = refreshMenuItem;
      // Clearing the action view restores the plain refresh icon; the deferred flag is cleared as
      // well so a later menu build does not start a spinner.
      MenuItemCompat.setActionView(item, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * whether the first track should be played once the playlist and the service are ready
   */
  private boolean needsInitialLoad;
  /**
   * Created when the activity is constructed, so posted runnables run on the UI thread; the
   * info-task callbacks use it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int lastRotation = -1;

  /**
   * Explains the need for the write-settings grant and, on OK, opens the system screen for this
   * package with request code 50. onActivityResult then resumes the pending request; declining or
   * cancelling clears it.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    pendingPermissionCode = type;
    pendingItemIndex = index;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int button)
      {
        switch (button)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          {
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
            break;
          }
          default:
          {
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(final DialogInterface dialog)
      {
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Updates the seekbar from the service.
   */
  private void updateSeekBar()
  {
    // Looks the seekbar up again each time and caches it. It is enabled only when the service
    // plays this playlist; otherwise it is disabled and left alone.
    SeekBar seekBar = Audio187739.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      AudioService svc = audioService;
      if (svc != null && isCurrentPlaylistActive())
      {
        seekBar.setEnabled(true);
        // With a prepared player, the bar's range is the track duration and both time labels are
        // refreshed; a position or duration of -1 shows "0:00". While playing, progressRunnable is
        // scheduled one second ahead to keep the bar moving.
        if (svc.isPlayerReady())
        {
          seekBar.setMax(svc.getDuration());
          // The title is pulled from the service only when the cached title view was dropped, e.g.
          // by playTrack or onStop.
          if (trackTitleView == null)
          {
            String text = svc.getTitle();
            setTrackTitle(text);
          }
          int position = svc.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = svc.getDuration();
          if (duration != -1)
          {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }
          if (svc.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each update. Only user drags seek, and only while
        // this playlist is active; the time label follows the thumb either way.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser)
          {
            AudioService service = audioService;
            if (fromUser && service != null)
            {
              if (isCurrentPlaylistActive())
                service.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar1)
          {
            // Do nothing.
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar1)
          {
            // Do nothing.
          }
        };
        seekBar.setOnSeekBarChangeListener(listener);
        // The play and pause buttons are synced with the service state on every update.
        updatePlayPauseButtons(svc.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Updates the seekbar and the current time every second while playing.
   */
  private Runnable progressRunnable = new Runnable()
  {
    // Reschedules itself every 1000 ms while the service is playing, so the loop ends by itself on
    // pause or stop and is restarted by updateSeekBar.
    @Override
    public final void run()
    {
      AudioService audioService = Audio187739.this.audioService;
      if (audioService != null)
      {
        SeekBar seekBarLocal = seekBar;
        if (seekBarLocal != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBarLocal.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBarLocal.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            int delay = 1000;
            seekBarLocal.postDelayed(progressRunnable, delay);
          }
        }
      }
    }
  };

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track and playback state.
   *
   * @param newPlaylist the playlist for the service
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Hands a newly loaded playlist to the service without losing its place. If the service plays
    // a playlist that neither matches the activity's nor is the same as the new one, it returns
    // without changes.
    if (audioService != null && newPlaylist != null)
    {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null)
      {
        Playlist.validateState();
        if (!svcPlaylist.matches(playlist))
        {
          if (!svcPlaylist.isSamePlaylist(newPlaylist))
            return;
          // The service plays this playlist: find its current track in the new list.
          int playIndex = svcPlaylist.getCurrentIndex();
          if (playIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(playIndex), audioService.getCurrentItem()))
          {
            AudioItem track = audioService.getCurrentItem();
            if (track != null)
            {
              playIndex = newPlaylist.indexOf(track);
              if (playIndex == -1)
                playIndex = newPlaylist.indexOf(track.url);
            }
            else
            {
              playIndex = -1;
            }
          }
          // Only a found, in-range index is applied; -1 leaves the new playlist's own current
          // index.
          if (newPlaylist.isInRange(playIndex))
            newPlaylist.setCurrentIndex(playIndex);
        }
        // The new playlist takes over the service's playback state so the list shows the right
        // state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // trackInfoItem is saved only while a fetch is under way, which onCreate treats as an
    // unfinished request.
    super.onSaveInstanceState(savedInstanceState);
    if (trackInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view because the field is only updated here.
    if (showingTrackInfo && trackInfoView != null)
    {
      final View savedView = trackInfoView.findViewById(R.id.scrollview);
      if (savedView != null)
      {
        trackInfoScrollY = savedView.getScrollY();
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
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that the activity is being recreated for a configuration change before the
    // superclass supplies the instance.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Binds to the audio service and registers the broadcast receivers.
   */
  @Override
  protected void onStart()
  {
    // Binds the audio service unless a bind exists or is pending, registers the three receivers
    // once each (null checks stop double registration), then refreshes the seekbar. onStop
    // reverses each step.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    boolean mustStart = !serviceBound && !serviceBindPending;
    if (mustStart)
    {
      serviceBindPending = true;
      Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this, AudioService.class);
      // The bind intent carries player type 0 and the service's start action.
      intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
      filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
      filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
      filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
      "com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
        "com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
        "com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
        "com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
        "com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch colour; then only the text colour is applied.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * Colors the music controls.
   *
   * @param textColor the text color, or -1 to take it from the toolbar theme
   */
  private void applyThemeColors(int textColor)
  {
    // With -1 the primary tint comes from the toolbar theme attribute, if it resolves; otherwise
    // the given text colour is used.
    if (textColor == -1)
    {
      int res = 0;
      res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (res != 0)
      {
        primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, res));
      }
    }
    else
    {
      primaryColor = textColor;
    }
    // The accent starts as the primary tint and is replaced by a theme-derived colour when the
    // theme attribute resolves; the shuffle and repeat indicators use the accent, all other
    // controls the primary tint.
    accentColor = primaryColor;
    int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (res != 0)
    {
      accentColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, res), primaryColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(primaryColor);
    TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
    if (currentTimeLabel != null)
      currentTimeLabel.setTextColor(primaryColor);
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
    if (totalTimeLabel != null)
      totalTimeLabel.setTextColor(primaryColor);
  }

  @Override
  protected void onStop()
  {
    // An expandable playlist is saved unless the manager is already saving or expanding it. The
    // cache task is cancelled, the service unbound, the receivers unregistered and cached views
    // cleared, so onStart can rebuild everything.
    super.onStop();
    if (playlistExpandable)
    {
      boolean saved = Audio187739_PlaylistManager.isSavingOrExpanding(this);
      if (!saved)
      {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      // Both bind flags are reset so the next onStart binds again.
      serviceBound = false;
      serviceBindPending = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Checks the saved playlist again when the activity comes back.
   */
  @Override
  protected void onRestart()
  {
    // On return to the foreground an expandable playlist is refreshed by its saved status:
    // EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day maximum age.
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio187739_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Saves the first fully visible row, the player state and the current track index in the
   * activity's private preferences; refreshList scrolls back to the saved row.
   */
  private void savePreferences()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // With no fully visible row the position is INVALID_POSITION, which is stored as 0.
      if (listIndex == AdapterView.INVALID_POSITION)
        listIndex = 0;
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            int currentIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentIndex);
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Continues a pending ringtone request once the settings permission screen returns.
   *
   * @param requestCode the request code
   * @param resultCode the result code
   * @param data the intent data
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the write-settings screen. With the grant, a still-pending ringtone
    // request continues through the storage step; without it the request is dropped.
    switch (requestCode)
    {
      // Write settings permission screen.
      case 50:
      {
        if (canWriteSettings())
        {
          if (pendingPermissionCode != -1 && pendingItemIndex != -1)
          {
            saveWithPermission(pendingPermissionCode, pendingItemIndex);
          }
        }
        else
        {
          pendingPermissionCode = -1;
          pendingItemIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Continues a pending ringtone request once the storage permission is granted.
   *
   * @param requestCode the request code
   * @param permissions permissions being requested
   * @param grantResults result codes for the requested permissions
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the ringtone kind from saveWithPermission, mapped to its RingtoneManager
    // type. Only a granted first result sets the sound, using the stored item index.
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared whatever the outcome, including codes handled by the
    // superclass.
    pendingPermissionCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Loads the saved shuffle mode.
   *
   * @return the shuffle mode
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    // valueOf on the saved name throws for an unknown name; a missing entry defaults to
    // SEQUENTIAL. The playlist and service fallbacks apply only if no preferences object is
    // returned.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    // Same lookup as for the shuffle mode, with key REPEAT_MODE and OFF as default.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Checks the audio service's playlist against this activity's playlist.
   *
   * @return true if the audio service plays this activity's playlist; else false
   */
  private boolean isCurrentPlaylistActive()
  {
    boolean current;
    AudioService svc = audioService;
    if (svc != null && playlist != null)
    {
      Playlist svcPlaylist = svc.getPlaylist();
      current = playlist.isSamePlaylist(svcPlaylist);
    }
    else
    {
      current = false;
    }
    return current;
  }

  private boolean canWriteSettings()
  {
    // Before Android 6 no runtime grant exists, so writing settings counts as allowed.
    boolean canWriteSettings = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }
    else
    {
      canWriteSettings = true;
    }
    return canWriteSettings;
  }

  private boolean hasTelephony()
  {
    // A missing TelephonyManager counts as telephony present; otherwise only PHONE_TYPE_NONE means
    // the device has no phone radio.
    boolean hasTelephony = false;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null)
    {
      hasTelephony = true;
    }
    else
    {
      hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasTelephony;
  }

  private boolean isNewBadHtml(final String nextUri)
  {
    // True only for a non-null URL that differs from lastBadHtml.
    return nextUri != null && !nextUri.equals(lastBadHtml);
  }

  private AudioService audioService;
  private boolean cacheBound;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    // Takes the service object from the binder, marks the bind complete and syncs the controls. A
    // paused service starts the blinking time display.
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.service.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkTimer != null)
          blinkTimer.start();
      }
      if (playlist != null && audioService != null)
      {
        Playlist svcPlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty playlist that is this same playlist, the
        // activity adopts the service's copy so both share one object; if it holds nothing, the
        // activity's playlist is handed over.
        if (svcPlaylist != null && svcPlaylist.size() != 0)
        {
          boolean same = playlist.isSamePlaylist(svcPlaylist);
          if (same)
          {
            // Take over the service's copy of the playlist.
            playlist = svcPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // The first track plays at most once, on the first connection after a fresh start, and only
        // when the service is stopped or paused on another playlist; the flag is cleared so later
        // reconnections do not restart playback.
        if (needsInitialLoad)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            playTrack(0);
          needsInitialLoad = false;
        }
      }
      // The indicators show the saved preferences, not the service's modes.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service)
    {
      // Takes the cache service from the binder and switches it to this activity's cache file.
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.service.get();
      cacheBound = true;
      audioCacheService.switchCache("Audio187739_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className)
    {
      // Losing the cache service clears the bound flag and the cache binding state.
      cacheBound = false;
      cacheConnectionState = null;
    }
  };
  private AudioCacheService audioCacheService;

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Broadcasts are ignored unless the service is playing this activity's playlist, so another
      // playlist's events do not touch these controls.
      String action = intent.getAction();
      if (isCurrentPlaylistActive())
      {
        if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action))
        {
          String stateText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
          intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
          // The state arrives as the enum name and is parsed with valueOf, which throws on an
          // unknown name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
          switch (state)
          {
            case Preparing:
            {
              // Preparing shows the new title, the pause button and a reset time, and stops
              // blinking.
              if (audioService != null)
              {
                setTrackTitle(audioService.getTitle());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            }
            case Stopped:
            {
              if (Audio187739.this.seekBar == null)
                Audio187739.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // On stop the title is cleared, unless it already shows the no_track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
              break;
            }
            case Playing:
            {
              // Playing restarts the seekbar updates, which schedule progressRunnable while
              // playback continues.
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            case Paused:
            {
              updatePlayPauseButtons(false);
              if (blinkTimer != null)
                blinkTimer.start();
              break;
            }
          }
          // Every state change redraws the list so row indicators follow the player.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          if ("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action))
          {
            SeekBar local = seekBar;
            if (local != null)
            {
              int position = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
              local.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
            }
          }
          else
          {
            if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
              String nowPlayingText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
              // An empty text becomes the no_track placeholder. A non-empty text is blanked while
              // the service is stopped and the title shows something other than the placeholder.
              if (nowPlayingText != null && nowPlayingText.length() != 0)
              {
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                  nowPlayingText = "";
                }
              }
              else
              {
                nowPlayingText = getString(R.string.no_track);
              }
              setTrackTitle(nowPlayingText);
            }
            else
            {
              if (!"com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)
                && "com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action))
              {
                // Error broadcasts put their message into the title line; a missing message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                  setTrackTitle(errorMessage);
              }
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
   * one, a missing saved playlist triggers an expansion, and an expansion error stops the refresh
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares the service against the
        // previous playlist; a service without a playlist counts as matching.
        boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio187739_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          // For a loaded playlist the service is synced first, while the field still holds the old
          // playlist that syncServicePlaylist compares against.
          syncServicePlaylist(loadedPlaylist);
          playlist = loadedPlaylist;
          // Saved modes override whatever the loaded file carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          refreshList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // The loaded playlist is written back through the manager right away.
          savePlaylist();
          if (matches)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // If this playlist is paused in the service, the time display starts blinking again.
          if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else
      {
        if ("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          // No saved playlist could be loaded, so it is rebuilt from resources.
          expandPlaylist();
        }
        else
        {
          if ("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
            boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist loadedPlaylist = Audio187739_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
              // For an expanded playlist the field is replaced before syncing, so the service sync
              // compares against the new playlist itself.
              playlist = loadedPlaylist;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              syncServicePlaylist(playlist);
              refreshList();
              updateShuffleIndicator(loadShuffleMode());
              updateRepeatIndicator(loadRepeatMode());
              if (matches)
              {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
              }
            }
            stopRefreshAnimation();
          }
          else
          {
            // Saved broadcasts need no action; only error broadcasts are inspected for their
            // status.
            if (!"com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.broadcast.ERROR".equals(action))
            {
              String stateText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
              if (stateText != null)
              {
                // The status name is parsed with valueOf; only ERROR_EXPANDING acts, stopping the
                // spinner.
                PlaylistStatus state = PlaylistStatus.valueOf(stateText);
                switch (state)
                {
                  case ERROR_EXPANDING:
                  {
                    stopRefreshAnimation();
                    break;
                  }
                  default:
                  {
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Refreshes the playlist list.
   */
  private void refreshList()
  {
    // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
    // row saved by savePreferences.
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187739));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null)
      {
        int index = settings.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(index);
      }
      // The initial autoplay needs both the playlist and the service. onServiceConnected applies
      // the same rule, so whichever event comes second plays track 0, and only if the service is
      // stopped or paused on another playlist.
      boolean readyToPlay = needsInitialLoad && playlist != null && audioService != null;
      if (readyToPlay)
      {
        boolean matchesPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean shouldPlay =
          audioService.isStopped() || (audioService.isPaused() && !matchesPlayer);
        if (shouldPlay)
          playTrack(0);
        needsInitialLoad = false;
      }
    }
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The playlist is handed to the manager through its static slot before the save service starts,
   * because the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio187739.PlaylistManager.action.SAVE", null, this, Audio187739_PlaylistManager.class);
    intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio187739_playlist.json");
    Audio187739_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      // Dispatches on the view id of the transport and mode controls wired up in onCreate.
      switch (view.getId())
      {
        case R.id.play:
        {
          // Play hands over the playlist and starts at its current index (0 without a playlist)
          // with player type 0; nothing happens until the service is bound.
          if (audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
            startService(intent);
          }
          break;
        }
        case R.id.pause:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.stop:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.prev:
        {
          // While this playlist is playing, previous and next are sent to the service; otherwise
          // only the activity playlist's position moves and the list is redrawn.
          if (isCurrentPlaylistActive())
          {
            Intent intent = new Intent(audioService.getRewindAction(), null, this,
              audioService.getClass());
            startService(intent);
          }
          else
          {
            if (playlist != null)
            {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.next:
        {
          if (isCurrentPlaylistActive())
          {
            Intent intent = new Intent(audioService.getSkipAction(), null, this,
              audioService.getClass());
            startService(intent);
          }
          else
          {
            if (playlist != null)
            {
              // Next advances the local playlist as a manual step, so its repeat and shuffle rules
              // apply.
              playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.indicator_shuffle:
        {
          // Toggles between sequential and shuffle, starting from the saved preference rather than
          // the playlist's field.
          Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
          if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
        case R.id.indicator_repeat:
        {
          // Each press cycles the saved repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
          // with a toast for each new mode.
          Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
          switch (savedRepeatMode)
          {
            case OFF:
            {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            }
            case ONE_TRACK:
            {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            }
            case ALL_TRACKS:
            {
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            }
            default:
            {
              break;
            }
          }
          break;
        }
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // OK and Cancel share one click listener, which tells them apart by the button argument;
    // dismissing the dialog by back or outside touch goes to the cancel listener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
    builder.create().show();
  }
}
