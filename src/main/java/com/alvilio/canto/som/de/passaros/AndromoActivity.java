package com.alvilio.canto.som.de.passaros;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every audio screen: lays out the screen's content, shows its title in the action bar
 * and, when the parent screen named in getParentClassNamesArray is reachable, an Up arrow that
 * returns to it.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells whether an activity's parent screen is declared in this app, so Up can reach it. */
    public static class NavigationHelper {
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return activity.getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass lays out the screen first; the action bar is read only afterwards.
        // getActionBar can be null for a theme without one.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // The base isParentReachable returns false, so a screen shows the Up arrow only when
            // its subclass overrides it.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A subclass that returns true must also list a declared parent in getParentClassNamesArray,
     * because Home builds its intent from getParentClass.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, getParentClass());
            // CLEAR_TOP brings back the parent already in the task and drops the screens above it,
            // so Up does not stack a new copy. finish() then removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class that is declared as an activity of this app, or null. */
    Class<?> getParentClass() {
        // Names are tried in order, and the first one that both loads and is declared wins. An
        // empty array gives null.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // This throws NameNotFoundException when the class exists but is not declared as
                // an activity of this app.
                getPackageManager().getActivityInfo(new android.content.ComponentName(this, parent), 0);
                return parent;
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // not reachable: try the next name
            }
        }
        return null;
    }
}
