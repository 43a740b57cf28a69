/*
 * Runs two checks on each audio screen listed by the parameters, each with a fresh ScreenHost, so
 * AudioService is bound and every sound lasts 3000 ms. The first check opens the screen and
 * follows it through its title, its laid-out rows and a click on the first row. The second starts
 * a different playlist in AudioService first, then opens the screen to see that playback is left
 * alone.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/** Every audio screen in the build: opens with its title and rows, and plays its first row. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each row is one screen class name; {0} puts it in the test's display name, so a failure
     * names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio185928"},
                {"Audio185930"},
                {"Audio185932"},
                {"Audio185933"},
                {"Audio185934"},
                {"Audio185936"},
                {"Audio185937"},
                {"Audio185938"},
                {"Audio185941"},
                {"Audio185942"},
                {"Audio185943"},
                {"Audio185945"},
                {"Audio185946"},
                {"Audio185947"},
                {"Audio186386"},
                {"Audio187734"},
                {"Audio187737"},
                {"Audio187739"},
                {"Audio195867"},
        });
    }

    private final String screen;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void opensWithItsRowsAndPlaysTheFirst() throws Exception {
        ScreenHost host = new ScreenHost();
        // Loads the screen by name from the package; a name missing from the build fails here with
        // ClassNotFoundException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.alvilio.canto.som.de.passaros." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
        // a fresh launch on an idle service plays the first track by itself
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        // The expected title is a string resource named after the screen, for example
        // Audio185928_activity_title.
        int titleId = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(titleId), activity.getTitle().toString());

        // Laying the list out at 480 by 1600 creates the row views, so getChildAt(0) is the first
        // row.
        RecyclerView rows = ScreenHost.rows(activity);
        assertTrue(rows.getAdapter().getItemCount() >= 2);
        assertEquals("Track 1", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

        rows.getChildAt(0).performClick();
        // Delivers the play request the click started to AudioService before its state is read.
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        assertEquals("Track 1", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void opensWithoutCuttingOffAnotherListThatIsPlaying() throws Exception {
        ScreenHost host = new ScreenHost();
        // Gives AudioService a two-track playlist of its own and plays it, so Track 0 is playing
        // before the screen opens.
        host.audio.get().setPlaylist(AudioServiceTest.playlist(2));
        host.audio.withIntent(new Intent(host.audio.get().getPlayAction())).startCommand(0, 1);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.alvilio.canto.som.de.passaros." + screen);
        Robolectric.buildActivity(type).setup();
        host.runStartedServices();
        // The screen's launch must not replace the running list: state and title are still those
        // of Track 0.
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        assertEquals("Track 0", host.audio.get().getTitle());
    }
}
