/*
 * Makes Audio185946's track-info request fail on purpose and checks that the screen shows a toast
 * naming the track instead of an info dialog.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio185946 reports a track-info failure with a toast where the baseline shows an empty dialog. */
@RunWith(RobolectricTestRunner.class)
public class Audio185946Test {

    @After
    public void tearDown() {
        // Clears the file-descriptor transform so the forced failure does not carry into other
        // tests.
        DataSource.reset();
    }

    @Test
    public void unreadableTrackInfoToastsInsteadOfShowingTheInfo() throws Exception {
        // AsyncTasks run at once on the calling thread, so the info task has finished by the time
        // onContextItemSelected returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScreenHost host = new ScreenHost();
        // The asset's tags cannot be read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
        // Every descriptor maps to the key "unreadable", and the retriever throws for that key, so
        // reading the tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("unreadable"), new IllegalArgumentException());
        Audio185946 screen = Robolectric.buildActivity(Audio185946.class).setup().get();
        host.runStartedServices();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        // The screen reads group 6 and item id 0 from this item; the toast below names Track 1 as
        // the track whose info was asked for.
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.unable_getting_track_info, "Track 1"), ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
