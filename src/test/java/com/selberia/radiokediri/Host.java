/*
 * Stands in for the Android system in the tests. The constructor clears static state and registers
 * one shared instance per service class as the target of bindService. run then loops: drain the
 * main looper, take the next started intent, deliver it, until none is left. IntentService intents
 * get a new instance each time and are handled synchronously; other services keep their one
 * instance and get onStartCommand with a rising start id.
 */
package com.selberia.radiokediri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android for the tests: it keeps one instance of each bound service, lets
 * bindService reach it, and delivers started-service intents and broadcasts until none is left.
 * An IntentService gets a fresh instance for each intent, as one whose queue has run dry does,
 * and handles it on the test's thread.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The actions of the intents delivered so far.
     */
    final List<String> handled = new ArrayList<>();
    /**
     * One instance per service class, created on first request and shared by bindService and
     * start.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Rises by one for each onStartCommand, so every delivered command has its own id.
     */
    private int startId;

    Host() {
        // The app's static state outlives a test; each test starts without it.
        Radio168303_PlaylistManager.setCurrentPlaylist(null);
        try {
            // A renamed or removed field fails the constructor with an AssertionError.
            Field caches = AudioCacheService.class.getDeclaredField("cacheMap");
            caches.setAccessible(true);
            caches.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Each intent is bound to the binder of the matching Host instance, so binding and direct
        // calls reach the same object.
        for (Intent intent : new Intent[]{new Intent(app, AudioCacheService.class),
                new Intent("com.selberia.radiokediri.audio.action.START", null, app, AudioService.class),
                new Intent("com.selberia.radiokediri.audio.action.PLAY", null, app, AudioService.class)}) {
            Class<? extends Service> type = intent.getComponent().getClassName().equals(AudioService.class.getName())
                    ? AudioService.class : AudioCacheService.class;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(type).onBind(intent));
        }
    }

    /**
     * Starts the screen with the intent and delivers all that follows.
     */
    ActivityController<Radio168303> launch(Intent intent) {
        ActivityController<Radio168303> controller = Robolectric.buildActivity(Radio168303.class, intent).setup();
        // Setup runs the screen's lifecycle up to resume; run then delivers the service starts it
        // caused.
        run();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Delivers every pending broadcast and started intent, and those they lead to.
     */
    void run() {
        // The same intent object can come up twice in a row, and the second time is skipped.
        Intent last = null;
        while (true) {
            // Posted work and broadcasts finish before the next intent is picked, since they may
            // start more.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists each bindService intent as started too: the cache service's
            // has no action, and the play intent is started and then bound as it is.
            boolean cacheBind = intent.getAction() == null
                    && intent.getComponent().getClassName().equals(AudioCacheService.class.getName());
            if (!cacheBind && intent != last) {
                start(intent);
            }
            last = intent;
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers one started-service intent.
     */
    void start(Intent intent) {
        handled.add(intent.getAction());
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(Service.class), intent)
                        .create().get();
                // getDeclaredMethod looks only at the class itself, so the service class must
                // declare onHandleIntent; setAccessible lets the protected method be called.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * @return A filter for the app's broadcasts, which carry the default category.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Waits, delivering as it goes, until the condition holds.
     */
    void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep, about five seconds plus delivery time, before a
        // last run and check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run();
            Thread.sleep(10);
        }
        run();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
