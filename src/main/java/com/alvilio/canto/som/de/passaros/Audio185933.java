/*
 * Drives a music player screen that builds or loads a playlist of tracks, shows it in a
 * RecyclerView and sends play, pause, stop, skip and seek requests as intents to a bound
 * AudioService. Broadcast receivers bring playback state, position and playlist-manager results
 * back, and these update the controls, the seek bar and the list rows. A separate playlist manager
 * service loads, expands and saves the playlist as a JSON file; this activity takes its result and
 * hands it to the player. Shuffle and repeat modes are stored in a shared preferences file and are
 * reapplied to each playlist that arrives. Per-track context actions set ringtones, notification
 * or alarm sounds after a write-settings step and a storage permission step, share text, manage
 * the download cache or fetch track metadata, using numbered dialogs. The service binding and the
 * three receivers are set up in onStart and released in onStop.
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
import android.os.Parcelable;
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

public class Audio185933 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean initialRun = true;
	/**
	 * Swatch colour from onToolbarSwatchReady, used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Set by cacheConnection; cleared when the cache service disconnects.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Every cache action in onContextItemSelected checks it
	 * and, where an intent route exists, falls back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop, so a sync running in the background cannot outlive the
	 * visible screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * One Toast is reused by showToast, so quick toggles of shuffle or repeat replace the text
	 * rather than stacking several toasts.
	 */
	private Toast toast = null;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cachePlaylist;
	/**
	 * Feature switches that gate the context menu entries and the share action. All start true and
	 * nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Visibility to apply on the next blinker tick; the blinker flips it after each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceBound is true only while playerConnection holds a live connection. serviceBinding is
	 * set before bindService, so onStart does not bind a second time while a connection is still
	 * pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	protected RecyclerView recyclerView;

	/**
	 * Shared by refreshPlaylistView, which scrolls to the saved row, and savePlaybackState, which
	 * reads the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Consumed by whichever of onServiceConnected or refreshPlaylistView first finds both a
	 * playlist and a service; each clears it after possibly starting track 0.
	 */
	private boolean refreshOnResume;

	/**
	 * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a Stopped state
	 * clears the title.
	 */
	private String statusText;

	/**
	 * Null when the refresh action was removed or the options menu does not exist yet;
	 * showRefreshProgress then defers through progressPending.
	 */
	private MenuItem refreshMenuItem;
	// set this if showRefreshProgress was called before onCreateOptionsMenu
	private boolean progressPending;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item only when
	 * this is set.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	/**
	 * Read from preferences in onStart each time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Action type of a permission request in flight (1 ringtone, 2 notification, 3 alarm) and its
	 * track index. -1 means nothing is pending. They survive the rationale dialog, the system
	 * settings screen and the runtime permission prompt, and are reset once a result or refusal
	 * arrives.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Views looked up lazily by their setters. seekBar and trackTitleView are set to null in
	 * onStop so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper, the UI
	 * thread. Background track-info callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * Whether the playlist's track types call for runtime expansion through the playlist manager;
	 * restored from the bundle when the activity is recreated.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the track info dialog (id 2) is open. onSaveInstanceState uses it to capture the
	 * dialog's scroll offset, and onCreate uses it to keep maxAge at 0 when asking for a playlist
	 * load.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Text shown in the track info dialog. showTrackInfo fills it, onPrepareDialog displays it,
	 * and it survives recreation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose metadata is being fetched for the progress dialog (id 3). It is saved as a
	 * Parcelable, so a recreated activity can restart the fetch when the dialog is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task. Cancelling dialog 3 or destroying the activity cancels it;
	 * showTrackInfo and dismissLoadingTrackInfoProgressDialog clear it once it ends.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isNewHtml; a live stream whose URL equals it gets an empty result without a
	 * remote fetch. Declared volatile and restored from the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once in onCreateDialog(2) and reused, so onPrepareDialog and onSaveInstanceState
	 * reach the same view tree.
	 */
	private View trackInfoView;

	private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Flashes the current-time text while playback is paused. It is started on the Paused state
	 * and when the service connects in Paused; the Preparing, Stopped and Playing handlers stop it
	 * and force the text visible again, so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is looked up lazily by setCurrentTimeText, so the blinker can tick
			// before it exists.
			if(currentTimeView != null) {
				if(blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	// Activity interface

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than being fixed in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. If write access is now
		// granted, the saved type and index move on to the storage permission step; otherwise the
		// pending request is dropped. super runs for every code.
		switch(requestCode) {
			// returning from the write settings screen
			case 50: {
				if(canWriteSettings()) {
					// Both values are -1 when no request is in flight, for example after the
					// activity was recreated.
					if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			// Each id belongs to a control wired to this listener in onCreate; other ids are
			// ignored.
			switch(v.getId()) {
				case R.id.play:
					playHandler();
					break;

				case R.id.pause:
					pauseHandler();
					break;

				case R.id.stop:
					stopHandler();
					break;

				case R.id.prev:
					prevTrackHandler();
					break;

				case R.id.next:
					nextTrackHandler();
					break;

				case R.id.indicator_shuffle:
					shuffleModeClickHandler();
					break;

				case R.id.indicator_repeat:
					repeatModeClickHandler();
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Row context menu items carry the action in their group id and the row index in their
		// item id, as added by onCreateRowContextMenu, so the item id here is a playlist position.
		// A recognised group returns true even when its action was skipped.
		boolean handled = false;
		int index = item.getItemId();
		// NO_POSITION is -1, so a row that is not bound to a position is passed to super.
		if(index != RecyclerView.NO_POSITION) {
			switch(item.getGroupId()) {
				// set as ringtone
				case 1:
					// Write-settings access is checked first. Without it, the system settings
					// screen opens and onActivityResult continues with requestStoragePermission.
					// Example: on API 23+ without access, a ringtone request for row 4 stores type
					// 1 and index 4 and opens the settings screen.
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}

					handled = true;
					break;

				// set as notification sound
				case 2:
					if(notificationEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}

					handled = true;
					break;

				// set as alarm sound
				case 3:
					if(alarmEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}

					handled = true;
					break;

				// share track
				case 4:
					// Builds share text for the chosen row. A missing playlist or item shows a
					// toast and sends nothing.
					if(shareEnabled) {
						Intent intent = null;
						AudioItem item2 = null;
						String nowPlaying;
						String str;

						if(playlist != null) {
							item2 = playlist.getItem(index);
							if(item2 != null) {
								nowPlaying = buildNowPlayingText(item2);
								// When the built text is empty, the same format is used with the
								// app name in its place.
								if(nowPlaying.length() == 0) {
									nowPlaying = getString(
											R.string.listening_to,
											ColorUtils.getAppName(this, toolbarTheme));
								}

								str = nowPlaying;
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
								str = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
							str = null;
						}

						// The send intent is built only when text is available.
						if(str != null) {
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, str);
						}

						if(intent != null) {
							startActivity(intent);
						}
					}

					handled = true;
					break;

				// view track info
				case 6:
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// The item is remembered so onPrepareDialog(3) can start the fetch;
							// showDialog(3) displays the progress dialog and prepares it on every
							// show.
							pendingTrackInfoItem = item2;
							showDialog(3);
						}
					}

					handled = true;
					break;

				// play track
				case 14:
				// Groups 14 and 15 lead to the same playTrack call.
				case 15:
					playTrack(index);
					handled = true;
					break;

				// pause track
				case 16:
					// Pause is sent only when the service holds this activity's playlist and the
					// row is selectable. The row index only gates the request; the pause intent
					// acts on whatever the service is playing.
					if(audioService != null) {
						boolean sameSet = false;
						if(playlist != null) {
							sameSet = playlist.isSamePlaylist(audioService.getPlaylist());
						}

						if(playlist != null && sameSet && playlist.isSelectable(index)) {
							// Start index 0 and autostart off are set on the service before the
							// intent is sent.
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));

						}
					}

					handled = true;
					break;

				// stop track
				case 17:
					if(audioService != null) {
						boolean sameSet = false;
						if(playlist != null) {
							sameSet = playlist.isSamePlaylist(audioService.getPlaylist());
						}

						if(playlist != null && sameSet && playlist.isSelectable(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}

					handled = true;
					break;

				// reset track position
				case 18: {
					// Resets a track's position. If the service holds this playlist, the player
					// seeks to 0 and the cached progress for the row's URL is set to 0. Otherwise
					// only the cached progress is reset, and only when the cache service is bound.
					// Rows are redrawn so progress displays refresh.
					if(audioService != null && playlist != null) {
						boolean reset = false;
						boolean sameSet = playlist.isSamePlaylist(audioService.getPlaylist());

						if(sameSet && playlist.isSelectable(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.urlAt(index), 0);
							}

							reset = true;
						} else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(index), 0);
							reset = true;
						}

						if(reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				}

				// download to cache and play
				case 11:
					if(playlist != null) {
						AudioItem item2 = null;
						item2 = playlist.getItem(index);
						if(item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
							if(audioCacheService != null) {
								audioCacheService.download(item2.url, false, true);
							} else {
								Intent intent = new Intent(
										"com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI",
										item2.url);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}

					handled = true;
					break;

				// download to cache without playing
				case 12:
					if(playlist != null) {
						AudioItem item2 = null;
						item2 = playlist.getItem(index);
						if(item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
							if(audioCacheService != null) {
								audioCacheService.download(item2.url, false, false);
							} else {
								Intent intent = new Intent(
										"com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI",
										item2.url);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}

					handled = true;
					break;

				// cancel download
				case 13:
					// Cancelling needs the bound cache service; there is no intent route for it
					// here.
					if(playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.url);
						}
					}

					handled = true;
					break;

				// delete cached file
				case 19:
					// Deletes the cached file directly when bound, otherwise through a DELETE
					// intent carrying the item's URL.
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.url);
							} else {
								Intent intent = new Intent(
										"com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alvilio.canto.som.de.passaros.extra.FROM_URI",
										item2.url);
								startService(intent);
							}
						}
					}

					handled = true;
					break;

				default:
					break;
			}
		}

		// Unhandled items, such as an index of -1 or an unknown group, go to super.
		return(handled || super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio185933_activity_title);

		boolean justShowedTrackInfo = false;

		// Inflates the controls layout into the stub. NO_ID makes the inflated view keep the id
		// from its own layout instead of taking a new one; the stub is hidden if inflation returns
		// nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if(v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn;

		btn = (ImageButton)findViewById(R.id.prev);
		if(btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.next);
		if(btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if(btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the toolbar theme colour has not been resolved yet.
		if(toolbarTheme == -1) {
			toolbarTheme = ColorUtils.getThemeColor(this);
		}

		// Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a metadata fetch was in progress; this is used below to
			// keep the playlist load's maxAge at 0.
			justShowedTrackInfo = pendingTrackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				// The restored title is shown again and statusText is rewritten along with it.
				setTrackTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// On a fresh start, the first track is played once the service and playlist are ready.
		refreshOnResume = (savedInstanceState == null);

		// While the manager is already loading or expanding, no new request is sent; its result
		// arrives later through PlaylistManagerReceiver.
		if(!Audio185933_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio185933_track_types,
					R.array.Audio185933_track_files);

			// An expandable playlist is loaded from the saved JSON file. The manager answers with
			// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which in turn starts expandPlaylist.
			if(playlistExpandable) {
				needRefreshAction = true;

				// maxAge stays 0 while track info was showing or being fetched; otherwise it
				// becomes 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long maxAge = 0;

				if(!(showingTrackInfo || justShowedTrackInfo)) {
					// 1 day is the max allowed age.
					maxAge = 1000L /*millisecs*/
							* 60L /*secs*/
							* 60L /*mins*/
							* 24L /*hours*/;
				}

				requestPlaylistLoad(maxAge);
			} else {
				// A fixed playlist is built straight from the four resource arrays, with the saved
				// shuffle and repeat modes, under the same key that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio185933/playlist_660936_341420_185933";
				expander = expander.fromResources(
						this,
						R.array.Audio185933_track_files,
						R.array.Audio185933_track_titles,
						R.array.Audio185933_track_descriptions,
						R.array.Audio185933_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		}  else {
			// On a fresh start while the manager is busy, expandability is worked out here so the
			// refresh action appears. On recreation the restored flags are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio185933_track_types,
						R.array.Audio185933_track_files);

				needRefreshAction = playlistExpandable;
			}

			// The spinner is shown for an expansion already in flight; if the menu does not exist
			// yet, showRefreshProgress defers it through progressPending.
			if(Audio185933_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads an ad into the content layout; AdHelper.refresh is called again on restart.
		AdHelper.load(this, contentLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			// Display rotation is stored when a display is available; otherwise it stays -1.
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors read its tint from the toolbar theme attribute.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 shows fetch progress. Both are created once per
		// managed instance; their contents are set in onPrepareDialog each time they are shown.
		Dialog builder;

		switch(id) {
			// track info
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a later save does not
								// record the dialog as open.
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

			// getting track info
			case 3: {
				// Indeterminate progress shown while a metadata task runs. Cancelling it aborts
				// the task, drops the pending item and removes the managed dialog, so the next
				// showDialog(3) creates a new one.
				ProgressDialog progress = new ProgressDialog(this);
				builder = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no task running, cancelling only closes the dialog.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default:
				builder = super.onCreateDialog(id);
				break;
		}

		return builder;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareAsAction starts true and is never changed here, so the share item is always shown
		// as an action with its icon.
		if(shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action is only offered for playlists that are loaded at runtime.
		if(needRefreshAction) {
			// Stored so showRefreshProgress and hideRefreshProgress can swap its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If showRefreshProgress was called before onCreateOptionsMenu,
			// go ahead and start progress now.
			if(progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	protected void onDestroy() {
		// Only the fetch task and references are dropped here; the service binding and receivers
		// were already released in onStop.
		super.onDestroy();

		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items count as handled only when a playlist exists; shuffle items change the mode
		// but leave handled false, so super also sees them.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.refresh:
				// The list position and playback state are saved before expansion replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;

			// Share text comes from the first usable source: a ready player's title (unless it
			// equals no_track), followed by the stream URL for a stream item; else the local
			// current item; else the app name. Example: title "Song" on a stream item with URL u
			// gives the listening_to text for "Song", a space and u.
			case R.id.share: {
				StringBuilder text = new StringBuilder();

				if(audioService != null && audioService.isPlayerReady()) {
					String title = audioService.getTitle();
					if(title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text.append(getString(R.string.listening_to, title));
					}

					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.isStream()) {
						if(text.length() > 0) {
							text.append(" ");
						}

						text.append(item2.url);
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					text.append(buildNowPlayingText(playlist.currentItem()));
				}

				String str = text.toString();
				if(str.length() == 0) {
					str = getString(R.string.listening_to,
							ColorUtils.getAppName(this, toolbarTheme));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, str);
				startActivity(intent);
				handled = true;
				break;
			}

			// Stop is sent to the service whatever playlist it holds.
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}

				handled = true;
				break;

			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return(handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		// Stores the scroll position and playback state whenever the screen leaves the foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional field (artist, album, year, stream status, description) shows its heading,
		// divider line and text when non-empty, and hides all three otherwise. The title falls
		// back to track_has_no_title.
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View fieldHeading;
				View fieldLine;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.artist_heading);
				fieldLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.album_heading);
				fieldLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.year_heading);
				fieldLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				fieldLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.description_heading);
				fieldLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog is laid out;
						// trackInfoScrollY is the restored offset, or 0 after showTrackInfo.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}

					if(fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// The fetch depends on the item. A live stream uses a remote task, unless its URL
			// equals lastBadHtml, in which case an empty result is shown at once. A local asset is
			// opened as a file descriptor for an asset task. Anything else runs a local task on
			// the URL.
			AudioItem item = pendingTrackInfoItem;
			if(item != null) {
				if(item.source.isLive()) {
					if(isNewHtml(item.url)) {
						pendingTrackInfoItem = item;
						// The callback receives this activity and the item, and the remote task
						// calls it once it ends.
						TrackInfoCallback callback = new Audio185933$16(this, item);
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new Audio185933$17(this, item);

					if(item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String url = item.url;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "audio" and url "a.mp3" give "audio/a.mp3". A null
							// or empty folder uses the url alone.
							String filepath = (folder != null && !"".equals(folder)) ?
									(folder + "/" + url) : url;
							AssetFileDescriptor afd = getAssets().openFd(filepath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch(IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null) {
								handler.post(new ShowTrackInfoFailure(this, item));
							}
						}
					} else {
						LocalInfoTask task = new LocalInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			} else if(handler != null) {
				// With no pending item, as after a cancel, the progress dialog is removed on the
				// next handler turn.
				handler.post(new ClearTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio items that match the stored shuffle and repeat modes every time the
		// menu is about to show.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				item = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				int res;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode) {
					case ONE_TRACK:
						res = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						res = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						res = R.id.repeat_mode_off;
						break;
				}

				item = submenu.findItem(res);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are the pending type (1, 2 or 3) passed to requestPermissions, and each
		// maps to a RingtoneManager type applied to the saved track index.
		switch(requestCode) {
			case 1: {
				// An empty result array, as when the request is interrupted, is treated like a
				// refusal.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, including those handed to super.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed after a restart. Ads are refreshed, and the
		// manager's status decides the step: EXPANDED expands again, SAVED reloads with an
		// 86,400,000 ms limit, and any other status does nothing.
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio185933_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L /* 1 day */);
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
		// Marks that a configuration change is keeping the instance; onPause clears the flag
		// again.
		retainingInstance = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Parcelable parceledItem;

		// The pending item is written only when a fetch is in progress, which is what onCreate
		// reads to detect one.
		parceledItem = pendingTrackInfoItem;
		if(parceledItem != null) {
			outState.putParcelable("GettingTrackInfo", parceledItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the open dialog's scroll view only while it is showing;
		// otherwise the stored value is kept unchanged.
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
				trackInfoScrollY = v.getScrollY();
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

		// Binds once per start with the START action and player type 0; BIND_AUTO_CREATE creates
		// the service if needed. The binding completes in playerConnection.onServiceConnected.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// A null field means the receiver is not registered. onStop unregisters each one and sets
		// it back to null, so each start registers it again exactly once.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// With the service not yet bound, this disables the seek bar until onServiceConnected
		// calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio185933_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding while the playlist manager and cache task are already handled leaves no
		// service work tied to the hidden screen.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again on next use; updateSeekBar also sets a title when
		// trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int themeColor) {
		// -1 means no swatch colour was found, so the controls keep their background.
		if(swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if(v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}

		// Tints are applied in every case, either from the swatch's theme colour or from the theme
		// when that value is -1.
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Service lifecycle management

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service instance. Once it is unwrapped the seek bar is
			// refreshed at once, before any state broadcast arrives.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			updateSeekBar();

			// A service already paused starts the time blink straight away.
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two playlists. An empty service takes the local one. When both hold
			// the same list, the service's copy replaces the local one in the field and in the
			// adapter, so rows show the service's current track.
			if(playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				if(playerPlaylist == null || playerPlaylist.size() == 0) {
					// The service has no playlist yet, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if(playlist.isSamePlaylist(playerPlaylist)) {
					// The service already holds this playlist, so use its copy.
					playlist = playerPlaylist;

					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(playlistAdapter != null) {
						playlistAdapter.setPlaylist(playerPlaylist);
					}
				}

				// Playback starts from here only on a fresh launch, when the service is stopped,
				// buffering, or paused on another list, and refreshOnResume is cleared so that a
				// rebind after onStop does not restart the first track.
				if(refreshOnResume) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || audioService.isBuffering() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
					refreshOnResume = false;
				}
			}

			// Icons show the stored modes, which win over either playlist's own modes.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The cache service is switched to this screen's own cache data file once connected.
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;

			audioCacheService.switchCache("Audio185933_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cachePlaylist is cleared along with the flag.
			cacheBound = false;
			cachePlaylist = null;
		}
	};

	// Receivers

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the controls from player broadcasts, but only while the service holds this
			// activity's playlist.
			String action = intent.getAction();

			if(!isPlaylistPlaying()) {
				// The service is playing some other playlist.
			} else if("com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.STATE");
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch(state) {
					// Preparing shows the title, shows the pause button, and resets the seek bar
					// and time to zero.
					case Preparing: {
						if(audioService != null) {
							setTrackTitleText(audioService.getTitle());
						}

						updatePlayPauseButtons(true);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						// onStop sets the field to null, so the seek bar is looked up again and
						// cached.
						SeekBar seekBar = Audio185933.this.seekBar;
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
							Audio185933.this.seekBar = seekBar;
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already reads no_track.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}

						break;
					}

					case Playing: {
						// Reload the SeekBar with the current and maximum values and
						// update the play/pause buttons.
						updateSeekBar();

						updatePlayPauseButtons(true);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused: {
						// Update the playPause button state when the service enters the Paused state.
						updatePlayPauseButtons(false);

						if(blinker != null) {
							blinker.start();
						}

						break;
					}

					default:
						break;
				}

				// Rows are redrawn after every state change so their play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED".equals(action)) {
				SeekBar seekBar = Audio185933.this.seekBar;
				if(seekBar != null) {
					// The position uses the same units as the seek bar maximum set from
					// getDuration; a missing extra counts as 0.
					int pos = intent.getIntExtra("com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if("com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// Stopped and the current title is a real one.
				if(newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if(audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if(state == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						// Clear the text when the state changes to Stopped
						newText = "";
					}
				}

				setTrackTitleText(newText);
			} else if("com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if("com.alvilio.canto.som.de.passaros.broadcast.ERROR".equals(action)) {
				// Errors replace the track title; a missing message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Applies the playlist manager's results to the screen and, where appropriate, to the
			// player service.
			String action = intent.getAction();
			boolean updateService;

			if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the swap: the service should receive the new playlist only if
				// it holds none or holds the list being replaced.
				updateService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(Audio185933.this.playlist)));

				// Keep the user's saved repeat and shuffle modes.
				Playlist.RepeatMode oldRepeat = loadRepeatMode();
				Playlist.ShuffleMode oldShuffle = loadShuffleMode();

				// The manager publishes its result through a static slot rather than the intent.
				Playlist updated = Audio185933_PlaylistManager.getLoadedPlaylist();
				if(updated != null) {
					// The sync runs while the field still holds the old playlist, because
					// syncServicePlaylist compares the service's list against that field.
					syncServicePlaylist(updated);

					playlist = updated;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// The loaded playlist is written back through the manager straight away.
					savePlaylist();

					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if(audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			} else if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved, or too old, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				updateService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(Audio185933.this.playlist)));

				// Keep the user's saved repeat and shuffle modes.
				Playlist.RepeatMode oldRepeat = loadRepeatMode();
				Playlist.ShuffleMode oldShuffle = loadShuffleMode();

				Playlist updated = Audio185933_PlaylistManager.getLoadedPlaylist();
				if(updated != null) {
					playlist = updated;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					// Here the field already holds the expanded list when the sync compares it
					// against the service's playlist.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// don't care
			} else if("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorCode = intent.getStringExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.STATUS");
				if(errorCode != null) {
					// Only ERROR_EXPANDING hides the spinner; other statuses are ignored. valueOf
					// throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
					switch(status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone outcomes are received but need no action from this screen.
			String action = intent.getAction();

			if("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// success -- no data for activity to process
			} else if("com.alvilio.canto.som.de.passaros.SetRingtoneService.ERROR".equals(action)) {
				// failure
			}
		}
	}

	// Callbacks

	@Override
	public void onTrackSelected(int index) {
		// Negative indexes, such as a row without a position, are ignored.
		if(index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int index) {
		// Each entry uses its action as the group id and the row index as the item id, which
		// onContextItemSelected reads back. The ringtone entry needs telephony, and the info entry
		// needs a real item.
		if(playlist != null && playlist.isInRange(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	// Private interface

	private String buildNowPlayingText(AudioItem item) {
		// Builds text like "title (album, artist, year)" and includes only the non-empty parts.
		// Example: title T, album A, no artist, year Y gives "T (A, Y)". Streams then get a space
		// and the URL, and an item without a title uses its URL. The result is always wrapped in
		// the listening_to format.
		String nowPlaying = "";

		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean needAlbum = (album != null && album.length() > 0);
				boolean needArtist = (artist != null && artist.length() > 0);
				boolean needYear = (year != null && year.length() > 0);

				nowPlaying = title;

				if(needAlbum || needArtist || needYear) {
					nowPlaying = nowPlaying + " (";
					if(needAlbum) {
						nowPlaying = nowPlaying + album;
						if(needArtist) {
							nowPlaying = nowPlaying + ", " + artist;
						}
						if(needYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if(needArtist) {
						nowPlaying = nowPlaying + artist;
						if(needYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if(needYear) {
						nowPlaying = nowPlaying + year;
					}

					nowPlaying = nowPlaying + ")";
				}

				if(item.isStream()) {
					if(nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + item.url;
				}
			} else {
				String url = item.url;
				if(url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}

		return(getString(R.string.listening_to, nowPlaying));
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAge) {
		// Ask the playlist manager to load the saved playlist.
		Intent intent = new Intent(
				"com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.action.LOAD",
				null, this, Audio185933_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
				"Audio185933_playlist.json");
		// maxAge is given in milliseconds; onCreate passes 0 or 86,400,000.
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Used by the metadata callback (Audio185933$17): the fetch is over, and dialog 2 opens at its top.
	void dismissLoadingTrackInfoProgressDialog() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void enableTrackInfo() {
		// Resets the scroll offset so the next info dialog opens at its top.
		trackInfoScrollY = 0;
	}

	void showTrackInfo(AudioItem item, TrackResult response) {
		// The task must have really finished
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		final AudioItem item2 = item;
		final TrackResult response2 = response;
		// showTrackInfo can be called from a task callback, so dialog work is posted to the UI
		// thread's handler.
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// A null result, or the shared empty one, which is compared by reference,
					// gives only the item title and a blank stream status.
					if(response2 == null || response2 == TrackResult.empty()) {
						Audio185933.this.trackInfoTitle = item2.title;
						Audio185933.this.trackInfoShoutcast = "";
					} else {
						// Otherwise a non-empty summary follows the title after a blank line. The
						// status field lists, one per line, online or offline, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						String newLine = System.getProperty("line.separator");
						if(response2.summary().length() > 0) {
							Audio185933.this.trackInfoTitle = item2.title + newLine + newLine +
									response2.summary();
						} else {
							Audio185933.this.trackInfoTitle = item2.title;
						}

						Audio185933.this.trackInfoShoutcast =
								(response2.online != 0 ?
									getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline)	)
								+ newLine +
								getString(R.string.metadata_current_listeners,
										response2.currentListeners, response2.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners,
										response2.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners,
										response2.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate,
										response2.bitrate);
					}

					// Fields the result does not supply are set empty so onPrepareDialog hides
					// them.
					Audio185933.this.trackInfoArtist = "";
					Audio185933.this.trackInfoAlbum = "";
					Audio185933.this.trackInfoYear = "";

					Audio185933.this.trackInfoDescription = item2.description;
					Audio185933.this.trackInfoScrollY = 0;
					Audio185933.this.showingTrackInfo = true;

					// showDialog(2) triggers onPrepareDialog, which reads the fields set just
					// above.
					showDialog(2);
					isNewHtml(item2.url);
				}
			});
		}
	}

	// Hands the new playlist to the service, carrying over the service's
	// current track and playback state when it holds the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist differs from the local one and is not the same list as the new
		// one, nothing changes. Otherwise the current track is carried over: the service's index
		// if it still points at the service's current item, else a lookup in the new list by item
		// and then by URL. Example: if the service plays a URL found at position 5 of the new
		// list, that list's current index becomes 5.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.validateState();
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 ||
							!AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}

					if(newPlaylist.isInRange(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied even when no index was carried over.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFilePresent(String url) {
		// True only with the cache service bound, a non-empty URL and the cache file on disk.
		return(audioCacheService != null && url != null && url.length() > 0 &&
				new File(audioCacheService.getFilePath(url)).exists());
	}

	private void setTrackTitleText(String text) {
		// Stored before the view check, so the text is kept for state saving even when the view
		// does not exist.
		statusText = text;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Creates the adapter once, and later only swaps its playlist. Then scrolls to the row stored
	 * under listIndex by savePlaybackState, and may start track 0 on a fresh launch; unlike
	 * onServiceConnected, a stopped service does not start playback here.
	 */
	private void refreshPlaylistView() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio185933));
			} else {
				PlaylistAdapter playlistAdapter =
						(PlaylistAdapter)recyclerView.getAdapter();
				if(playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if(refreshOnResume && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isBuffering() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}

				refreshOnResume = false;
			}
		}
	}

	/**
	 * Seeds the manager's static slot with a playlist carrying this screen's key and modes, but
	 * built without the resource arrays. It then sends EXPAND with the array ids, the JSON file
	 * name and save-after-expanding set; the result returns as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio185933_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio185933/playlist_660936_341420_185933";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		Audio185933_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio185933_track_files);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio185933_track_titles);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio185933_track_descriptions);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio185933_track_types);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
				"Audio185933_playlist.json");
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.alvilio.canto.som.de.passaros.Audio185933.PlaylistManager.action.SAVE",
				null, this, Audio185933_PlaylistManager.class);
		intent.putExtra("com.alvilio.canto.som.de.passaros.PlaylistManager.extra.FILENAME",
				"Audio185933_playlist.json");
		// The playlist goes into the static slot before the SAVE intent, because the manager reads
		// what it saves from there.
		Audio185933_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		if(layoutManager != null) {
			// A list with no fully visible row is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL. An unknown stored name makes valueOf
	 * throw. The fallback chain (local playlist, then service, then SEQUENTIAL) applies only if no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode;

		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
				MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return(mode);
	}

	/**
	 * Same scheme as loadShuffleMode, stored under REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode;

		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
				MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return(mode);
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds this activity's playlist, whether or not audio is currently
		// playing.
		boolean isPlaying = (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
		return(isPlaying);
	}

	private void showRefreshProgress() {
		// Without the menu item, the request is stored in progressPending and onCreateOptionsMenu
		// starts the spinner later.
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(
					refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(
					refreshMenuItem, (View)null);
		}

		// Also cancels a deferred request, so a later menu creation does not show a stale spinner.
		progressPending = false;
	}

	private void updateSeekBar() {
		// Looked up fresh each call. The bar is enabled only while the service holds this
		// playlist; its maximum is the track duration, and position -1 or duration -1 show as
		// 0:00.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if(audioService.isPlayerReady()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set only when no title view is cached, for example after
					// playTrack cleared it.
					if(trackTitleView == null) {
						setTrackTitleText(audioService.getTitle());
					}

					int pos = audioService.getPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						// Starts the once-a-second progress loop while audio is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
									boolean fromUser) {
								// Only user drags seek; progress set from code does not feed back
								// into the service.
								if(fromUser) {
									if(audioService != null) {
										if(isPlaylistPlaying()) {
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

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Moves the seek bar and time text forward, and re-posts itself every 1000 ms while the
	 * service reports playing. The loop ends once playback stops or onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if(pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void requestStoragePermission(int type, int pos) {
		// Stored first, so the rationale dialog and onRequestPermissionsResult can find the
		// request later.
		pendingPermissionType = type;
		pendingTrackIndex = pos;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog comes first. OK requests the permission
			// using the pending type as the request code; cancel or dismissal drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio185933.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The type doubles as the request code, so onRequestPermissionsResult gets 1, 2 or
				// 3 back.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// permission already granted -- go ahead
			switch(type) {
				case 1:
					setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// With the permission already granted the action ran directly, so nothing stays
			// pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles; refusing the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int pos) {
		pendingPermissionType = type;
		pendingTrackIndex = pos;

		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.alvilio.canto.som.de.passaros"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Toggles between the two shuffle modes and shows a toast with the new state.
	 */
	private void shuffleModeClickHandler() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
		} else {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
	}

	/**
	 * Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
	 */
	private void repeatModeClickHandler() {
		Playlist.RepeatMode mode = loadRepeatMode();
		switch(mode) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			}

			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			}

			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's copy, shuffling each when the mode
	 * is SHUFFLE, then updates the icon and stores the mode name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if(playlist != null) {
			playlist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if(audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}

		if(svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't shuffle the service's copy again if it already has the local tracks.
				if(playlist == null || !svcPlaylist.sharesOrderWith(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
				MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service, the local playlist, the icon and the stored REPEAT_MODE value all take the new
	 * mode, so the next loadRepeatMode call returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity",
				MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses tintColor; SHUFFLE keeps the current drawable and uses
	 * defaultTint to mark it active.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton v = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(v != null) {
			switch(shuffle) {
				case SEQUENTIAL: {
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF uses the plain icon in tintColor; ONE_TRACK and ALL_TRACKS use defaultTint, with the
	 * repeat-one icon for ONE_TRACK.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if(v != null) {
			switch(repeat) {
				case OFF: {
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The later SRC_IN filter replaces this one, so defaultTint is what shows.
					v.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Creates the shared toast on first use; empty messages are ignored.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, an in-range item, a non-live source
	 * and, for ringtones, telephony; each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, playlist folder and type, and reports back through
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			Intent intent;
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isInRange(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if(item != null) {
					if(item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					} else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.alvilio.canto.som.de.passaros.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value;
	 * callers here pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;

		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return(typeName);
	}

	/**
	 * Sets the local current index, then looks up the item through the adapter; nothing is sent
	 * without both an adapter item and a service. The play intent carries the index, and if the
	 * service is not bound, it is bound with the same intent.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next updateSeekBar call sets the new track's title.
			trackTitleView = null;
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * If the service holds this playlist, a rewind intent goes to it; otherwise only the local
	 * current index moves back and rows are redrawn.
	 */
	private void prevTrackHandler() {
		if(isPlaylistPlaying()) {
			Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
			startService(intent);
		} else if(playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Mirrors prevTrackHandler, using the skip action or a manual advance of the local index.
	 */
	private void nextTrackHandler() {
		if(isPlaylistPlaying()) {
			Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
			startService(intent);
		} else if(playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Always gives the service this playlist and asks it to play the local current index, or 0
	 * when there is no playlist.
	 */
	private void playHandler() {
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE", 0);
			startService(intent);
		}
	}

	private void pauseHandler() {
		if(audioService != null) {
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	private void stopHandler() {
		if(audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist; otherwise
		// the play button shows, so exactly one of them is visible.
		boolean reallyPlaying = isPlaying && isPlaylistPlaying();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			if(reallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(reallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewHtml(String html) {
		// True for any non-null URL that differs from lastBadHtml; null is never new.
		return(html != null && !html.equals(lastBadHtml));
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Write-settings access is a runtime grant only from API 23; earlier versions always
		// report true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return(canWrite);
	}

	private boolean hasTelephony() {
		// Reports telephony when no TelephonyManager exists or the phone type is anything but
		// NONE. Example: a Wi-Fi-only tablet reporting PHONE_TYPE_NONE gives false.
		int phoneType = TelephonyManager.PHONE_TYPE_GSM;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(tm != null) {
			phoneType = tm.getPhoneType();
		}

		return(tm == null || phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Both start equal; applyThemeColors overwrites them before the icons are tinted.
	 */
	private int defaultTint = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * -1 until onCreate resolves it from the theme; shared with ColorUtils calls for the app name.
	 */
	int toolbarTheme = -1;

	/**
	 * -1 takes defaultTint from the toolbar theme attribute, and any other value is used as given.
	 * tintColor then comes from the toolbar theme, using defaultTint as its fallback. Playback
	 * buttons and time texts get defaultTint; the shuffle and repeat indicators get tintColor.
	 */
	private void applyThemeColors(int themeActionBarColor) {
		int id;

		if(themeActionBarColor == -1) {
			id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(id != 0) {
				defaultTint = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, id));
			}
		} else {
			defaultTint = themeActionBarColor;
		}

		tintColor = defaultTint;
		id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(id != 0) {
			tintColor = ThemeUtils.getToolbarColor(ThemeUtils.getToolbarTheme(this, id), defaultTint);
		}

		ImageView v;
		TextView tv;

		v = (ImageView)findViewById(R.id.play);
		if(v != null) {
			v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)findViewById(R.id.pause);
		if(v != null) {
			v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.track_title);
		if(tv != null) {
			tv.setTextColor(defaultTint);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) {
			tv.setTextColor(defaultTint);
		}

		v = (ImageView)findViewById(R.id.prev);
		if(v != null) {
			v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)findViewById(R.id.next);
		if(v != null) {
			v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if(v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)findViewById(R.id.indicator_repeat);
		if(v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null) {
			tv.setTextColor(defaultTint);
		}
	}

	// Async tasks

	final class CacheSyncTask extends AsyncTask {
		Audio185933 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;

			if(owner.playlist != null && owner.audioCacheService != null) {
				// Policy switches: clearStale governs the file-presence check, and queuedResume
				// restarts queued downloads.
				boolean clearStale = CachePolicy.isCleanupEnabled();
				boolean queuedResume = CachePolicy.isPrefetchEnabled();

				if(owner.audioService != null) {
					boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// An empty item stands in when the service plays another list, so no row
					// counts as current.
					AudioItem currentItem = (isPlaylistPlaying ?
							owner.audioService.getCurrentItem() : AudioItem.empty());
					int size = owner.playlist.size();

					for(int i = 0;
							i < size && !isCancelled();
							i++) {
						AudioItem item = owner.playlist.getItem(i);
						if(item != null) {
							String uri = item.url;
							boolean iCurrent = item.isSameTrack(currentItem);
							if(owner.audioCacheService.contains(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// The downloaded flag is cleared unless cleanup is enabled and the
								// file exists.
								if(cacheItem.downloaded && !(clearStale && owner.isCachedFilePresent(uri))) {
									owner.audioCacheService.setDownloaded(uri, false);
									updated = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// With prefetch enabled, queued entries are sent to download
								// again, except live or non-downloadable items.
								if(queuedResume && status == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.source.isLive()) {
										owner.audioCacheService.download(item.url, false, false);
									}
								} else if(status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									// Playing or streaming entries that are not the current track
									// of this playlist go back to STOPPED.
									if(!isPlaylistPlaying || !iCurrent) {
										owner.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(isPlaylistPlaying && iCurrent) {
								if(owner.audioService.isPlaying()) {
									if(owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									updated = true;
								} else if(owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the player service, only the downloaded flags are checked.
					AudioItem item;
					int size = owner.playlist.size();
					for(int i = 0;
							i < size && !isCancelled();
							i++) {
						item = owner.playlist.getItem(i);
						if(item != null) {
							String uri = item.url;
							if(owner.audioCacheService.contains(uri) &&
									owner.audioCacheService.getItem(uri).downloaded &&
									!(clearStale && owner.isCachedFilePresent(uri))) {
								owner.audioCacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can tell whether any entry changed.
			return(new Boolean(updated));
		}

		@Override
		protected final void onPostExecute(Object o) {
			boolean updated = ((Boolean)o).booleanValue();
			// Rows are redrawn only when something changed and the task was not cancelled.
			if(!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Posted through the handler to remove the progress dialog when a fetch ends with no pending
	 * item.
	 */
	private static class ClearTrackInfoRunnable implements Runnable {
		private Audio185933 audioActivity;

		public ClearTrackInfoRunnable(Audio185933 audioActivity) {
			this.audioActivity = audioActivity;
		}

		@Override
		public void run() {
			audioActivity.removeDialog(3);
		}
	}

	/**
	 * Posted when an asset cannot be opened: it closes the progress dialog and shows the info
	 * dialog built from the item alone.
	 */
	private static class ShowTrackInfoFailure implements Runnable {
		private Audio185933 audioActivity;
		private AudioItem item;

		public ShowTrackInfoFailure(Audio185933 audioActivity, AudioItem item) {
			this.audioActivity = audioActivity;
			this.item = item;
		}

		@Override
		public void run() {
			audioActivity.removeDialog(3);
			audioActivity.showTrackInfo(item, TrackResult.empty());
		}
	}
}
