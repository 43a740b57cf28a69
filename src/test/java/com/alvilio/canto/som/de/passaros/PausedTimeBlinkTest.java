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

/** Screens whose elapsed-time label blinks while playback is paused and stays shown otherwise. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PausedTimeBlinkTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio185930"}, {"Audio185932"}, {"Audio185933"}});
    }

    private final String screen;

    public PausedTimeBlinkTest(String screen) {
        this.screen = screen;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void timeBlinksWhilePausedOnly() throws Exception {
        ScreenHost host = new ScreenHost();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.alvilio.canto.som.de.passaros." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
        View time = activity.findViewById(R.id.time_current);

        ScreenHost.rows(activity).getChildAt(0).performClick();
        host.runStartedServices();
        elapse(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getState());
        elapse(BlinkTimer.INTERVAL_MILLIS);
        int first = time.getVisibility();
        elapse(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(first == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.runStartedServices();
        elapse(BlinkTimer.INTERVAL_MILLIS * 3);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
