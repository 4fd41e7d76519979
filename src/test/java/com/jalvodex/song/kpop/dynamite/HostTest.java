/*
 * Base class for the Robolectric tests here. Before each test it clears the static state that
 * would otherwise carry over. Its helpers start services and drain their loopers, and they collect
 * local broadcasts into lists that fill as intents arrive. A typical test starts a service,
 * registers listeners, sends commands, then calls runStarted for each helper service the app
 * launched, in the order they were launched.
 */
package com.jalvodex.song.kpop.dynamite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs services as Android does under Robolectric: started with their intent, an IntentService's
 * worker waited for, and the main looper idled so that local broadcasts are delivered.
 */
public abstract class HostTest {

    @Before
    public void resetAppState() {
        // Statics outlive a test: the broadcast manager of an earlier application, the registry.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Nulling the registry drops maps that earlier tests registered. The two playlist statics
        // below are cleared the same way, so every test starts with no current playlist.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audioplayer_1609314688_81fba8f940_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service with the intent, then handles that same intent as one start command.
     */
    static <T extends Service> ServiceController<T> start(Class<T> serviceClass, Intent intent) {
        return command(Robolectric.buildService(serviceClass, intent).create(), intent);
    }

    static <T extends Service> ServiceController<T> command(ServiceController<T> controller, Intent intent) {
        // Sends the command with flags 0 and start id 1. For an IntentService, the worker looper
        // is then idled so that the intent's work has finished before returning.
        controller.withIntent(intent).startCommand(0, 1);
        if (controller.get() instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
        }
        // Idling the main looper afterwards delivers the broadcasts that the work queued.
        idle();
        return controller;
    }

    /**
     * Runs the service that the app started last, and checks that it is of the given class.
     */
    static void runStarted(Class<? extends Service> serviceClass) {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Fails when nothing was started or when the next started service is a different class, so
        // a test catches an unexpected order of launches.
        if (intent == null || !serviceClass.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + serviceClass.getSimpleName() + ", but " + intent);
        }
        start(serviceClass, intent);
    }

    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent filter must contain every category an intent carries, so CATEGORY_DEFAULT is
        // added to let broadcasts with that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list is filled later, so tests read it only after the loopers have been idled.
        return received;
    }
}
