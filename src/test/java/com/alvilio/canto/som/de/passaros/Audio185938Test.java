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

/** Audio185938 fills the info dialog of an asset track from the file's own tags (the baseline shows its title only). */
@RunWith(RobolectricTestRunner.class)
public class Audio185938Test {

    @After
    public void resetDataSources() {
        DataSource.reset();
    }

    @Test
    public void assetTrackInfoShowsTheFilesTags() throws Exception {
        // A device would read the tags from the asset's bytes; the shadow is told them for any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Wren");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recordist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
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
        assertEquals("Field Recordist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Garden", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals("First placeholder sound", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
