/*
 * Parameterized over screen class names. Each run builds that activity by reflection, starts the
 * first row's track and then toggles pause and play, checking time_current's visibility over
 * several blink intervals. After every click the host runs the services the activity started, so
 * AudioService has handled the command before its state is checked.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Screens whose elapsed time blinks while paused and holds still while playing (the baseline does the reverse). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PausedBlinkScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Simple class names, resolved in this package by the test.
        return Arrays.asList(new Object[][]{{"Audio185941"}, {"Audio185942"}, {"Audio185930"}, {"Audio185932"}, {"Audio185933"}, {"Audio187739"}, {"Audio195867"}, {"Audio185943"}, {"Audio185946"}});
    }

    private final String screen;

    public PausedBlinkScreensTest(String screen) {
        this.screen = screen;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void timeBlinksWhilePausedAndHoldsWhilePlaying() throws Exception {
        ScreenHost host = new ScreenHost();
        // An unknown name throws ClassNotFoundException and fails that run.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.alvilio.canto.som.de.passaros." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
        // Clicking the first row starts that row's track.
        ScreenHost.rows(activity).getChildAt(0).performClick();
        host.runStartedServices();
        View time = activity.findViewById(R.id.time_current);

        activity.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getState());
        // While paused, visibility flips on each interval: hidden after the first, shown again
        // after the second.
        elapse(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        // While playing, the view stays visible across three intervals in a row.
        for (int i = 0; i < 3; i++) {
            elapse(BlinkTimer.INTERVAL_MILLIS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
