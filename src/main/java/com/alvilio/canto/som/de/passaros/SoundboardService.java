/*
 * A soundboard variant of AudioService that dispatches incoming intents by action string to the
 * base class's play, pause, skip, stop, rewind and URL-loading methods. The base class reads five
 * of those action strings through the getter overrides. Once the player is prepared, the service
 * marks itself Playing and shows a notification built from the track title and a localized label.
 * Error, completion, progress, source and buffering callbacks are all final no-ops. Replaying
 * while already playing restarts the clip from zero.
 */
package com.alvilio.canto.som.de.passaros;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Each of these strings is matched exactly in onStartCommand. Only the first five are exposed
     * through the action getters; URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED are reached only
     * through start intents.
     */
    private static final String ACTION_PLAY = "com.alvilio.canto.som.de.passaros.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.alvilio.canto.som.de.passaros.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.alvilio.canto.som.de.passaros.soundboard.action.STOP";
    private static final String ACTION_SKIP = "com.alvilio.canto.som.de.passaros.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.alvilio.canto.som.de.passaros.soundboard.action.REWIND";
    private static final String ACTION_URL = "com.alvilio.canto.som.de.passaros.soundboard.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.alvilio.canto.som.de.passaros.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.alvilio.canto.som.de.passaros.soundboard.action.PLAY_IF_PAUSED";

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder wrapping this service instance, so they can call it
        // directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // For a track titled "Robin", the notification text becomes "Robin (" + the playing string
        // + ")".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /**
     * These callbacks are final, so subclasses cannot add handling for errors, completion,
     * progress or buffering.
     */
    @Override
    protected final void onError() {
        // No-op
    }

    @Override
    protected final void onComplete() {
        // No-op
    }

    @Override
    protected final void onProgress(String mediaId, long progress) {
        // No-op
    }

    @Override
    protected final void onSourceChanged(String mediaId) {
        // No-op
    }

    @Override
    protected final void onBufferingStart() {
        // No-op
    }

    @Override
    protected final void onBufferingEnd() {
        // No-op
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    final int getStreamType() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when already playing
        if (playbackState == PlaybackState.Playing && player != null && player.canPerform(Playback.Command.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final void resetPlaybackState() {
        // Focus is requested only when the service is not already focused and a controller exists.
        // If the request is refused, serviceState is left unchanged, so the next call asks again.
        if (serviceState != AudioFocus.Focused && focusController != null) {
            if (focusController.requestFocus(3)) {
                serviceState = AudioFocus.Focused;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of the strings below falls through
        // without doing anything.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                loadUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until another start command arrives.
        return START_NOT_STICKY;
    }
}
