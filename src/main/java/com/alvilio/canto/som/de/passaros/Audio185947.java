/*
 * Runs a playlist screen that lists audio tracks and controls a separate playback service. It
 * binds to AudioService in onStart, matches its own Playlist against the service's list when the
 * binding connects, and sends play, pause, skip and stop requests to the service as intents.
 * Playlists come from a manager service that either loads a saved JSON file or expands resource
 * arrays; its broadcasts hand the result back through a static slot that the receivers read.
 * Playback state reaches the screen through broadcasts and a one-second seek-bar poller, and
 * shuffle and repeat modes are kept in shared preferences and read back on every query. Row
 * context actions can set a track as ringtone, notification or alarm sound after permission steps,
 * share a description, or open a track-info dialog filled by background tasks.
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

public class Audio185947 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
   private static boolean startReady = true;

   /**
    * Static, so every instance of this screen shares one helper; isParentReachable hands the
    * up-navigation check to it.
    */
   private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
    * the bundle, and the Stopped state compares it with the no_track string before blanking the
    * title.
    */
   private String statusText;
   /**
    * Set only when the player binding connects and cleared in onDestroy. Binding is asynchronous,
    * so almost every control checks this for null before using it and does nothing until the
    * connection has arrived.
    */
   private AudioService audioService;
   private Audio185947.AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   /**
    * Each receiver field is non-null only between registration in onStart and unregistration in
    * onStop; the null checks in onStart keep a receiver from being registered twice.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private Audio185947.CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Contents of the track-info dialog (id 2). fillTrackInfo writes them, onPrepareDialog reads
    * them, and onSaveInstanceState stores them with the scroll offset so a recreated screen can
    * show the dialog again without fetching.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched for the progress dialog (id 3). It is restored from the
    * bundle, and a non-null value makes onCreate treat the dialog as pending.
    */
   AudioItem pendingInfoItem;
   /**
    * Running info fetch; cancelling the progress dialog or destroying the screen cancels it, and
    * showTrackInfo clears it once results arrive.
    */
   TrackInfoTask infoLoadTask;
   /**
    * URL of the last live stream whose status fetch gave no result. Asking again for that same
    * stream skips the network and opens the dialog with empty info.
    */
   volatile String lastStatusHtml;
   /**
    * True when the track resource arrays have to be expanded through the playlist manager. It
    * picks the loading path in onCreate, triggers reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * True only on a launch without saved state, until the first auto-play check runs in either
    * refreshTrackList or the service connection.
    */
   private boolean firstLaunch;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
    * show the spinner once the refresh item is found.
    */
   private boolean progressPending;
   /**
    * Keeps the refresh action in the options menu; it is false for playlists built directly from
    * resources.
    */
   private boolean needRefresh;
   boolean showingTrackInfo;
   /**
    * -1 means the accent colour is not resolved yet; onCreate fills it from the theme before it is
    * used for the app name in share text.
    */
   int accentColor = -1;
   private Playlist playlist;
   /**
    * The pair holds a sound request waiting on a permission answer: the context-menu group (1
    * ringtone, 2 notification, 3 alarm) and the playlist position. -1 in either field means
    * nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingItemId = -1;
   private PlayerType playerMode;
   private CacheBinding cacheSession;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private Toast toast;
   private TextView trackTitleView;
   /**
    * themeColor paints the active controls and the text; tintColor paints the shuffle and repeat
    * indicators when their mode is off.
    */
   private int themeColor;
   private int tintColor;
   /**
    * serviceRequested is set as soon as bindService is called, so onStart does not bind a second
    * time before the connection callback sets serviceBound. onStop resets both.
    */
   private boolean serviceBound;
   private boolean serviceRequested;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareVisible;
   /**
    * Which visibility the next blink tick applies to the elapsed-time label.
    */
   private boolean blinkVisible;
   /**
    * A Handler built with no arguments uses the looper of the thread that creates it; the screen
    * posts dialog changes through it.
    */
   private final Handler handler;
   private int lastRotationValue;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   private BlinkTimer blinkTimer;
   private Runnable seekUpdater;

   public Audio185947() {
      // Default player type until onStart reads the stored preference.
      this.playerMode = PlayerType.STREAM;
      this.toast = null;
      // Placeholder colours that applyColorTheme replaces during onCreate.
      this.themeColor = -536870913;
      this.tintColor = -536870913;
      this.serviceBound = false;
      this.serviceRequested = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareVisible = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.lastRotationValue = -1;
      // Binding to the player service. On connect it picks up playback state, decides which
      // Playlist instance both sides use, and may start the first track on a fresh launch.
      this.playerConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder that wraps the service; any other binder would
            // make this cast fail.
            Audio185947.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
            Audio185947.this.serviceBound = true;
            // Refreshing first means a reconnect in the middle of a track shows the right
            // position, the right buttons and a running poller.
            Audio185947.this.updateSeekBar();
            if(Audio185947.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Audio185947.this.startBlinking();
            }

            // Playlist reconciliation. If the service already holds a non-empty list equal to
            // ours, the screen adopts the service's instance so both share the current index and
            // player state. If the service holds a different list, it is left playing. If it holds
            // no list or an empty one, it receives ours.
            if(Audio185947.this.playlist != null && Audio185947.this.audioService != null) {
               Playlist servicePlaylist = Audio185947.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio185947.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Audio185947.this.playlist = servicePlaylist;
                     Audio185947.this.audioService.startIndex = 0;
                     Audio185947.this.audioService.setAutoStart(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio185947.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        // The adapter is pointed at the adopted instance so row highlights follow
                        // the service's current index.
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio185947.this.audioService.setPlaylist(Audio185947.this.playlist);
                  Audio185947.this.audioService.startIndex = 0;
                  Audio185947.this.audioService.setAutoStart(false);
               }

               // Only a launch without saved state auto-plays the first track, and only while the
               // service is stopped, preparing, or paused on a different list; the flag is cleared
               // so that later reconnects do not restart playback.
               if(Audio185947.this.firstLaunch) {
                  boolean sameList = Audio185947.this.playlist.isSamePlaylist(Audio185947.this.audioService.getPlaylist());
                  if(Audio185947.this.audioService.isStopped() || Audio185947.this.audioService.isBuffering() || Audio185947.this.audioService.isPaused() && !sameList) {
                     Audio185947.this.playTrack(0);
                  }
                  Audio185947.this.firstLaunch = false;
               }
            }

            Audio185947.this.updateModeIcons();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // audioService is not cleared here, so serviceBound, not a null check on audioService,
            // tells whether the binding is live.
            Audio185947.this.serviceBound = false;
         }
      };
      // Connection for the cache service. On connect it switches the service to this screen's
      // cache file name; a disconnect clears the cache session as well.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio185947.this.cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            Audio185947.this.cacheBound = true;
            Audio185947.this.cacheService.switchCache("Audio185947_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio185947.this.cacheBound = false;
            Audio185947.this.cacheSession = null;
         }
      };
      // Blink tick while paused: the elapsed-time label alternates between visible (0) and
      // invisible (4). Invisible keeps the label's space in the layout, so the controls row does
      // not shift on each tick.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(Audio185947.this.currentTimeView != null) {
               if(Audio185947.this.blinkVisible) {
                  Audio185947.this.currentTimeView.setVisibility(0);
               } else {
                  Audio185947.this.currentTimeView.setVisibility(4);
               }

               Audio185947.this.blinkVisible = !Audio185947.this.blinkVisible;
            }
         }
      });
      // Seek-bar poller. Each run copies the service position into the bar and label and reposts
      // itself after 1000 ms only while the service is playing, so a pause or stop ends the loop.
      // updateSeekBar and the Playing broadcast start it again.
      this.seekUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio185947.this.audioService != null) {
               if(Audio185947.this.seekBar != null) {
                  int position = Audio185947.this.audioService.getPosition();
                  if(position != -1) {
                     Audio185947.this.seekBar.setProgress(position);
                     Audio185947.this.setCurrentTime(TimeFormatter.format(position));
                  } else {
                     // A position of -1 means the player has none to report, so the label shows
                     // 0:00 instead of formatting -1.
                     Audio185947.this.seekBar.setProgress(position);
                     Audio185947.this.setCurrentTime("0:00");
                  }

                  if(Audio185947.this.audioService.isPlaying()) {
                     Audio185947.this.seekBar.postDelayed(Audio185947.this.seekUpdater, 1000L);
                  }
               }
            }
         }
      };
   }

   /**
    * Builds a share line from a track. Example: title "Song", artist "Band", empty album, year
    * "1999" gives "Song (Band, 1999)", and a stream then adds " " and its URL. With no title the
    * URL is used alone, or "" without one. The result is always passed through the listening_to
    * format string.
    */
   private String describeTrack(AudioItem item) {
      String text;
      if(item != null) {
         text = item.title;
         if(text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The bracket is added only when at least one of artist, album or year is non-empty,
            // and the parts that are present are joined with ", " in that order.
            if(hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               text = details + ")";
            }

            // Streams also carry their URL so whoever receives the share can open the station.
            if(item.isStream()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.url;
            }
         } else {
            String uri = item.url;
            if(uri != null && uri.length() > 0) {
               text = item.url;
            } else {
               text = "";
            }
         }
      } else {
         text = "";
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * True when the URL is non-null and differs from the last stream whose status fetch failed. A
    * null URL returns false, so such a stream skips the fetch.
    */
   private boolean isNewStatusHtml(String url) {
      return url != null && !url.equals(this.lastStatusHtml);
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument; dismissing with
    * back goes to the cancel listener instead, and each caller clears its pending request there.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Fills the dialog fields from a stream status result. Example: title "Song" with summary
    * "Live" becomes "Song", two line separators, then "Live"; the status block lists online state,
    * current and unique listeners, peak, maximum and bitrate on separate lines. A null result, or
    * one equal by reference to TrackResult.empty(), leaves only the title.
    */
   private void fillTrackInfo(AudioItem item, TrackResult info) {
      if(info != null && info != TrackResult.empty()) {
         String separator = System.getProperty("line.separator");
         if(info.summary().length() > 0) {
            this.trackInfoTitle = item.title + separator + separator + info.summary();
         } else {
            this.trackInfoTitle = item.title;
         }

         this.trackInfoShoutcast = new StringBuilder()
               .append(info.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
               .append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         this.trackInfoShoutcast = "";
      }

      // Artist, album and year are always reset to empty, so onPrepareDialog hides those three
      // sections; the description comes from the item itself.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Called when a fetch ends. The task references are cleared first so a late cancel of the
    * progress dialog does nothing. The dialog swap is posted through the handler: the progress
    * dialog is removed, the fields are filled, the scroll resets to the top and the info dialog is
    * shown.
    */
   private void showTrackInfo(final AudioItem item, final TrackResult info) {
      this.infoLoadTask = null;
      this.pendingInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio185947.this.removeDialog(3);
               Audio185947.this.fillTrackInfo(item, info);
               Audio185947.this.trackInfoScrollY = 0;
               Audio185947.this.showingTrackInfo = true;
               Audio185947.this.showDialog(2);
               Audio185947.this.isNewStatusHtml(item.url);
            }
         });
      }
   }

   /**
    * True only when the cache service is bound, the URI is non-empty and the file at the service's
    * path for it exists on disk.
    */
   private boolean isCachedFile(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }

   // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.validateState();
            // The index is matched only when the service's list is not this.playlist according to
            // matches(). If the service is playing an unrelated list, the method returns early and
            // that list is neither replaced nor given a state.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // The service's own index is kept unless it is -1 or no longer points at the
               // service's current item. Example: the index is 3 but the item at 3 is a different
               // track, so the current item is looked up in the new list, first by item and then
               // by URL, giving -1 when it is absent.
               if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if(current != null) {
                     index = newPlaylist.indexOf(current);
                     if(index == -1) {
                        index = newPlaylist.indexOf(current.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An out-of-range index, -1 included, leaves the new list's own current index
               // untouched.
               if(newPlaylist.isInRange(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's live playback state, so savePlaybackState
            // later stores the state actually running.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Stopping the timer can catch the label in its hidden phase, so it is made visible again
    * explicitly.
    */
   private void stopBlinking() {
      if(this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(0);
      }
   }

   private void startBlinking() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   /**
    * Returns the bar and the elapsed label to zero; the seek bar is looked up again if onStop
    * dropped the cached reference.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * Binds the playlist to the list: the adapter is created once and later only receives the new
    * playlist. The scroll position saved by savePlaybackState is then restored.
    */
   private void refreshTrackList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio185947));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         // Auto-play on a fresh launch from this path starts the first track only while the
         // service is buffering, or paused on a different list. Unlike the connection path, a
         // stopped service does not start playback here. The flag is cleared in every case.
         if(this.firstLaunch && this.playlist != null && this.audioService != null) {
            boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isBuffering() || this.audioService.isPaused() && !sameList) {
               this.playTrack(0);
            }

            this.firstLaunch = false;
         }
      }
   }

   /**
    * These setters look a view up only while its cached reference is null. onStop and playTrack
    * clear some of the caches so the next call finds the view again.
    */
   private void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   private void setTotalTime(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Main gate for the controls: true only when the service is bound in this object and holds a
    * list equal to this screen's playlist. Broadcasts, buttons and the seek bar act on the service
    * only when it is true.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Saves the first fully visible row as the scroll position, using 0 when no row is fully
    * visible (-1), together with the playlist's player-state name and current index. commit writes
    * synchronously, so the values are on disk before the screen goes away.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void updatePlayPauseButtons(boolean playing) {
      // The pause button appears only when playback is running and the service is on this
      // playlist; in every other case the play button shows, so exactly one of the two is visible
      // when both exist.
      boolean showPause = playing && this.isPlayingPlaylist();

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(8);
         } else {
            this.playButton.setVisibility(0);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(0);
         } else {
            this.pauseButton.setVisibility(8);
         }
      }
   }

   private boolean canWriteSettings() {
      // Writing system settings needs Settings.System.canWrite from API 23 on; earlier versions
      // always allow it.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   private boolean hasPhoneService() {
      // Returns false only when a telephony manager exists and reports phone type 0. A missing
      // manager counts as having a phone, so the ringtone option stays available.
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * One Toast is reused and its text replaced, so quick taps on shuffle or repeat update a single
    * message rather than queueing several; empty messages are ignored.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * A colour of -1 means the foreground colour is taken from the toolbar theme attribute, if one
    * resolves. tintColor is then worked out from the toolbar theme with themeColor as the second
    * input and falls back to themeColor when no theme resolves.
    */
   private void applyColorTheme(int color) {
      if(color == -1) {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            this.themeColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, themeResId));
         }
      } else {
         this.themeColor = color;
      }

      this.tintColor = this.themeColor;
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
         this.tintColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, themeResId), this.themeColor);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.themeColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.themeColor);
      }

      imageView = (ImageView)this.findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      // Only the shuffle and repeat indicators get tintColor here; updateShuffleIcon and
      // updateRepeatIcon repaint them with themeColor when their mode is on.
      imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.themeColor);
      }
   }

   /**
    * Sets the track at a playlist position as a system sound, in this order: external storage must
    * be mounted, a playlist must exist, the position must hold an item, live streams are refused,
    * and ringtones need a phone. Each failure shows a long toast and stops there.
    */
   private void setItemAsSound(int itemId, int ringtoneType) {
      if(!"mounted".equals(Environment.getExternalStorageState())) {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), 1).show();
      } else if(this.playlist != null) {
         AudioItem item = null;
         if(this.playlist.isInRange(itemId)) {
            item = this.playlist.getItem(itemId);
         }

         if(item != null) {
            if(item.source.isLive()) {
               Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), 1).show();
            } else if(!this.hasPhoneService() && ringtoneType == 1) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            } else {
               // The work is done by SetRingtoneService, which receives the item, the playlist
               // folder and the sound type; its result broadcasts go to SetRingtoneReceiver,
               // registered in onStart.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
            }
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
   }

   /**
    * Before onCreateOptionsMenu has found the refresh item, the request is only recorded in
    * progressPending and replayed when the menu is built.
    */
   private void showRefreshSpinner() {
      if(this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
         this.progressPending = false;
      } else {
         this.progressPending = true;
      }
   }

   /**
    * Putting the normal refresh icon back also cancels any deferred spinner request.
    */
   private void hideRefreshSpinner() {
      if(this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, (View)null);
      }

      this.progressPending = false;
   }

   /**
    * Maps the sound types used in this class (1, 2, 4) to display names; any other value throws
    * IllegalArgumentException, and every call site passes only these three.
    */
   private String getSoundTypeName(int type) {
      String name;
      switch(type) {
      case 1:
         name = this.getString(R.string.ringtone);
         break;
      case 2:
         name = this.getString(R.string.notification_sound);
         break;
      case 4:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
   }

   /**
    * Plays the track at a position. The activity playlist's cursor moves first, then the item is
    * read through the adapter; with no adapter, or no bound service, only the cursor moves.
    * recyclerView must already be set by onCreate.
    */
   private void playTrack(int indexPlaylist) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(indexPlaylist);
      }

      AudioItem item;
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(indexPlaylist);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoStart(false);
         // The service is started as well as bound, so playback keeps going after onStop unbinds.
         // A play intent sent before the binding exists also binds it, and the connection callback
         // refreshes the controls.
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", indexPlaylist);
         this.startService(intent);
         // Clearing the cached title view makes updateSeekBar look it up again and fill it from
         // the service's new title.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceRequested = true;
            this.bindService(intent, this.playerConnection, 1);
         } else {
            this.updateSeekBar();
         }
      }
   }

   /**
    * Syncs the whole control bar with the service. The bar is enabled only when the service is on
    * this playlist; with the player ready it gets max, position, both time labels and the title,
    * and the poller starts if audio is playing. A player that is not ready only resets progress.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPlayerReady()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getTitle());
               }

               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.seekUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener is set on every call. User drags seek the service only while it is on
            // this playlist, but the elapsed label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio185947.this.audioService != null) {
                     if(Audio185947.this.isPlayingPlaylist()) {
                        Audio185947.this.audioService.seekTo(progress);
                     }

                     Audio185947.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist if it is no older than
    * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
      Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.action.LOAD", (Uri)null, this, Audio185947_PlaylistManager.class);
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185947_playlist.json");
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Rebuilds the playlist from the resource arrays. A shell carrying the key, the current modes
    * and this class name is placed in the manager's static slot, then the manager receives the
    * array ids and saves the result to JSON. The spinner runs until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio185947_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio185947/playlist_660936_341420_185947";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.className = this.getClass().getName();
      Audio185947_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185947_track_files);
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185947_track_titles);
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185947_track_descriptions);
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185947_track_types);
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185947_playlist.json");
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshSpinner();
   }

   /**
    * The manager saves whatever sits in its static slot, so the current playlist is placed there
    * before the SAVE intent is sent.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.action.SAVE", null, this, Audio185947_PlaylistManager.class);
      intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185947_playlist.json");
      Audio185947_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   /**
    * The icon is the same in all modes; only the colour changes, with themeColor marking shuffle
    * as on and tintColor marking sequential or any other mode.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (mode) {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }

      }
   }

   /**
    * Applies a shuffle mode to the activity's list and the service's list. Shuffling is done once
    * per list; the service's list is skipped when sharesOrderWith says it already follows the
    * activity's order, for instance after adoption made them one instance.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }

      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean inherited = false;
            if (playlist != null)
            {
               inherited = servicePlaylist.sharesOrderWith(playlist);
            }
            if (!inherited)
            {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);

      // Shuffle and repeat modes live in this shared-preferences file under PLAYLIST_MODE and
      // REPEAT_MODE; the getters read them back on every query, so the stored value, not the
      // playlist field, is what the screen shows.
      SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", 0x0);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }

   }

   /**
    * ONE_TRACK and ALL_TRACKS use the active themeColor with their own icons; OFF and any other
    * value use the plain repeat icon in tintColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         switch (repeatMode)
         {
            case ONE_TRACK:
            {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case ALL_TRACKS:
            {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
               imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case OFF:
            default:
            {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
            break;
         }

      }
   }

   /**
    * Callers pass the context-menu group (1, 2 or 3) first and the playlist position second, and
    * they are stored in pendingRequestCode and pendingItemId in that order. Without storage
    * permission the group becomes the permission request code, so onRequestPermissionsResult can
    * tell which sound type to set.
    */
   private void requestStorageAndSet(int itemId, int ringtoneType)
   {
      pendingRequestCode = itemId;
      pendingItemId = ringtoneType;
      // Permission value 0 means granted; any other value leads to a rationale dialog or a direct
      // request.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio185947.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingItemId = -1;
               }
            });
         }
         else {
            // The group is the request code here too, and the stored position waits in
            // pendingItemId for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemId);
         }

      }
      else
      {
         // Permission already held: group 1 sets a ringtone (type 1), group 2 a notification sound
         // (type 2) and group 3 an alarm sound (type 4), all for the stored position. The pending
         // pair is cleared straight away because no callback will follow.
         switch (itemId)
         {
            case 1:
            {
               setItemAsSound(ringtoneType, 1);
            }
            break;

            case 2:
            {
               setItemAsSound(ringtoneType, 2);
            }
            break;

            case 3:
            {
               setItemAsSound(ringtoneType, 4);
            }
            break;
         }

         pendingRequestCode = -1;
         pendingItemId = -1;
      }

   }

   /**
    * Explains and then opens the system screen that grants write-settings access for this package.
    * The pending pair survives the trip, and onActivityResult with code 50 resumes or drops it.
    */
   private void requestWriteSettings(int requestCode, int itemId) {
      pendingRequestCode = requestCode;
      pendingItemId = itemId;
      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingItemId = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
                  Audio185947.this.startActivityForResult(intent, 50);
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingItemId = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemId = -1;
         }
      });
   }

   /**
    * Sets the repeat mode on the service first and then on the activity's list, repaints the icon,
    * stores the mode and toasts the message when one is given.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }

   }

   /**
    * The stored value wins, with OFF as default. Enum valueOf never returns null and throws on an
    * unknown stored name, so the playlist and service fallback runs only if no preferences object
    * comes back.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode returnValue = null;

      SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         returnValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (returnValue == null)
      {
         if (playlist != null)
         {
            returnValue = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            returnValue = audioService.getRepeatMode();
         }
         else
         {
            returnValue = Playlist.RepeatMode.OFF;
         }

      }

      return returnValue;
   }

   /**
    * Same lookup as getRepeatMode, for the shuffle key, with SEQUENTIAL as default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode returnValue = null;

      SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         returnValue = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (returnValue == null)
      {
         if (playlist != null)
         {
            returnValue = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            returnValue = audioService.getShuffleMode();
         }
         else
         {
            returnValue = Playlist.ShuffleMode.SEQUENTIAL;
         }

      }

      return returnValue;
   }

   @Override
   public final void onTrackSelected(int indexPosition) {
      if(indexPosition >= 0) {
         this.playTrack(indexPosition);
      }
   }

   @Override
   public final void onCreateRowContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isInRange(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone, matching the check made again in setItemAsSound.
         if(this.ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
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
      return parentChecker.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Code 50 is the return from the write-settings screen. If access is now granted the pending
    * sound request goes on to the storage step; if not, it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingItemId != -1) {
               this.requestStorageAndSet(this.pendingRequestCode, this.pendingItemId);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control-bar buttons. Play, pause and stop are intents to the service and do
    * nothing before it is bound.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               // Play resumes at the activity list's current index, or 0 when there is no
               // playlist.
               intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
               this.startService(intent);
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // Prev and next go to the service only when it is on this playlist; otherwise only the
            // activity's cursor moves and the rows redraw, so the next play starts from the moved
            // position.
            if(this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getRewindAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getSkipAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with a toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * The item id is the playlist position set when the menu was built, and the group picks the
    * action. An id of -1, or an unknown group, goes to the superclass; every known group counts as
    * handled even when its guard fails.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      boolean handled;
      if(itemId != -1) {
         switch(menuItem.getGroupId()) {
         // Sound groups: with write-settings access the request goes to the storage step,
         // otherwise it first asks for write-settings access. The break inside the inner if skips
         // that request.
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStorageAndSet(1, itemId);
                  break;
               }

               this.requestWriteSettings(1, itemId);
            }
            break;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStorageAndSet(2, itemId);
                  break;
               }

               this.requestWriteSettings(2, itemId);
            }
            break;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStorageAndSet(3, itemId);
                  break;
               }

               this.requestWriteSettings(3, itemId);
            }
            break;
         case 4:
            if(this.shareEnabled) {
               Intent intent;
               if(this.playlist != null) {
                  AudioItem item = this.playlist.getItem(itemId);
                  if(item != null) {
                     String description = this.describeTrack(item);
                     // Falls back to the listening_to line with the app name when the track
                     // description is empty.
                     String shareText = description.length() == 0
                           ? this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.accentColor)) : description;
                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                     intent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
                  intent = null;
               }

               if(intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  item.source.isLive();
                  // The item is parked and the progress dialog opened; onPrepareDialog for id 3
                  // starts the actual fetch.
                  this.pendingInfoItem = item;
                  this.showDialog(3);
               }
            }
            break;
         // Groups 11 and 12 download a non-live track, with and without autoplay. The bound cache
         // service is used directly; without a binding the same request goes to AudioCacheService
         // as an intent.
         case 11:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null && item.isDownloadable() && !item.source.isLive()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(item.url, false, true);
                     break;
                  }

                  Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);
                  this.startService(intent);
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null && item.isDownloadable() && !item.source.isLive()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(item.url, false, false);
                     break;
                  }

                  Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);
                  this.startService(intent);
               }
            }
            break;
         // Cancels a download only through a bound cache service; there is no intent fallback.
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  this.cacheService.cancelDownload(item.url);
               }
            }
            break;
         case 14:
            this.playTrack(itemId);
            break;
         case 15:
            this.playTrack(itemId);
            break;
         // Pause and stop act only when the service is on this playlist and the row is selectable.
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         // Rewind resets the service position when it is on this list and always zeroes the cached
         // progress for the row's URL; the rows redraw only when something changed.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoStart(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached file for the row, through the binding when there is one and through
         // an intent otherwise.
         case 19:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  if(this.cacheService != null) {
                     this.cacheService.deleteCachedFile(item.url);
                     break;
                  }

                  Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", item.url);
                  this.startService(intent);
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   /**
    * Builds the screen. It inflates the control bar, wires the buttons, restores saved UI state,
    * and chooses how the playlist is obtained: asynchronous load, direct build from resources, or
    * waiting on a manager that is already busy.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setToolbarTitle(R.string.Audio185947_activity_title);
      // The control bar is inflated into the stub's slot; if inflation yields nothing the stub is
      // hidden.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         if(stub.inflate() == null) {
            stub.setVisibility(8);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      // recyclerView must be set here; playTrack, onClick and the receivers use it without a null
      // check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.accentColor == -1) {
         this.accentColor = ColorUtils.getThemeColor(this);
      }

      boolean dialogPending;
      if(bundle != null) {
         boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.lastStatusHtml = bundle.getString("LastBad7Html");
         this.pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         // The info dialog counts as pending when an info fetch was in flight or the dialog itself
         // was showing.
         dialogPending = this.pendingInfoItem != null ? true : showing;
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         dialogPending = false;
      }

      // Only a launch without saved state may auto-play, so a rotation does not restart the first
      // track.
      this.firstLaunch = bundle == null;
      // With the manager idle, an expandable playlist is loaded from its saved file; a saved file
      // up to 86400000 ms (24 hours) old is accepted, and the limit drops to 0 while the info
      // dialog is pending. A plain playlist is built synchronously from the resource arrays with
      // the stored modes.
      if(!Audio185947_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio185947_track_types, R.array.Audio185947_track_files);
         if(this.playlistExpandable) {
            this.needRefresh = true;
            this.startPlaylistLoad(!this.showingTrackInfo && !dialogPending ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio185947/playlist_660936_341420_185947";
            Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio185947_track_files, R.array.Audio185947_track_titles, R.array.Audio185947_track_descriptions, R.array.Audio185947_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = this.getShuffleMode();
            loaded.repeatMode = this.getRepeatMode();
            loaded.className = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshTrackList();
         }
      } else {
         // The manager is already busy, so its broadcast will bring the playlist; a fresh launch
         // only works out whether refresh applies, and a running expansion shows the spinner.
         if(bundle == null) {
            this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio185947_track_types, R.array.Audio185947_track_files);
         }

         if(Audio185947_PlaylistManager.isExpanding(this)) {
            this.showRefreshSpinner();
         }
      }

      this.setVolumeControlStream(3);
      AdHelper.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.lastRotationValue = display.getRotation();
      }

      // -1 means the colours are derived from the toolbar theme until onToolbarSwatchReady
      // supplies a real foreground colour.
      this.applyColorTheme(-1);
   }

   /**
    * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView so
    * onPrepareDialog can fill it each time it is shown. Dialog 3 is an indeterminate progress
    * dialog for the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio185947.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio185947.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog stops the fetch and clears the pending item so the
         // dialog is not brought back.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio185947.this.infoLoadTask != null) {
                  Audio185947.this.infoLoadTask.cancel(true);
                  Audio185947.this.infoLoadTask = null;
                  Audio185947.this.pendingInfoItem = null;
                  Audio185947.this.removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists, and a spinner request made earlier
      // is applied now that the item exists.
      if(this.needRefresh) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.progressPending) {
            this.showRefreshSpinner();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels an unfinished info fetch so its callback does not try to show a dialog on a destroyed
    * screen.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.infoLoadTask != null) {
         this.infoLoadTask.cancel(true);
         this.infoLoadTask = null;
      }

      this.pendingInfoItem = null;
      this.audioService = null;
   }

   /**
    * Share prefers the service's live title, skipping the no_track placeholder and adding the URL
    * for streams; with no ready player it describes the activity list's current item, and with
    * nothing at all it names the app.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.share:
         String shareText = "";
         if(this.audioService != null && this.audioService.isPlayerReady()) {
            String title = this.audioService.getTitle();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, title);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if(current != null && current.isStream()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + current.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.describeTrack(this.playlist.currentItem());
         }

         String text = shareText.length() == 0
               ? this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.accentColor)) : shareText;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", text);
         this.startActivity(intent);
         handled = true;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         handled = true;
         break;
      // Shuffle items report false, so the superclass also receives them through the final return.
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
         handled = false;
         break;
      // Repeat items change the mode only when a playlist exists; otherwise they fall through to
      // the superclass.
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, 1).show();
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Scroll position and playback state are saved on every pause so refreshTrackList and a later
    * launch can restore them.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   /**
    * Dialog 2 gets its text each time it is shown. Artist, album, year, stream status and
    * description each show heading, divider and text only when non-empty and hide all three
    * otherwise. Dialog 3 starts the fetch for the pending item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               // An empty title shows the track_has_no_title text instead.
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleView.setText(this.trackInfoTitle);
               } else {
                  titleView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(0);
                  // Posting the scroll waits until the text has been laid out, so the saved offset
                  // is not clamped against an empty view.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio185947.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }
         }
      } else if(id == 3) {
         // Live streams fetch remote status unless the same URL failed last time, in which case
         // the dialog opens at once with empty info. Other tracks read local metadata, from the
         // asset file or from the URL.
         final AudioItem item = this.pendingInfoItem;
         if(item != null) {
            if(item.source.isLive()) {
               if(this.isNewStatusHtml(item.url)) {
                  this.pendingInfoItem = item;
                  TrackInfoCallback streamListener = new TrackInfoCallback() {
                     @Override
                     public final void onComplete(TrackResult result) {
                        // A null result stores the URL so the next request for this stream skips
                        // the fetch; errors take the same path through onComplete(null).
                        if(result == null) {
                           Audio185947.this.lastStatusHtml = item.url;
                        }

                        Audio185947.this.showTrackInfo(item, (TrackResult)result);
                     }
                     @Override public final void onTrackInfoException(String error) { this.onComplete(null); }
                  };
                  RemoteInfoTask streamTask = new RemoteInfoTask(streamListener);
                  this.infoLoadTask = streamTask;
                  streamTask.execute(new String[]{item.url});
               } else {
                  this.showTrackInfo(item, TrackResult.empty());
               }
            } else {
               this.pendingInfoItem = item;
               // This callback always passes a null result, so fillTrackInfo takes its fallback
               // branch: the title plus the item's description, with no status block.
               TrackInfoCallback metadataListener = new TrackInfoCallback() {
                  @Override
                  public final void onComplete(TrackResult result) {
                     Audio185947.this.showTrackInfo(item, (TrackResult)null);
                  }
                  @Override public final void onTrackInfoException(String error) { this.onComplete(null); }
               };
               if(item.isLocalAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                  this.infoLoadTask = assetTask;

                  try {
                     String fileName = item.url;
                     String folder = (this.playlist != null) ? this.playlist.folder : null;
                     // Assets sit under the playlist folder when it is non-empty. Example: folder
                     // "audio" and URL "bird.mp3" give "audio/bird.mp3"; with no folder the URL is
                     // used as the path.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.infoLoadTask = null;
                     this.pendingInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio185947.this.removeDialog(3);
                           }
                        });
                     }
                  }
               } else {
                  LocalInfoTask remoteTask = new LocalInfoTask(metadataListener);
                  this.infoLoadTask = remoteTask;
                  remoteTask.execute(new String[]{item.url});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio185947.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int checkedId;
            switch(repeatMode) {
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
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the menu group (1, 2 or 3) and pendingItemId holds the position. When the
    * first result is granted, the matching sound type (1, 2 or 4) is set; the pending pair is
    * cleared whatever the answer.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setItemAsSound(pendingItemId, 1);
            }

            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setItemAsSound(pendingItemId, 2);
            }

            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setItemAsSound(pendingItemId, 4);
            }

            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      pendingRequestCode = -1;
      pendingItemId = -1;
   }

   /**
    * On return to the screen an expandable playlist is refreshed according to the manager's last
    * status: an expanded list is expanded again, and a saved list is reloaded with the 24-hour age
    * limit.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio185947_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys mirror the restore in onCreate. The info dialog's scroll offset is read from the live
    * view only while the dialog is showing, and otherwise the last stored value is kept.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if(this.pendingInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
      }

      bundle.putString("LastBad7Html", this.lastStatusHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
      bundle.putBoolean("NeedRefreshAction", this.needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   /**
    * Binds to the player, unless a binding exists or is in progress, and registers receivers for
    * player, ringtone and playlist broadcasts. The final updateSeekBar paints the controls right
    * away if the service is already bound.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerMode = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceRequested) {
         this.serviceRequested = true;
         Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, 1);
      }

      if(this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
         filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
         filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
         filter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new Audio185947.AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist if the manager is idle, cancels cache syncing, unbinds and
    * unregisters everything. The cached title and seek-bar views are dropped so the next updates
    * look them up again, and the spinner is reset.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio185947_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceRequested = false;
      }

      if(this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      // A background of -1 leaves the control bar colour as it is; the foreground always goes to
      // applyColorTheme, where -1 means derive from the theme.
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyColorTheme(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies playlist-manager results. A loaded or expanded list replaces the activity's, gets the
    * stored modes, redraws, and is handed to the service only if the service was already on the
    * previous list. PLAYLIST_NOT_LOADED falls back to expanding from resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean updateService = true;
         String action = intent.getAction();
         if("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the list is replaced: no service, or a service on a different list,
            // means the service is not given the new list here.
            if(Audio185947.this.audioService == null || Audio185947.this.audioService.getPlaylist() != null && !Audio185947.this.audioService.getPlaylist().isSamePlaylist(Audio185947.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio185947.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio185947.this.getShuffleMode();
            Playlist loaded = Audio185947_PlaylistManager.getLoadedPlaylist();
            if(loaded != null) {
               // syncServicePlaylist runs before this.playlist is replaced, so its matches() check
               // compares the service's list with the old activity list.
               Audio185947.this.syncServicePlaylist(loaded);
               Audio185947.this.playlist = loaded;
               Audio185947.this.playlist.repeatMode = repeatMode;
               Audio185947.this.playlist.shuffleMode = shuffleMode;
               Audio185947.this.refreshTrackList();
               Audio185947.this.updateModeIcons();
               Audio185947.this.savePlaylistFile();
               if(updateService) {
                  Audio185947.this.audioService.setPlaylist(Audio185947.this.playlist);
                  Audio185947.this.audioService.startIndex = 0;
               }

               Audio185947.this.updateSeekBar();
               // If the service is paused on this list, the time label starts blinking at once
               // instead of waiting for the next state broadcast.
               if(Audio185947.this.audioService != null && Audio185947.this.isPlayingPlaylist() && Audio185947.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio185947.this.startBlinking();
               }
            }
         } else if("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio185947.this.expandPlaylist();
         } else if("com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio185947.this.audioService == null || Audio185947.this.audioService.getPlaylist() != null && !Audio185947.this.audioService.getPlaylist().isSamePlaylist(Audio185947.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio185947.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio185947.this.getShuffleMode();
            Playlist expanded = Audio185947_PlaylistManager.getLoadedPlaylist();
            if(expanded != null) {
               Audio185947.this.playlist = expanded;
               Audio185947.this.playlist.repeatMode = repeatMode;
               Audio185947.this.playlist.shuffleMode = shuffleMode;
               // Here the list is replaced first, so the sync compares the service's list with the
               // newly expanded one.
               Audio185947.this.syncServicePlaylist(Audio185947.this.playlist);
               Audio185947.this.refreshTrackList();
               Audio185947.this.updateModeIcons();
               if(updateService) {
                  Audio185947.this.audioService.setPlaylist(Audio185947.this.playlist);
                  Audio185947.this.audioService.startIndex = 0;
               }
            }

            Audio185947.this.hideRefreshSpinner();
         } else if(!"com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.alvilio.canto.som.de.passaros.Audio185947.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Of the error statuses, only ERROR_EXPANDING needs handling here, because it ends the
            // spinner that expandPlaylist started.
            String status = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_EXPANDING:
                  Audio185947.this.hideRefreshSpinner();
                  break;
               default:
                  break;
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
    * Player broadcasts are applied only while the service plays this screen's playlist, so another
    * list's playback does not change these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio185947.this.isPlayingPlaylist()) {
            if("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
               intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
               switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the new title and the pause button and zeroes the bar; Stopped
               // resets the bar and blanks the title unless it already reads no_track; Playing
               // resyncs and restarts the poller; Paused starts the blink.
               case Preparing:
                  if(Audio185947.this.audioService != null) {
                     Audio185947.this.setTrackTitle(Audio185947.this.audioService.getTitle());
                  }

                  Audio185947.this.updatePlayPauseButtons(true);
                  Audio185947.this.stopBlinking();
                  if(Audio185947.this.seekBar != null) {
                     Audio185947.this.seekBar.setProgress(0);
                  }

                  Audio185947.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  Audio185947.this.resetSeekBar();
                  Audio185947.this.updatePlayPauseButtons(false);
                  Audio185947.this.stopBlinking();
                  if(Audio185947.this.statusText != null && !Audio185947.this.statusText.equals(Audio185947.this.getString(R.string.no_track))) {
                     Audio185947.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio185947.this.updateSeekBar();
                  Audio185947.this.updatePlayPauseButtons(true);
                  Audio185947.this.stopBlinking();
                  break;
               case Paused:
                  Audio185947.this.updatePlayPauseButtons(false);
                  Audio185947.this.startBlinking();
                  break;
               default:
                  break;
               }

               // Rows redraw after every state change so row highlights follow playback.
               RecyclerView.Adapter adapter = Audio185947.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio185947.this.seekBar != null) {
                  int position = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
                  Audio185947.this.seekBar.setProgress(position);
                  Audio185947.this.setCurrentTime(TimeFormatter.format(position));
               }
            } else if("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty text shows no_track. A non-empty text is blanked while the service is
               // stopped, unless the title already reads no_track.
               String text = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
               if(text != null && text.length() != 0) {
                  if(Audio185947.this.audioService != null && Audio185947.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio185947.this.statusText != null
                        && !Audio185947.this.statusText.equals(Audio185947.this.getString(R.string.no_track))) {
                     text = "";
                  }
               } else {
                  text = Audio185947.this.getString(R.string.no_track);
               }

               Audio185947.this.setTrackTitle(text);
            } else if(!"com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)
                  && "com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
               // Player errors replace the title with the error message when one is supplied.
               String errorMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio185947.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Background pass that brings the cache service's per-track records in line with the files and
    * the player. It returns whether any record changed, so onPostExecute redraws only when needed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio185947 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if(this.activity.playlist != null && this.activity.cacheService != null) {
            boolean cleanupEnabled = CachePolicy.isCleanupEnabled();
            boolean prefetchEnabled = CachePolicy.isPrefetchEnabled();
            if(this.activity.audioService != null) {
               boolean isActive = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // When the service is on another list, isCurrent is only read alongside isActive,
               // so its value from the empty item has no effect.
               AudioItem current = isActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.url;
                     boolean isCurrent = item.isSameTrack(current);
                     if(this.activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // The downloaded flag is cleared unless cleanup is enabled and the file
                        // exists on disk.
                        if(cacheItem.downloaded && !(cleanupEnabled && this.activity.isCachedFile(uri))) {
                           this.activity.cacheService.setDownloaded(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloadable, non-live items are downloaded when prefetching is
                        // enabled; stale PLAYING or STREAMING markers on anything but the
                        // service's current track are reset to STOPPED.
                        if(prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.source.isLive()) {
                              this.activity.cacheService.download(item.url, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's record follows the player: STREAMING or PLAYING while
                     // audio runs, PAUSED when paused, and unchanged otherwise.
                     if(isActive && isCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound player only the downloaded flags are checked, using the same
               // rule.
               int count = this.activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.url;
                     if(this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(cleanupEnabled && this.activity.isCachedFile(uri))) {
                        this.activity.cacheService.setDownloaded(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            if(this.activity.playlist != null) {
               AudioCacheService service = this.activity.cacheService;
            }

            changed = false;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // A cancelled task, or one that changed nothing, leaves the list as it is.
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
