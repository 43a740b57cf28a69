package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio185938 titles an asset track's info dialog with the file's title tag alone (the baseline keeps the row title). */
@RunWith(RobolectricTestRunner.class)
public class Audio185938Test {

    @After
    public void resetDataSources() {
        DataSource.reset();
    }

    @Test
    public void assetTrackInfoIsTitledByTheFilesTitleTag() throws Exception {
        // A device would read the tags from the asset's bytes; the shadow is told them for any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Wren");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScreenHost host = new ScreenHost();
        Audio185938 screen = Robolectric.buildActivity(Audio185938.class).setup().get();
        host.runStartedServices();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wren", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
