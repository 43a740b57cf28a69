/*
 * Reads this package's declared activities from the package manager, keeps every one except this
 * launcher, and shows their labels in a list. The screens and titles lists are filled in the same
 * order, so a clicked row's position indexes the matching ActivityInfo to start.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the audio screens declared in the manifest by their titles. */
public class HomeActivity extends ListActivity {

    private final List<ActivityInfo> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_title);
        List<String> titles = new ArrayList<>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Compared by class name, so the launcher does not list itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    titles.add(info.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // this package is always installed
        }
        // If the package lookup failed, both lists stay empty and the list shows no rows.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        ActivityInfo info = screens.get(position);
        // Started by explicit component, so the target activity needs no intent filter.
        startActivity(new Intent().setComponent(new ComponentName(info.packageName, info.name)));
    }
}
