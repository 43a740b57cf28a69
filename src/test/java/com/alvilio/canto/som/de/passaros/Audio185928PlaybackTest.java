/*
 * Drives one Audio185928 screen and its AudioService through a whole playback session and checks
 * the service state against the on-screen controls after each step. Every click is followed by
 * host.runStartedServices so that the work the click started takes effect before the asserts. The
 * main looper is idled to deliver the seek and to let time run to a track's end.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvilio.canto.som.de.passaros.AudioService.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Playback as a user drives it on Audio185928: row tap, buttons, seek bar, a track's end. */
@RunWith(RobolectricTestRunner.class)
public class Audio185928PlaybackTest {

    private ScreenHost host;
    private Audio185928 screen;

    /**
     * Used for the transport buttons; the rows and the seek bar are driven directly below.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        host = new ScreenHost();
        screen = Robolectric.buildActivity(Audio185928.class).setup().get();
        host.runStartedServices();
        AudioService service = host.audio.get();
        RecyclerView rows = ScreenHost.rows(screen);

        // Child 1 is the second row, Track 2, which is index 1 in the playlist.
        rows.getChildAt(1).performClick();
        host.runStartedServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Track 2", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Track 2 lasts 3000 ms. The seek bar max is that duration, and TimeFormatter gives 3000 /
        // 1000 = 3 s as "0:03".
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // fromUser true marks this as a user seek; 1500 ms shows as "0:01" because seconds are
        // truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        int pausedAt = service.getPosition();
        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        // Resuming must not jump back before the pause point.
        assertTrue(service.getPosition() >= pausedAt);

        click(R.id.next);
        assertEquals("Track 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(PlaybackState.Playing, service.getState());

        // At the end of Track 2 the service goes on to Track 3 by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("Track 3", text(R.id.track_title));
        assertEquals(PlaybackState.Playing, service.getState());

        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        // Stop also ends the foreground state that began with the notification checked after the
        // first tap.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Prev while stopped moves from Track 3 (index 2) to index 1 but does not start playing.
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Stopped, service.getState());
    }
}
