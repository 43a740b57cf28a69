/*
 * Plays a list of bird-sound tracks. It shows them in a RecyclerView with play, pause, skip,
 * shuffle, repeat and seek controls. Playback runs in a bound AudioService: commands go out as
 * startService intents, and state, position, title and error updates come back as broadcasts to
 * AudioServiceReceiver. When the track resources need expanding, a playlist manager service loads,
 * expands and saves the list, and PlaylistManagerReceiver adopts each result and syncs it into the
 * playback service. Shuffle and repeat modes persist in shared preferences. A row context menu
 * opens a track-info dialog fed by background lookups, or sets a track as ringtone, notification
 * or alarm once the write-settings and storage permissions are granted.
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
 * The activity is passed as the click, track-click and context-menu listener when refreshList
 * creates the PlaylistAdapter, so row taps and row menus arrive at onTrackSelected and
 * onCreateRowContextMenu.
 */
public class Audio185945 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * A static helper shared by every instance; isParentReachable asks it whether the "material"
	 * parent can be reached from here.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	private static boolean sEnabled = true;
	/**
	 * -1 means the theme colour has not been resolved yet; onCreate fills it in only in that case,
	 * and the share actions pass it to ColorUtils.getAppName for the fallback text.
	 */
	int themeId = -1;

	private int swatchColor;
	/**
	 * Both colours start at the same fixed value until applyThemeColors derives them from the
	 * toolbar theme or the supplied title colour. Controls that are on use activeColor and
	 * indicators that are off use inactiveColor.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Text for the track-info dialog, filled by showTrackInfo and read by onPrepareDialog. These
	 * fields are written to and restored from the instance state, so an open dialog can be rebuilt
	 * with the same content and scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * True while the info dialog (id 2) should show content. It is set just before showDialog(2)
	 * and cleared by the OK button or by cancelling; onPrepareDialog fills the views only while it
	 * is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The lookup currently running for the progress dialog (id 3). It is cancelled when that
	 * dialog is cancelled and in onDestroy, and set back to null once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info was asked for. It is set before showDialog(3), read by onPrepareDialog
	 * to start the lookup, cleared by showTrackInfo, and saved as a Parcelable so a rotation
	 * during the lookup can resume it.
	 */
	AudioItem pendingTrackItem;

	/**
	 * URL of the last live stream whose lookup returned the empty result; isNewHtml compares
	 * against it so the same stream is not queried again. It is volatile so a write from a lookup
	 * callback is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and cleared in onStop. Together with serviceBound it keeps
	 * onStart and playTrack from issuing a second bindService while the first is still connecting.
	 */
	private boolean serviceStarting = false;
	private Playlist playlist;
	private CacheBinding cacheLoader;
	private AudioCacheService cacheService;
	private Audio185945.CacheUpdateTask cacheTask;
	private boolean cacheServiceBound;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved in the instance state and compared with the no_track string.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView totalTimeView, currentTimeView;
	private TextView trackTitleView;
	/**
	 * These flags decide which entries onCreateRowContextMenu adds; the matching handlers in
	 * onContextItemSelected check them again, and shareOptionEnabled controls the toolbar share
	 * item.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	private ImageButton playButton, pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True when the track resources need the playlist manager to expand them. The list then
	 * arrives asynchronously through PlaylistManagerReceiver instead of being built in onCreate,
	 * and the list is saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create. Whichever of onServiceConnected or refreshList first sees both
	 * the playlist and the service decides whether to start track 0, then clears the flag.
	 */
	private boolean initialLoad;
	/**
	 * Set when the instance is kept across a configuration change and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; the lookup callbacks use it to touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu starts the spinner once it finds the refresh item.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the toolbar keeps its refresh item. It is true only for expandable playlists, and it
	 * is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;

	private int lastRotation = -1;
	/**
	 * A ringtone request carried across the permission dialogs and the system settings screen. The
	 * type is 1, 2 or 3 (ringtone, notification, alarm, as mapped in saveMediaWithPermission) and
	 * is also used as the permission request code; -1 in either field means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Connects the activity to the playback service. On connect it shares the playlist with the
	 * service and may start the first track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its binder holds the service object directly.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			// The service may already be playing when the activity binds, so the seek bar, title
			// and play/pause buttons are refreshed straight away.
			serviceBound = true;
			updateSeekBar();

			// A paused service should not leave the current-time label blinking from an earlier
			// state.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			// If the service already holds a non-empty list that is the same as this one, the
			// activity adopts the service's instance so both share one current index and player
			// state. If the service holds nothing, it is given this list. A non-empty but
			// different service list is left alone.
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 != null && playlist2.size() != 0) {
					if (playlist.isSamePlaylist(playlist2)) {
						playlist = playlist2;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// On a fresh start, not a restore, the first track is played once the service
				// connects, if it is stopped, preparing, or paused on a different list. The flag is
				// cleared so later reconnects don't restart playback.
				if (initialLoad) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isBuffering() || audioService.isPaused() && !same) {
						playTrack(0);
					}
					initialLoad = false;
				}

			}
			// Indicators always follow the persisted modes, not whatever the service list carries.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at this activity's own cache file as soon as it connects.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio185945_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The loader depends on the connected cache service, so it is dropped with it.
			cacheLoader = null;
		}

	};

	/**
	 * Each tick flips the current-time label between visible and invisible, so the label blinks
	 * while the timer runs; the timer is started and stopped from the playback-state handlers.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}

	});

	/**
	 * Refreshes the seek bar and time label once, then re-posts itself 1000 ms later only while
	 * the service is playing. The loop ends by itself on pause or stop. A position of -1 shows
	 * "0:00"; ProgressBar clamps the negative progress to its minimum.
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
	 * Builds the share text for a track. A titled item with artist "A", no album and year "1990"
	 * becomes "Robin (A, 1990)", and a stream then gets " " plus its URL. An untitled item falls
	 * back to its URL, or to an empty string, before being put into the listening_to format.
	 */
	private String getListeningText(AudioItem item) {
		String title = "";

		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// The title is non-empty on this branch, so the space before the URL is always
				// added.
				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as a row that has no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position; onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isInRange(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones are offered only on devices that hasTelephony reports as phones.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A titleTextColor of -1 means no colour was supplied, so activeColor comes from the toolbar
	 * theme attribute when it is set. inactiveColor starts equal to activeColor and is replaced by
	 * the toolbar colour derived with activeColor as the second argument. Transport controls,
	 * title and times get the active colour; shuffle and repeat start with the inactive one until
	 * their indicators are updated.
	 */
	private void applyThemeColors(int titleTextColor) {
		if (titleTextColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarTheme));
			}
		} else {
			activeColor = titleTextColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, toolbarTheme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView track_title = (TextView) findViewById(R.id.track_title);
		if (track_title != null) {
			track_title.setTextColor(activeColor);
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

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	/**
	 * The local cursor moves first. The item is looked up through the adapter, so nothing is sent
	 * before an adapter exists or for an index the adapter cannot resolve. The play intent goes
	 * through startService with the track index, so playback continues independently of the
	 * binding. Requires recyclerView to be set, which happens in onCreate.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar pull the new title
				// from the service.
				trackTitleView = null;

				// If not yet bound, the play intent is reused for the bind; the seek bar is
				// refreshed later in onServiceConnected.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Applies the mode to both the local list and the service list. The service list is reshuffled
	 * only when it does not already share its order with the local list, so the two are not
	 * shuffled into different orders. The mode name is then persisted under PLAYLIST_MODE; commit
	 * writes synchronously so the next loadShuffleMode reads it back.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!serviceList.sharesOrderWith(playlist)) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only recolours the icon with activeColor; every other mode restores the shuffle icon
	 * and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * The repeat mode goes to the service first, then the local list, and is persisted under
	 * REPEAT_MODE, the key loadRepeatMode reads.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Asks the playlist manager service to expand the track resources. An expander carrying the
	 * key, source and persisted modes is left in the manager's static slot, and the intent names
	 * the four resource arrays, the JSON file and a save-after-expanding flag. The result comes
	 * back as a PLAYLIST_EXPANDED or ERROR broadcast, either of which can stop the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		// Expand the playlist
		Intent expandIntent = new Intent("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio185945_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio185945/playlist_660936_341420_185945";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio185945_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185945_track_files);
		expandIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185945_track_titles);
		expandIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185945_track_descriptions);
		expandIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185945_track_types);
		expandIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185945_playlist.json");
		expandIntent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * A stored name wins, with OFF as the default when nothing is stored. The
	 * playlist-then-service fallback is reached only when no preferences object is returned. The
	 * same applies to loadShuffleMode with SEQUENTIAL.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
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
	 * Views are looked up lazily and cached. Callers that null the cached field, such as onStop or
	 * playTrack, force a fresh lookup on the next call.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is, since -1 is returned then), the player
	 * state and the current track in the activity's own preferences. These are separate from the
	 * mode preferences; refreshList scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		// Save position of playlist
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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
	 * Play hands this list to the service and requests the current index, or 0 when there is no
	 * list. Prev and next go to the service only while it is playing this list; otherwise only the
	 * local cursor moves and the rows are redrawn.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF. Both start from the persisted value, so a button
				// press always follows what was last saved.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();

				switch (mode) {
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and current track even if the process is killed
		// while stopped.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The result code is not used; the
	 * permission is read back through canWriteSettings, and on success the pending request
	 * continues to the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system's write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					saveMediaWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the ringtone type passed to requestPermissions, so 1, 2 and 3 map to
	 * ringtone, notification and alarm. An empty result array, as from an interrupted request, is
	 * treated as a denial. The pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {

		case 1: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On returning from the background the ads are refreshed and the manager's status is checked:
	 * an expanded list is expanded again, and a saved one is reloaded only when older than one
	 * day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio185945_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload when the saved playlist is older than one day
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing and its view exists;
		// otherwise the last stored offset is saved.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the playback service with the START action unless a bind is already active or
	 * pending. Each receiver is registered only when its field is null; onStop unregisters it and
	 * nulls the field, so one start registers each receiver once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// In case playback is already in progress
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then tears down
	 * everything onStart set up. The cached view references are dropped so they are looked up
	 * again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio185945_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
		// -1 means no swatch colour, so the control bar keeps its background; the theme colours
		// are recomputed either way.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * Stops a running info lookup so it cannot call back into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any outstanding task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Marks that the instance is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control bar, wires the buttons and the list, and restores dialog and title
	 * state. It then gets the playlist either directly from resources or, for expandable lists,
	 * through the playlist manager; in that case the list arrives later in
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio185945_activity_title);
		ViewStub layout = (ViewStub) findViewById(R.id.music_controls);
		if (layout != null) {
			layout.setLayoutResource(R.layout.music_controls);
			// View.NO_ID is -1, so the inflated layout keeps its own root id instead of taking the
			// stub's.
			layout.setInflatedId(-1);
			View inflated = layout.inflate();
			if (inflated == null) {
				layout.setVisibility(View.GONE);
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

		// shuffle and repeat
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		if (themeId == -1) {
			themeId = ColorUtils.getThemeColor(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a lookup was pending or the dialog was open; a
			// one-day-old saved list is then not accepted (maxAge 0).
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start allows the automatic first-track start; a recreation leaves playback
		// as the service has it.
		initialLoad = savedInstanceState == null;
		// While the manager is already loading or expanding, no new request is sent; the pending
		// result still reaches the receiver registered in onStart. On a fresh start the
		// expandability and refresh flags are still computed so the menu shows the refresh item.
		boolean loading = Audio185945_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio185945_track_types,
					R.array.Audio185945_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to one day old unless track info is being restored
				long maxAgeMillisecs = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver call expandPlaylist.
				loadPlaylist(maxAgeMillisecs);

			} else {
				// A non-expandable list is built at once from the four resource arrays with the
				// persisted modes and shown; onServiceConnected later shares it with the service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio185945/playlist_660936_341420_185945";
				Playlist.PlaylistExpander source = expander.fromResources(this,
						R.array.Audio185945_track_files,
						R.array.Audio185945_track_titles,
						R.array.Audio185945_track_descriptions,
						R.array.Audio185945_track_types);
				source.source = Playlist.PlaylistSource.AUTOMATIC;
				source.shuffleMode = loadShuffleMode();
				source.repeatMode = loadRepeatMode();
				source.className = getClass().getName();
				playlist = source.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio185945_track_types,
						R.array.Audio185945_track_files
				);
			}
			if (Audio185945_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colours are applied before the toolbar swatch is known; onToolbarSwatchReady applies
		// them again.
		applyThemeColors(-1);
	}

	/**
	 * The manager reads the JSON file only if it is no older than the given age and reports back
	 * through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.action.LOAD", null, this, Audio185945_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185945_playlist.json");
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The current list is placed in the manager's static slot before the save intent is sent,
	 * because the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.action.SAVE", null, this, Audio185945_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME", "Audio185945_playlist.json");
		Audio185945_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private boolean isNewHtml(String html) {
		// A null URL never counts as new. Any other URL is new unless it equals the last one whose
		// lookup came back empty.
		boolean newHtml = html != null && !html.equals(lastBadHtml);
		return newHtml;
	}

	/**
	 * Managed dialogs: onCreateDialog runs once per id until removeDialog discards the instance,
	 * and onPrepareDialog runs on every show. Id 3 is the lookup progress dialog and id 2 is the
	 * info dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 3:
			// Progress while track info is fetched
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog aborts the lookup and discards the dialog, so
					// the next request creates and prepares a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}

			});
			break;
		case 2:
			// Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

			dialog = builder
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For id 2, each section is shown with its text or hidden together with its heading and
	 * divider when the text is empty. For id 3, preparing the progress dialog is what starts the
	 * lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					// Album
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					// Year
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					// Shoutcast metadata
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					// Description
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it happens after the new text is laid
								// out; before layout the restored offset could not be reached.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem trackItem = pendingTrackItem;

			if (trackItem != null) {
				// Live items use RemoteInfoTask on their URL unless that URL last returned
				// nothing, in which case the empty result is shown at once. Assets use
				// AssetInfoTask on an opened descriptor, and other items use LocalInfoTask on the
				// URL.
				if (trackItem.source.isLive()) {
					if (isNewHtml(trackItem.url)) {
						pendingTrackItem = trackItem;
						final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {

							@Override
							public void onComplete(TrackResult result) {
								// The empty result is compared by reference, so
								// TrackResult.empty() has to keep returning the same instance for
								// a failure to be remembered.
								if (result == TrackResult.empty()) {
									lastBadHtml = trackItem.url;
								}
								showTrackInfo(trackItem, result);
							}

							@Override
							public void onTrackInfoException(String error) {
								onComplete(TrackResult.empty());
							}

						};
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{trackItem.url});
					} else {
						showTrackInfo(trackItem, TrackResult.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoCallback trackInfoListener = new TrackInfoCallback() {

						@Override
						public void onComplete(TrackResult result) {
							showTrackInfo(trackItem, result);
						}

						@Override
						public void onTrackInfoException(String error) {
							showTrackInfo(trackItem, TrackResult.empty());
						}

					};
					if (trackItem.isLocalAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String uri = trackItem.url;
							String folder = (playlist != null) ? playlist.folder : null;
							// With folder "birds" and URL "a.mp3" the asset opened is
							// "birds/a.mp3"; a null or empty folder leaves the URL unchanged.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(trackItem, TrackResult.empty());
									}

								});
							}
						}
					} else {
						LocalInfoTask localInfoTask = new LocalInfoTask(trackInfoListener);
						trackInfoTask = localInfoTask;
						localInfoTask.execute(new String[]{trackItem.url});
					}
				}
			} else {
				// With no pending item (for example after a restore without one) the progress
				// dialog is discarded. It is posted so the call happens after the current prepare
				// has returned.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}

					});
				}
			}
		}
	}

	/**
	 * Clears the lookup state at once, then on the UI thread closes the progress dialog, fills the
	 * info fields and shows dialog 2. A non-empty summary is appended under the title after a
	 * blank line. A null or empty result leaves only the title, item description and empty tag
	 * fields.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(3);
					String separator = System.getProperty("line.separator");
					if (info != null && info != TrackResult.empty()) {
						if (info.summary().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.summary();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero online field selects the online status text.
						String onlineOrOffline = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						// Only a live stream's result holds a server status; tag results do not.
						trackInfoShoutcast = !item.source.isLive() ? "" :
								onlineOrOffline
								+ separator + getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ separator + getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ separator + getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ separator + getString(R.string.metadata_bitrate,
										info.bitrate
										);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Asset and local tracks show their embedded tags.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}

			});
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the persisted modes each time the
	 * menu is shown; unknown repeat modes fall back to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
				);
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int itemId;
				switch (mode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the share item as an always-visible action with its icon, or removes it. For
	 * expandable lists it keeps the refresh item and starts the spinner if one was asked for
	 * before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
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

			if (refreshProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The group id chosen in onCreateRowContextMenu selects the action and the item id is the
	 * playlist position. Groups 11 to 19 cover download, cache and playback actions. Ids the
	 * activity does not know, or a -1 item id, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean consumed = true;
		if (itemId != -1) {
			final int groupId = item.getGroupId();

			switch (groupId) {
			case 4:
				// Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem selecteditem = playlist.getItem(itemId);
						if (selecteditem != null) {
							String url = getListeningText(selecteditem);
							// When the listening text is empty, the app name is shared instead.
							if (url.length() == 0) {
								url = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, url);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			case 1:
				// Ringtone
				if (ringtoneMenuEnabled) {
					// Setting a sound takes two steps: the system write-settings permission first,
					// then storage permission inside saveMediaWithPermission, and finally
					// SetRingtoneService.
					if (canWriteSettings()) {
						saveMediaWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}

				break;
			case 2:
				// Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveMediaWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}

				break;
			case 3:
				// Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveMediaWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}

				break;
			case 6:
				// Track info
				if (playlist != null) {
					final AudioItem selecteditem = playlist.getItem(itemId);
					if (selecteditem != null) {
						selecteditem.source.isLive();
						// postpone displaying the info until the dialog is ready
						pendingTrackItem = selecteditem;
						showDialog(3);
					}
				}

				break;
			case 11:
				// Download and play
				if (playlist != null) {
					final AudioItem selecteditem = playlist.getItem(itemId);
					if (selecteditem != null) {
						if (selecteditem.isDownloadable()) {
							if (!selecteditem.source.isLive()) {
								// The bound cache service is used when connected; otherwise a
								// DOWNLOAD intent with the URL starts it, with AUTOPLAY true here
								// and false in the add-to-cache case below. Live items are never
								// downloaded.
								if (cacheService != null) {
									cacheService.download(selecteditem.url, false, true);
								} else {
									Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", selecteditem.url);
									intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", true);

									startService(intent);
								}
							}
						}
					}
				}

				break;
			case 12:
				// Add to cache
				if (playlist != null) {
					final AudioItem selecteditem = playlist.getItem(itemId);
					if (selecteditem != null) {
						if (selecteditem.isDownloadable()) {
							if (!selecteditem.source.isLive()) {
								if (cacheService != null) {
									cacheService.download(selecteditem.url, false, false);
								} else {
									Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", selecteditem.url);
									intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
					}
				}

				break;
			case 13:
				// Stop downloading
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem selecteditem = playlist.getItem(itemId);
						if (selecteditem != null) {
							cacheService.cancelDownload(selecteditem.url);
						}
					}
				}

				break;
			case 14:
				// Play
				playTrack(itemId);

				break;
			case 15:
				// Open
				playTrack(itemId);

				break;
			case 16:
				// Pause
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isSelectable(itemId)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}

				break;
			case 17:
				// Stop
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isSelectable(itemId)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}

				break;
			case 18:
				// Rewind
				if (audioService != null) {
					if (playlist != null) {
						// When the item belongs to the list the service is playing, playback seeks
						// to 0. Either way the stored cache progress for its URL is reset when the
						// cache service is connected, and the rows are redrawn to show it.
						boolean isCurrentPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isSelectable(itemId);
						if (isCurrentPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
						}
						if (isCurrentPlaying || cacheService != null) {
							if (cacheService != null) {
								cacheService.setProgress(playlist.urlAt(itemId), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;
			case 19:
				// Delete download
				if (playlist != null) {
					final AudioItem selecteditem = playlist.getItem(itemId);
					if (selecteditem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selecteditem.url);
						} else {
							Intent intent = new Intent("com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI", selecteditem.url);

							startService(intent);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * The shuffle items leave consumed false, so the superclass also receives them. Repeat items
	 * are consumed only when a playlist exists. Share builds its text from the service title and
	 * stream URL, or from the local current item, or from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;

			case R.id.share:
				String url = "";
				if (audioService != null && audioService.isPlayerReady()) {
					String title = audioService.getTitle();
					// The service title is skipped when it is just the no_track placeholder.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						url = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isStream()) {
						if (url.length() > 0) {
							url += " ";
						}
						url += item2.url;
					}
				} else  if (playlist != null && playlist.getCurrentIndex() != -1) {
					url = getListeningText(playlist.currentItem());
				}
				if (url.length() == 0) {
					url = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				consumed = false;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * With no telephony service the device is assumed to be a phone; PHONE_TYPE_NONE, as on
	 * devices without a radio, counts as no telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephonyManager == null) {
	        return true;
	    } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	        return false;
	    } else {
	        return true;
	    }
	}

	/**
	 * Requires mounted external storage, an in-range item and a non-live source; a ringtone also
	 * needs telephony, while notification and alarm sounds do not. The item, playlist folder and
	 * type go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int itemIndex, int alertType) {

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isInRange(itemIndex)) {
					selectedItem = playlist.getItem(itemIndex);
				}
				if (selectedItem != null) {
					if (!selectedItem.source.isLive()) {
						if (hasTelephony() || alertType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE", alertType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(alertType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(alertType)), Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Keeps the request pending, asks for confirmation, and on OK opens the system write-settings
	 * screen for this package; onActivityResult picks up the answer under code 50. Cancel or
	 * dismiss drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
							startActivityForResult(intent, 50);

							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}

				});
	}

	private boolean canWriteSettings() {
		// Older versions aren't as restrictive, so the permission is implied
		boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
		return allowed;
	}

	/**
	 * Records the request, then checks storage permission. Without it, the request either shows a
	 * rationale first or asks directly, using the ringtone type as the request code so
	 * onRequestPermissionsResult can map it back. With permission already granted the sound is set
	 * at once and the pending request is cleared.
	 */
	private void saveMediaWithPermission(int ringtoneType, int itemIndex) {

		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio185945.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);

									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}

						});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);

			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
				case 1: setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog calls onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(onCancel);
		android.support.v7.app.AlertDialog builderAlert = builder.create();
		builderAlert.show();
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int alarmType) {
		int nameId;

		switch (alarmType) {
			case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + alarmType);
		}
		return getString(nameId);
	}

	// Refresh animation methods

	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Re-finds the seek bar on each call because onStop clears it. The bar is enabled only while
	 * the service holds this list; its max is the duration, the title is taken from the service
	 * only when no title view is cached, and the progress loop starts if playing. The change
	 * listener seeks only on user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPlayerReady()) {
					seekBar.setMax(audioService.getDuration());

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
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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

				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True when the service holds this same list, whatever its playback state; most controls use
	 * it to decide whether commands go to the service.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean playingManagedPlaylist = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return playingManagedPlaylist;
	}

	/**
	 * Pause is shown only while playing this list; every other case shows play.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		if (playing && isServicePlayingPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter on first use and later swaps only its list, then scrolls to the saved
	 * row. Together with onServiceConnected it covers the automatic first-track start: whichever
	 * runs second, with both the list and the service present, may start track 0 and clears
	 * initialLoad.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio185945));
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (initialLoad && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isBuffering() || audioService.isPaused() && !same) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * Hands a new list to the service while keeping its current track. If the service list neither
	 * matches the current local list nor is the same as the new one, nothing changes. Otherwise
	 * the service's index is kept when it still points at the service's current item; if not, the
	 * item is looked up in the new list, first as an item and then by URL, and applied only when
	 * in range.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isInRange(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's player state so the rows show the right
				// status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only with a connected cache service, a non-empty URI and an existing file at the path
	 * the service gives for it.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Ignores every broadcast unless the service holds this list, so a list from another screen
	 * cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateString = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
					intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
					// Each state adjusts the buttons, time label, blinker and seek bar; the rows
					// are then redrawn so the playing row reflects the new state.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
					switch (playbackState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseVisibility(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							if (blinker != null) {
								blinker.stop();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// A stopped player clears the title unless it already shows the
							// no_track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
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
						int seekPosition = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String statusMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. New text that arrives while the
					// service is stopped and a real title is shown clears the title instead.
					if (statusMessage == null || statusMessage.length() == 0) {
						statusMessage = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							statusMessage = "";
						}
					}
					setTrackTitle(statusMessage);
				} else if ("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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
	 * Handles the playlist manager's results. Loaded and expanded lists replace the local list,
	 * keep the persisted modes and are synced into the service. Not loaded triggers an expansion,
	 * and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the old local one, so it should get the new list too. True also implies
				// audioService is non-null.
				boolean same = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist newPlaylist = Audio185945_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					// Synced before adopting, so syncServicePlaylist compares the service list
					// with the old local list.
					syncServicePlaylist(newPlaylist);
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Saved again so the file carries the persisted modes set just above.
					savePlaylist();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean same = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist newPlaylist = Audio185945_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Here the sync runs after adopting, so the service list is compared with the
					// new list; no save is sent because the expand request already asked the
					// manager to save.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}
				stopRefreshAnimation();
			} else if ("com.alvilio.canto.som.de.passaros.Audio185945.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus playlistStatus;
				String status = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
				if (status != null) {
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
	 * Reconciles cache entries with the playlist and the playback state off the UI thread,
	 * returning whether any entry changed. The activity field must be set before execute because
	 * doInBackground dereferences it; onStop cancels the task, and both loops stop early once it
	 * is cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

		Audio185945 activity;

		@Override
		protected final Boolean doInBackground(Object... arg0) {
			// synch with service
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean deleteUnusedEnabled = CachePolicy.isCleanupEnabled();
				boolean cacheEnabled = CachePolicy.isPrefetchEnabled();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in so no entry
					// counts as the current track.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The downloaded flag is cleared unless cleanup is enabled and the
								// cached file still exists.
								if (cacheItem.downloaded && !(deleteUnusedEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With prefetch on, queued entries that are downloadable and not
								// live are downloaded, without autoplay.
								if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLive()) {
											activity.cacheService.download(item.url, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingCurrentPlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's entry gets STREAMING or PLAYING from the service
							// while it plays, or PAUSED while it is paused.
							if (playingCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the downloaded flags are checked.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(deleteUnusedEnabled && activity.cachedFileExists(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Rows are redrawn only when the task finished uncancelled and changed at least one
			// entry.
			if (!isCancelled() && result && activity.recyclerView != null) {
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
