package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * Track info of an asset, through each screen's own tag callback: artist, album and year from the
 * tags; Audio185934, Audio185937 and Audio185938 show the title tag in place of the track's title (the
 * baseline appends it, as do Audio185930, Audio185932, Audio185941 and Audio185942), Audio185936,
 * Audio185933 (through its metadata callback Audio185933$17) and Audio185943 (through
 * Audio185943$17) keep the track's title. Audio187739 and Audio195867 show the
 * title tag too, and Audio195867 shows the album-artist tag as the description. No screen shows
 * a server status block for a bundled sound.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTagsTest {

    /**
     * Each row holds the screen class, its expected title text and its expected description. The
     * row name is the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // "Track 1\n\nWren" is the track's own title, a blank line, then the appended title tag
        // "Wren".
        return Arrays.asList(new Object[][]{
                {"Audio185934", "Wren", null}, {"Audio185936", "Track 1", null}, {"Audio185937", "Wren", null},
                {"Audio185938", "Wren", null},
                {"Audio185930", "Track 1\n\nWren", null}, {"Audio185932", "Track 1\n\nWren", null}, {"Audio185933", "Track 1", null},
                {"Audio187739", "Wren", null}, {"Audio195867", "Wren", "Dawn Choir"},
                {"Audio185943", "Track 1", null},
                {"Audio185941", "Track 1\n\nWren", null}, {"Audio185942", "Track 1\n\nWren", null}});
    }

    private final String screen;
    private final String shownTitle;
    /**
     * Null means the description is not checked for that screen.
     */
    private final String shownDescription;

    public TrackInfoTagsTest(String screen, String shownTitle, String shownDescription) {
        this.screen = screen;
        this.shownTitle = shownTitle;
        this.shownDescription = shownDescription;
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform set in the test so it does not carry into the next row.
        DataSource.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Background tasks run at once on the calling thread. Their results still reach the main
        // looper and wait for the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScreenHost host = new ScreenHost();
        // Every asset descriptor the retriever is given stands for the same tagged sound.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_TITLE, "Wren");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recordist");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Only Audio195867 is checked against this album-artist tag.
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Dawn Choir");
        // A screen name without a matching class throws ClassNotFoundException and fails only that
        // row.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.alvilio.canto.som.de.passaros." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();

        // Id 0 in group 6 must match each screen's track-info context item, or no dialog opens.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        // Runs the posted task results so the dialog exists and is filled before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        assertEquals(shownTitle, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Field Recordist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Garden", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // A bundled sound has no server, so the status block must stay hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        if (shownDescription != null) {
            assertEquals(shownDescription, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        }
    }
}
