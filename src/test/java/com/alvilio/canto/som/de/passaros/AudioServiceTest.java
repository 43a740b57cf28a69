/*
 * Robolectric tests that drive AudioService through start-command intents and check its
 * broadcasts, playback state, position and foreground notification. setUp makes every source a
 * 10-second track, builds a created service and hands it a three-track playlist. send delivers an
 * action and then idles the main looper, so queued callbacks run before anything is asserted.
 * elapse advances the looper clock, and the shadow player's position and completion move with that
 * clock. The service's broadcasts are read back from the application's recorded intents, and
 * states() lists the state names in the order they were sent.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.alvilio.canto.som.de.passaros.AudioService.PlaybackState;
import com.alvilio.canto.som.de.passaros.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track length in milliseconds for every source; the repeat tests elapse exactly this much to
     * reach the end of a track.
     */
    private static final int DURATION = 10_000;

    /**
     * Holds the service lifecycle so that intents can be delivered as start commands.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * The same object the service was given, so tests read its current index and playerState
     * directly.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // What a device's decoder would report: every source is a 10 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
        // Only create() runs here, so the first send in each test is the service's first start
        // command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = playlist(3);
        service.setPlaylist(playlist);
    }

    /** Remote-file tracks; the shadow player never opens them. */
    static Playlist playlist(int count) {
        // Three parallel arrays with one entry per track; index i describes the same track in
        // each.
        String[] urls = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            urls[i] = "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander("test", "Test").addTracks(urls, titles, new String[0], types).build();
    }

    /**
     * A negative trackIndex leaves the extra out; pause, stop, skip and rewind pass -1.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Every call reuses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs whatever the command posted to the main thread, such as preparation and broadcasts,
        // so state is settled when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * idleFor moves the clock forward and runs tasks that come due. The shadow player's position
     * follows this clock, so 2000 ms of playing reads back as position 2000.
     */
    private static void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Keeps only intents with the given action, in the order they were sent since the test began.
     */
    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts(AudioService.BROADCAST_STATE_CHANGED)) {
            states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        }
        return states;
    }

    @Test
    public void playPauseResumeStop() {
        send(service.getPlayAction(), 1);

        // Both states arrive within one send because the media info has a zero preparation delay.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Track 1", broadcasts(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).get(0)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(1, broadcasts(AudioService.BROADCAST_TRACK_CHANGED).get(0)
                .getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertTrue(service.isPlayerReady());
        assertEquals(DURATION, service.getDuration());
        assertEquals(PlaybackState.Playing, playlist.playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The foreground notification's text extra carries the same string as the service title.
        assertEquals(service.getTitle(), shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.text"));

        // The player runs for 2000 ms before the pause. The extra 1000 ms spent paused does not
        // move the position, so it still reads 2000.
        elapse(2000);
        send(service.getPauseAction(), -1);
        elapse(1000);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(2000, service.getPosition());

        // Play on the track that is already paused resumes it instead of restarting it: 2000 + 500
        // gives 2500.
        send(service.getPlayAction(), 1);
        elapse(500);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(2500, service.getPosition());

        send(service.getStopAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertFalse(service.isPlayerReady());
        // Once stopped, the player is no longer ready and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aUrlPlayedOutsideThePlaylistResumesAfterAPause() {
        // The URL arrives as the intent's data, not as a playlist index.
        controller.withIntent(new Intent(AudioService.ACTION_URL, android.net.Uri.parse("http://127.0.0.1/live.mp3")))
                .startCommand(0, 1);
        elapse(2000);
        send(service.getPauseAction(), -1);
        // Play with no track index resumes the paused URL. The title stays the URL and the
        // position continues: 2000 + 500 = 2500.
        send(service.getPlayAction(), -1);
        elapse(500);

        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("http://127.0.0.1/live.mp3", service.getTitle());
        assertEquals(2500, service.getPosition());
    }

    @Test
    public void nextAndPreviousPlayWhilePlayingAndMoveOnlyWhileStopped() {
        send(service.getPlayAction(), 0);
        // Skip while playing starts the next track at once.
        send(service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getTitle());
        assertEquals(PlaybackState.Playing, service.getState());

        send(service.getRewindAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());

        // After a stop, skip only moves the index and does not prepare a player.
        send(service.getStopAction(), -1);
        send(service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Stopped, service.getState());
        assertFalse(service.isPlayerReady());
    }

    @Test
    public void seekMovesThePositionAndReportsIt() {
        send(service.getPlayAction(), 0);
        // seekTo is called directly rather than through an intent, so the main looper is idled
        // here to deliver the position broadcast.
        service.seekTo(7000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7000, service.getPosition());
        assertEquals(7000, broadcasts(AudioService.BROADCAST_POSITION_CHANGED).get(0)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    }

    @Test
    public void repeatAllWrapsToTheFirstTrackAtTheEnd() {
        // Starting on the last track, index 2, and letting it run its full length completes it;
        // ALL_TRACKS then wraps the index to 0 and keeps playing.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        elapse(DURATION);

        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Track 0", service.getTitle());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        elapse(DURATION);

        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());
        // A replay prepares again, so the state pair is sent twice.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void repeatOffGoesOnAndStopsAfterTheLastTrack() {
        // Track 1 completes after one duration and playback moves on to track 2.
        send(service.getPlayAction(), 1);
        elapse(DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());

        // Track 2 is the last one, so its completion stops playback and leaves the index at 2.
        elapse(DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void losingFocusPausesAndRegainingItResumes() {
        send(service.getPlayAction(), 0);
        // The focus listener is taken from the last request, the one the service made when it
        // started playing.
        ShadowAudioManager audio = shadowOf(service.getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        // A transient loss pauses playback, and a later gain resumes it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void aSourceThatFailsToPrepareGivesErrorAndStopped() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps each created player's shadow so that its error listener can be fired by hand.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A preparation delay of -1 means preparation never completes by itself, so the service
        // stays in Preparing until the error is fired.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, -1));

        send(service.getPlayAction(), 0);
        assertEquals(PlaybackState.Preparing, service.getState());
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(List.of("Preparing", "Stopped"), states());
        String message = broadcasts(AudioService.BROADCAST_ERROR).get(0)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
        // The message is also the assertion text, so a failure shows what it said.
        assertTrue(message, message.contains("Track 0"));
        assertFalse(service.isPlayerReady());
    }
}
