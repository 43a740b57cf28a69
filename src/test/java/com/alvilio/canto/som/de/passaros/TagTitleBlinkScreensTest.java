package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * What Audio187739 and Audio195867 do unlike the baseline: a track's title tag replaces its row
 * title in the info dialog, and the current time blinks while paused (steady while playing).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TagTitleBlinkScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio187739"}, {"Audio195867"}});
    }

    private final String screen;
    private final ScreenHost host = new ScreenHost();
    private Activity activity;

    public TagTitleBlinkScreensTest(String screen) {
        this.screen = screen;
    }

    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.alvilio.canto.som.de.passaros." + screen);
        activity = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void trackInfoShowsTheTitleTagInPlaceOfTheRowTitle() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "track_1");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn song");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recordist");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Dawn Choir");
        open();
        assertTrue(ScreenHost.rows(activity).getChildAt(0).performLongClick());
        idle(0);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(entries).performItemClick(0);
        idle(0);

        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
        assertEquals("Dawn song", title.getText().toString());
        assertEquals("Field Recordist", artist.getText().toString());
        // Audio195867 shows the album artist tag as the description, Audio187739 the item's own
        assertEquals(screen.equals("Audio195867") ? "Dawn Choir" : "First placeholder sound", description.getText().toString());
    }

    @Test
    public void currentTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
        open();
        ScreenHost.rows(activity).getChildAt(0).performClick();
        host.runStartedServices();
        View time = activity.findViewById(R.id.time_current);

        activity.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getState());
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(3 * BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
