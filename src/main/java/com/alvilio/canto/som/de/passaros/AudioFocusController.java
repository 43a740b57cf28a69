/*
 * Wraps AudioManager audio focus for one player and one stream type. requestFocus asks for focus
 * using the API the running Android version offers, and abandonFocus gives it up the same way. The
 * system's focus callbacks are turned into two listener calls: focus gained, or focus lost with a
 * flag telling whether the player may keep playing quietly. On API 26 and up the request object is
 * kept between the two calls, because abandoning focus needs that same object.
 */
package com.alvilio.canto.som.de.passaros;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/** Requests and abandons audio focus for a player and reports focus changes to it. */
public class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {

    /** What the player does when focus comes and goes. */
    public interface Listener {
        void onGainedAudioFocus();

        /**
         * canDuck is true only for a transient loss that allows lower-volume playback; a permanent
         * or plain transient loss passes false.
         */
        void onLostAudioFocus(boolean canDuck);
    }

    private final AudioManager audioManager;
    private final Listener listener;
    private final int streamType;
    /**
     * Set by requestFocus and cleared by abandonFocus, on API 26 and up only.
     */
    private AudioFocusRequest request;

    public AudioFocusController(Context context, Listener listener, int streamType) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        this.streamType = streamType;
    }

    /** Asks for focus of the given duration hint (AudioManager.AUDIOFOCUS_GAIN...); true when granted. */
    public boolean requestFocus(int durationHint) {
        // Without an AudioManager focus is never granted, and abandonFocus reports false too.
        if (audioManager == null) {
            return false;
        }
        int result;
        if (Build.VERSION.SDK_INT >= 26) {
            request = new AudioFocusRequest.Builder(durationHint)
                    .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
            // Each request builds a new object and replaces the stored one, so only the latest
            // request can be abandoned.
            result = audioManager.requestAudioFocus(request);
        } else {
            result = audioManager.requestAudioFocus(this, streamType, durationHint);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        if (audioManager == null) {
            return false;
        }
        int result;
        if (Build.VERSION.SDK_INT >= 26) {
            // Nothing was requested, or it was already abandoned, so there is nothing to give
            // back.
            if (request == null) {
                return false;
            }
            result = audioManager.abandonAudioFocusRequest(request);
            request = null;
        } else {
            // The old API identifies the request by this listener instead of a request object.
            result = audioManager.abandonAudioFocus(this);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onLostAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onLostAudioFocus(false);
                break;
            // Other changes, such as a transient gain, are ignored.
            default:
                break;
        }
    }
}
