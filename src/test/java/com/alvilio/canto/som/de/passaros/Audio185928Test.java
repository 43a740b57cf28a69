/*
 * Checks Audio185928's playlist handling across openings and menu actions by watching the
 * broadcasts its PlaylistManager sends, the rows shown, the refresh item's action view and the
 * stored preferences. managerBroadcasts filters the app's broadcast log by the manager's action
 * prefix and keeps only the suffixes, in send order, so tests can compare whole sequences.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The first screen's playlist flow through its PlaylistManager, refresh, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class Audio185928Test {
    /**
     * The action prefix the manager's broadcasts share; the part after it names the event.
     */
    private static final String MANAGER = "com.alvilio.canto.som.de.passaros.Audio185928.PlaylistManager.broadcast.";

    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final ScreenHost host = new ScreenHost();

    private List<String> managerBroadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(MANAGER)) {
                names.add(intent.getAction().substring(MANAGER.length()));
            }
        }
        return names;
    }

    @Test
    public void firstOpenExpandsAndSavesTheListAndTheNextOpenLoadsIt() throws Exception {
        ActivityController<Audio185928> first = Robolectric.buildActivity(Audio185928.class).setup();
        host.runStartedServices();
        // The first open finds no saved list, so the list is expanded and then saved, in exactly
        // this order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        // the M3U entry became its track
        assertEquals(3, ScreenHost.rows(first.get()).getAdapter().getItemCount());
        first.pause().stop().destroy();

        // The first screen is fully torn down and the log cleared, so the checks below see only
        // the second open.
        shadowOf(host.app).clearBroadcastIntents();
        Audio185928 second = Robolectric.buildActivity(Audio185928.class).setup().get();
        host.runStartedServices();
        // the saved list loads; nothing is expanded again
        assertTrue(managerBroadcasts().contains("PLAYLIST_LOADED"));
        // No PLAYLIST_EXPANDED shows that the saved list was used rather than built again.
        assertTrue(!managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals(3, ScreenHost.rows(second).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainWithASpinner() throws Exception {
        Audio185928 screen = Robolectric.buildActivity(Audio185928.class).setup().get();
        host.runStartedServices();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Cleared after setup so that any expansion seen below comes from the refresh alone.
        shadowOf(host.app).clearBroadcastIntents();

        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        // While the refresh runs, the menu item carries an action view as its spinner; it is gone
        // once the expansion has finished.
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        host.runStartedServices();
        assertTrue(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeModeIndicatorAndPreference() throws Exception {
        Audio185928 screen = Robolectric.buildActivity(Audio185928.class).setup().get();
        host.runStartedServices();

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs(screen).getString("PLAYLIST_MODE", null));

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Each tap moves the repeat mode on: the first gives ONE_TRACK with the repeat-one icon,
        // the second ALL_TRACKS with the plain repeat icon.
        assertEquals("ONE_TRACK", prefs(screen).getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("ALL_TRACKS", prefs(screen).getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    private static android.content.SharedPreferences prefs(Audio185928 screen) {
        // The modes live in the preferences file named after AudioActivity, opened in mode 0
        // (private), not in the default preferences.
        return screen.getSharedPreferences("com.alvilio.canto.som.de.passaros.AudioActivity", 0);
    }
}
