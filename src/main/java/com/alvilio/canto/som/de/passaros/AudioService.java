/*
 * Plays audio in a service that runs independently of any screen. Commands come as started intents
 * through onStartCommand, or as direct calls from screens bound through ServiceBinder. Each track
 * gets a new Playback (a MediaPlayer wrapper); asset tracks are opened from the playlist's folder,
 * and other tracks by their url. Playback state lives in playbackState, is copied into the
 * playlist and broadcast to the app's own receivers. Audio focus is tracked in serviceState
 * through an AudioFocusController, and autoStart lets a track paused by a focus loss resume when
 * focus returns. While playing, the service runs in the foreground with a notification.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with a MediaPlayer (assets from the playlist folder,
 * files and URLs directly) and reports state, title, position, track and errors by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusController.Listener {

    /**
     * Preparing lasts from startTrack until onPrepared; Stopped means no player is held.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * NoFocusCanDuck makes new and current players play at DUCK_VOLUME instead of full volume.
     */
    enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    /**
     * Matched in onStartCommand; the first five are reached through overridable getters, so a
     * subclass can rename them.
     */
    static final String ACTION_PLAY = "com.alvilio.canto.som.de.passaros.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.alvilio.canto.som.de.passaros.audio.action.PAUSE";
    static final String ACTION_STOP = "com.alvilio.canto.som.de.passaros.audio.action.STOP";
    static final String ACTION_SKIP = "com.alvilio.canto.som.de.passaros.audio.action.SKIP";
    static final String ACTION_REWIND = "com.alvilio.canto.som.de.passaros.audio.action.REWIND";
    static final String ACTION_URL = "com.alvilio.canto.som.de.passaros.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.alvilio.canto.som.de.passaros.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.alvilio.canto.som.de.passaros.audio.action.PLAY_IF_PAUSED";

    /**
     * Sent through send, so only receivers in this app get them.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.alvilio.canto.som.de.passaros.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.alvilio.canto.som.de.passaros.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.alvilio.canto.som.de.passaros.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.alvilio.canto.som.de.passaros.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.alvilio.canto.som.de.passaros.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.alvilio.canto.som.de.passaros.extra.TRACK_INDEX";
    public static final String EXTRA_STATE = "com.alvilio.canto.som.de.passaros.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.alvilio.canto.som.de.passaros.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = "com.alvilio.canto.som.de.passaros.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.alvilio.canto.som.de.passaros.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE";

    static final String CHANNEL_ID = "playback";
    /**
     * Ten percent of full volume while another app holds focus but allows ducking.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /** Position in milliseconds the next prepared track starts at; used once, then back to 0. */
    public int startIndex;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus serviceState = AudioFocus.NoFocusNoDuck;
    AudioFocusController focusController;
    Playback player;

    /**
     * The last mode set; getRepeatMode prefers the playlist's own mode when a playlist exists.
     */
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * The track the player was built for; it may sit outside the playlist, as for a URL from
     * loadUrl.
     */
    private AudioItem loadedItem;
    /**
     * -1 for a track outside the playlist or after a move while stopped; onComplete then stops
     * instead of advancing.
     */
    private int loadedIndex = -1;
    private String nowPlayingText = "";
    private String errorMessage;
    private String notificationText = "";
    private boolean autoStart;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any command is handled, so every play path can request focus.
        focusController = new AudioFocusController(this, this, getStreamType());
        // On API 26 and up a notification must name an existing channel, so this one exists before
        // showNotification runs.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing; START_NOT_STICKY keeps the system
        // from restarting the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Actions matching none of these branches are ignored.
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause(true);
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getSkipAction())) {
            skip();
        } else if (action.equals(getRewindAction())) {
            rewind();
        } else if (action.equals(ACTION_URL)) {
            loadUrl(intent);
        } else if (action.equals(ACTION_PAUSE_IF_PLAYING)) {
            pauseIfPlaying();
        } else if (action.equals(ACTION_PLAY_IF_PAUSED)) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is freed first, then focus is given back and the notification removed.
        releasePlayer();
        focusController.abandonFocus();
        hideNotification();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getNotificationId() {
        return 1;
    }

    // ---- playlist and queries -------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the service resumes by itself when it gets audio focus back. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Preparing a track (the autoplay check of Audio185933, Audio185937, Audio185945 and Audio185947). */
    public boolean isBuffering() {
        return playbackState == PlaybackState.Preparing;
    }

    /** True while the loaded track is a prepared one, so its position and duration are known. */
    public boolean isPlayerReady() {
        return player != null && player.isPrepared();
    }

    public boolean isStreaming() {
        return loadedItem != null && loadedItem.isStream();
    }

    public AudioItem getCurrentItem() {
        if (loadedItem != null) {
            return loadedItem;
        }
        return playlist != null ? playlist.currentItem() : null;
    }

    /** The now-playing text the screens show. */
    public String getTitle() {
        return nowPlayingText;
    }

    public String getTrackTitle() {
        return loadedItem != null && loadedItem.title != null ? loadedItem.title : "";
    }

    /** Position in milliseconds, -1 without a prepared track. */
    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    /** Duration in milliseconds, -1 without a prepared track. */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (player != null && player.canPerform(Playback.Command.SEEK_TO)) {
            player.seekTo(millis);
            onProgress(loadedItem != null ? loadedItem.url : null, millis);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    // ---- commands ---------------------------------------------------------------------------

    /**
     * Plays the track named by TRACK_INDEX (else the playlist's current one). The track already
     * loaded resumes or keeps playing; any other is prepared from its start.
     */
    void play(Intent intent) {
        // Example: with three tracks, an index of 5 is out of range and falls back to the
        // playlist's current index, or to 0 if that is invalid too.
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        // Case one: a track outside the playlist (loadedIndex -1) is still loaded and no index was
        // asked for, so that track simply continues.
        boolean loaded = player != null && loadedIndex == -1 && index == -1
                && playbackState != PlaybackState.Stopped;
        if (!loaded) {
            if (playlist == null || playlist.size() == 0) {
                return;
            }
            if (!playlist.isInRange(index)) {
                index = playlist.isInRange(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            }
            // Case two: the chosen index is the loaded one and still names the same url, so that
            // player is reused instead of restarting the track.
            loaded = player != null && index == loadedIndex
                    && AudioItem.isSameTrack(playlist.getItem(index), loadedItem);
        }
        // A reused player only asks for focus and starts again. Only a resume from Paused changes
        // the state, to Playing or, if preparation has not finished, Preparing.
        if (loaded && playbackState != PlaybackState.Stopped) {
            resetPlaybackState();
            player.playWhenReady = true;
            player.start();
            if (playbackState == PlaybackState.Paused) {
                setPlaybackState(player.isPrepared() ? PlaybackState.Playing : PlaybackState.Preparing);
                showNotification();
            }
            return;
        }
        // Any other choice moves the playlist and prepares the track from its start.
        playlist.setCurrentIndex(index);
        startTrack(playlist.getItem(index), index);
    }

    void pause(boolean byUser) {
        // Only a playing or preparing track can be paused; in any other state this does nothing.
        if (playbackState != PlaybackState.Playing && playbackState != PlaybackState.Preparing) {
            return;
        }
        if (byUser) {
            // A user pause cancels any pending resume on regained focus; a focus-loss pause sets
            // autoStart afterwards instead.
            autoStart = false;
        }
        if (player != null) {
            player.playWhenReady = false;
            player.pause();
        }
        setPlaybackState(PlaybackState.Paused);
    }

    void stop() {
        // Cleared so a later focus gain cannot restart a stopped service.
        autoStart = false;
        releasePlayer();
        if (focusController != null) {
            focusController.abandonFocus();
        }
        serviceState = AudioFocus.NoFocusNoDuck;
        hideNotification();
        setPlaybackState(PlaybackState.Stopped);
        // Bound screens keep the service alive; without them it ends here.
        stopSelf();
    }

    void skip() {
        // advance returns -1 when there is no next track, for example at the end with repeat off;
        // nothing changes then.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != -1) {
            moveTo(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous() != -1) {
            moveTo(playlist.getCurrentIndex());
        }
    }

    /** Plays the URL in the intent's data on its own, outside the playlist. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The url doubles as the title; index -1 marks the track as outside the playlist.
            startTrack(new AudioItem(url, url, "", AudioItem.TrackType.REMOTE), -1);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Takes audio focus before playing, unless the service holds it already. */
    void resetPlaybackState() {
        // Focus is asked for only when not already held. A refused request leaves serviceState
        // unchanged, and the callers play on anyway.
        if (serviceState != AudioFocus.Focused && focusController != null
                && focusController.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            serviceState = AudioFocus.Focused;
        }
    }

    void setPlaybackState(PlaybackState state) {
        // The state is copied into the playlist and broadcast on every call, even when it has not
        // changed. The player type extra is always 0.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    // ---- player -----------------------------------------------------------------------------

    private void moveTo(int index) {
        // After a stop there is no player, and loadedIndex -1 makes the next play prepare the
        // newly selected track.
        if (playbackState == PlaybackState.Stopped) {
            // A stopped service only moves the selection; the state broadcast lets screens redraw.
            loadedIndex = -1;
            onSourceChanged(playlist.urlAt(index));
            setPlaybackState(PlaybackState.Stopped);
        } else {
            startTrack(playlist.getItem(index), index);
        }
    }

    private void startTrack(AudioItem item, int index) {
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        loadedItem = item;
        loadedIndex = index;
        // A missing item, such as an index with no track behind it, ends playback completely.
        if (item == null) {
            stop();
            return;
        }
        resetPlaybackState();
        player = new Playback(getStreamType(), this, this, this);
        player.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // Buffering pauses of a network track reach the two hooks, which do nothing
                    // here.
                    onBufferingStart();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    onBufferingEnd();
                }
                // False lets other info handling proceed as usual.
                return false;
            }
        });
        // A partial wake lock keeps the CPU running while playing with the screen off.
        player.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // A track started while ducked begins at the ducked volume, because no focus callback will
        // arrive to lower it.
        player.setVolume(serviceState == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1f);
        nowPlayingText = getTrackTitle();
        // State, title and track broadcasts go out before preparation starts, so screens update
        // even if it fails.
        setPlaybackState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        onSourceChanged(item.url);
        try {
            if (item.isLocalAsset()) {
                player.setSource(getAssets().openFd(assetPath(item.url)));
            } else {
                player.setSource(item.url);
            }
            // Preparation runs asynchronously; onPrepared or onError follows later on this
            // service.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Cannot play " + item.url, e);
            // An unopenable asset or a bad url ends like a playback error: stopped state and an
            // ERROR broadcast.
            fail();
        }
    }

    private String assetPath(String url) {
        String folder = playlist != null ? playlist.folder : null;
        // Example: folder "birds" and url "song.mp3" give "birds/song.mp3"; a null or empty folder
        // leaves the url as it is.
        return folder == null || folder.isEmpty() ? url : folder + "/" + url;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // The message is formatted before the player is released, while the loaded track's title
        // is still at hand.
        errorMessage = getString(R.string.audio_playback_error, getTrackTitle());
        releasePlayer();
        if (focusController != null) {
            focusController.abandonFocus();
        }
        serviceState = AudioFocus.NoFocusNoDuck;
        hideNotification();
        setPlaybackState(PlaybackState.Stopped);
        // Unlike stop, this keeps autoStart and does not call stopSelf; the ERROR broadcast comes
        // last.
        onError();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex is a millisecond offset, applied to this one track and then reset to 0.
        if (startIndex > 0) {
            player.seekTo(startIndex);
        }
        startIndex = 0;
        // A track paused while preparing stays Paused; only a still-preparing track moves to
        // Playing and shows the notification.
        if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getTrackTitle());
            showNotification();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also report
        // completion for it.
        return true;
    }

    // ---- hooks a subclass may silence -------------------------------------------------------

    /** Reports the failure of the loaded track by the ERROR broadcast. */
    protected void onError() {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
    }

    /** At a track's end: the next track per repeat and shuffle mode, or stop. */
    protected void onComplete() {
        // A track outside the playlist never advances; its end stops the service.
        if (playlist == null || loadedIndex == -1) {
            stop();
            return;
        }
        // advance follows the repeat and shuffle modes and returns -1 when playback should end.
        int index = playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (index != -1) {
            startTrack(playlist.getItem(index), index);
        } else {
            stop();
        }
    }

    protected void onProgress(String mediaId, long progress) {
        // The position is narrowed to int for the extra, which is enough for track lengths in
        // milliseconds.
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, (int) progress));
    }

    protected void onSourceChanged(String mediaId) {
        // The extra holds the playlist's current index rather than the given media id, or -1
        // without a playlist.
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX,
                playlist != null ? playlist.getCurrentIndex() : -1));
    }

    protected void onBufferingStart() {
    }

    protected void onBufferingEnd() {
    }

    // ---- focus ------------------------------------------------------------------------------

    @Override
    public void onGainedAudioFocus() {
        serviceState = AudioFocus.Focused;
        if (player != null) {
            // Full volume comes back, undoing any earlier ducking.
            player.setVolume(1f);
        }
        // Only a pause caused by a focus loss resumes; autoStart is cleared in every case, so a
        // later gain does not resume again.
        if (autoStart && playbackState == PlaybackState.Paused) {
            play(null);
        }
        autoStart = false;
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // A ducking loss only lowers the volume and keeps playing. Any other loss pauses a playing
        // track and marks it to resume; a preparing track is left alone.
        serviceState = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        if (canDuck) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else if (playbackState == PlaybackState.Playing) {
            pause(false);
            autoStart = true;
        }
    }

    // ---- notification and broadcasts --------------------------------------------------------

    void updateNotification(String text) {
        // Only stored; showNotification reads it the next time it runs.
        notificationText = text;
    }

    /** Shows the playback notification and keeps the service in the foreground while playing. */
    void showNotification() {
        // The notification is rebuilt each time, and startForeground with the same id replaces the
        // one already shown.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the app's launch screen, if it has one.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(getNotificationId(), builder.build());
    }

    private void hideNotification() {
        // True also removes the notification once the service leaves the foreground.
        stopForeground(true);
    }

    private void send(Intent intent) {
        // The package restriction keeps these broadcasts inside this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
