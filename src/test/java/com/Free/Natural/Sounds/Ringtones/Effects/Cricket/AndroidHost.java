/*
 * Gives each test a small Android host over Robolectric, in one flow: the constructor resets the
 * local broadcast manager and registers one receiver that appends the named actions to received.
 * Services are then built once per class and fed intents with a rising start id. await alternates
 * between delivering intents queued by startService and idling the main looper until a condition
 * holds or ten seconds pass. The running map and startId live as long as the host, so destroy must
 * remove a service before a new instance can be built.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stands in for Android in the tests, each a process of its own: starts each service that an intent names, once, hands it
 * every later intent, and records the local broadcasts of the actions it is given.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<Intent>();
    /**
     * Keyed by class name, one controller per service class, so every later intent or bind reaches
     * the same instance, as with a started Android service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Counts every start made through this host; the first onStartCommand gets id 1, the third
     * gets 3.
     */
    private int startId;

    AndroidHost(String... actions) {
        // Each test is a new process: the last one's broadcast manager and receivers go
        try {
            // The static singleton field is set to null by reflection, so the getInstance call
            // below builds a fresh manager for this test's application.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents carrying the default category still match, since each intent category must be in
        // the filter; intents with no categories match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every matching intent is kept in arrival order, which is why last searches from the end.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass.getName());
        if (controller == null) {
            // create() runs onCreate only; onStartCommand is left to start, so a test that only
            // binds gets an instance that was never started.
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return controller.get();
    }

    /**
     * Starts the service that the intent names, as Context.startService does.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must be explicit; an
            // unknown class name fails the test with AssertionError.
            T service = service((Class<T>) Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    void destroy(Class<? extends Service> serviceClass) {
        // The class must have been built through this host and not yet destroyed, or remove
        // returns null; the next service call then builds a new instance.
        running.remove(serviceClass.getName()).destroy();
    }

    /**
     * Runs the main looper and starts the services asked for until the condition holds.
     */
    void await(String what, BooleanSupplier condition) {
        // Ten-second wall-clock deadline; on timeout the message names what was awaited and lists
        // every intent received so far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; received " + received);
            }
            // Intents that the code under test passes to startService are only queued by
            // Robolectric; each turn delivers one through start, so chains of starts keep going.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                start(started);
            } else {
                // With no start pending, posted main-thread work runs, then a 5 ms sleep gives
                // other threads time before the condition is checked again.
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
    }

    /**
     * Returns the newest intent with the action, or null if none has come.
     */
    Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * The match may have arrived before this call; tests clear received first when they need a
     * broadcast from a later step.
     */
    Intent awaitBroadcast(String action) {
        await(action, () -> last(action) != null);
        return last(action);
    }
}
