package com.alvilio.canto.som.de.passaros;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * Test helper doing the host's part for a screen: binds AudioService as the system would, runs
 * the services the app starts, and gives every sound a length as a device's decoder would.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;

    ScreenHost() {
        // Every data source, whatever it is, reports a 3000 ms length and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // The app's bind intent is matched against this one, so its action and component must
        // equal what the app binds with.
        Intent bind = new Intent("com.alvilio.canto.som.de.passaros.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), audio.get().onBind(bind));
    }

    /** Runs the services that the app started, in order, until none is left. */
    void runStartedServices() throws Exception {
        // Idle first so that services started from posted work are queued before the loop drains
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                Class<?> manager = Class.forName(name);
                IntentService service = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so reflection calls it directly on the test thread
                // and its work is done before the loop goes on.
                Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            }
            // Services started by the one just run are queued here and taken by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen's playlist rows, laid out. */
    static RecyclerView rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Without a measure and layout the recycler has no child views, and getChildAt returns
        // null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }
}
