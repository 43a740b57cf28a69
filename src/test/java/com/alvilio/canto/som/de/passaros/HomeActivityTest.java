package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsScreensByTitleAndOpensTheChosenOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        int position = titles.indexOf(home.getString(R.string.Audio185928_activity_title));
        assertTrue(titles.toString(), position >= 0);
        Shadows.shadowOf(list).performItemClick(position);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("com.alvilio.canto.som.de.passaros.Audio185928", started.getComponent().getClassName());
    }
}
