/*
 * Runs every screen's playlist manager, an IntentService found by the name suffix
 * _PlaylistManager, through load, expand, save and cancel. Actions and broadcasts are prefixed
 * with the screen's own name, while extras share a common prefix. Private members are reached by
 * reflection: onHandleIntent, a static readStatus, and a static playlist getter and setter picked
 * out by signature. The static playlist is cleared in setUp and between steps so that one load
 * cannot see what an earlier step left behind.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Every PlaylistManager in the build, driven by its intents as a screen drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package prefix used to build class names, actions and extra keys.
     */
    private static final String P = "com.alvilio.canto.som.de.passaros.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Every screen's manager, and those of the screens whose activity is missing.
        List<Object[]> managers = new ArrayList<>(ScreensTest.screens());
        // Managers of the three screens that have no activity, added to ScreensTest's list.
        managers.addAll(Arrays.asList(new Object[][]{{"Audio185931"}, {"Audio186383"}, {"Audio185939"}}));
        return managers;
    }

    private final String screen;
    private Class<? extends IntentService> managerClass;
    private Application app;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // A missing manager class throws ClassNotFoundException and fails that run.
        managerClass = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
        app = RuntimeEnvironment.getApplication();
        // The void setter that takes a Playlist is called with null. The Object cast makes the
        // varargs call pass a single null argument rather than a null array.
        staticMethod(void.class, Playlist.class).invoke(null, (Object) null);
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        // Nothing has been saved under this name yet, so the load reports NOT_FOUND.
        Intent notLoaded = run("LOAD", "saved.json");
        assertEquals(P + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(P + "PlaylistManager.extra.STATUS"));

        // The Audio185928 resource arrays are expanded into this empty playlist, and the result is
        // saved.
        staticMethod(void.class, Playlist.class).invoke(null,
                new Playlist.PlaylistExpander("Audio185928/list", "List").build());
        Intent expand = intent("EXPAND", "saved.json")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio185928_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185928_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185928_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185928_track_types)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        handle(expand);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expansion and save each broadcast once, in that order, as the last two intents.
        assertEquals(P + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(P + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // The static playlist is cleared so the second load has to read the saved file.
        staticMethod(void.class, Playlist.class).invoke(null, (Object) null);
        assertEquals(P + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", run("LOAD", "saved.json").getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        // The getter takes no arguments and returns a Playlist; the Audio185928 arrays yield three
        // tracks.
        Playlist loaded = (Playlist) staticMethod(Playlist.class).invoke(null);
        assertNotNull(loaded);
        assertEquals(3, loaded.size());
    }

    @Test
    public void errorPaths() throws Exception {
        // A load with no filename gives the ERROR broadcast and the ERROR_LOADING status.
        Intent error = run("LOAD", null);
        assertEquals(P + screen + ".PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        new Playlist.PlaylistStore(new Playlist.PlaylistExpander("old", "Old").build()).save(app, "old.json");
        // Sleeps 5 ms so the file is already older than the 1 ms maximum age, which makes the load
        // STALE.
        Thread.sleep(5);
        Intent stale = intent("LOAD", "old.json").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", handle(stale).getStringExtra(P + "PlaylistManager.extra.STATUS"));

        // Cancel and the next handled intent go to this same instance, and that load reports
        // itself cancelled.
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent("LOAD", "old.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // A cancel that comes before an expansion is reported once, as a cancel.
        staticMethod(void.class, Playlist.class).invoke(null, new Playlist.PlaylistExpander("list", "List").build());
        // Counts broadcasts first so the check can require exactly one new broadcast for the
        // cancelled expansion.
        int before = shadowOf(app).getBroadcastIntents().size();
        onHandleIntent.invoke(manager, intent("EXPAND", null));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
    }

    /**
     * A null filename leaves the extra out entirely.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action);
        if (filename != null) {
            intent.putExtra(P + "PlaylistManager.extra.FILENAME", filename);
        }
        return intent;
    }

    private Intent run(String action, String filename) throws Exception {
        return handle(intent(action, filename));
    }

    /** Runs the intent on a new manager as the system would, and returns the last broadcast. */
    private Intent handle(Intent intent) throws Exception {
        // Each call builds a fresh manager, so cancellation from another instance does not reach
        // it.
        IntentService manager = Robolectric.buildService(managerClass, intent).create().get();
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Assumes the intent sent at least one broadcast and returns the most recent one.
        return sent.get(sent.size() - 1);
    }

    private PlaylistStatus status() throws Exception {
        // readStatus is static, so it is invoked with a null receiver and takes the application as
        // its ContextWrapper.
        Method readStatus = managerClass.getDeclaredMethod("readStatus", ContextWrapper.class);
        readStatus.setAccessible(true);
        return (PlaylistStatus) readStatus.invoke(null, app);
    }

    /** The manager's static playlist getter or setter, whatever its name. */
    private Method staticMethod(Class<?> returns, Class<?>... params) {
        // Returns the first static method whose return type and parameter types match exactly.
        // void(Playlist) picks the setter and Playlist() picks the getter.
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static playlist accessor in " + managerClass);
    }
}
