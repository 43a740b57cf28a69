/*
 * Checks that SoundboardService, sent the same play request twice, starts the sound over instead
 * of carrying on. Every sound is given a 10 000 ms length, so after the first request and 3000 ms
 * of looper time the position reads 3000. The second request brings it back to 0 while still
 * playing, and the foreground notification names the track.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvilio.canto.som.de.passaros.AudioService.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    @Test
    public void playingAgainRestartsTheSoundFromTheStart() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10_000, 0));
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        service.setPlaylist(AudioServiceTest.playlist(2));
        // Index 1 picks the second track of the two-track playlist, the one titled Track 1.
        Intent play = new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1);

        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(3000, service.getPosition());

        // A new start id with the same intent, as a second tap would send.
        controller.withIntent(play).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPosition());
        assertEquals("Track 1 (Playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.text"));
    }
}
