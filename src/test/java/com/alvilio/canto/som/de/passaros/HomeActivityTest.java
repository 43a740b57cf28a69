/*
 * Checks that HomeActivity lists the screens by title and starts the one the user clicks, and that
 * a screen's up arrow leads back to HomeActivity.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsScreensByTitleAndOpensTheChosenOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        List<String> titles = new ArrayList<>();
        // Each adapter item's toString is the title shown in the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        int position = titles.indexOf(home.getString(R.string.Audio185928_activity_title));
        // On failure the assertion message lists every title that was found.
        assertTrue(titles.toString(), position >= 0);
        Shadows.shadowOf(list).performItemClick(position);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Audio185928.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void screenShowsUpArrowThatReturnsHome() {
        // The host is made before the screen is built, and its audio is destroyed once the checks
        // are done.
        ScreenHost host = new ScreenHost();
        Audio185928 screen = Robolectric.buildActivity(Audio185928.class).setup().get();
        // Tests the up-arrow flag bit within the action bar's display options.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A true result means the screen handled the home item itself.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        host.audio.destroy();
    }
}
