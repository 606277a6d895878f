/*
 * Delivers the service intents the app starts to Robolectric ServiceControllers, keeping one
 * created instance per service class name. start records each intent and calls onStartCommand with
 * a start id that rises by one on every call. runStarted takes the intents the application
 * recorded and passes each one to start. waitFor repeats this together with idling the main looper
 * for up to 250 rounds with a 20 ms sleep each, about five seconds. destroy removes a service, so
 * the next get creates a new instance.
 */
package com.solmetix.laguminang.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the services the app starts, which Robolectric only records: each
 * started intent goes to the one instance of its service, created on first use.
 */
class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and filled lazily by get.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every intent started so far, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * One counter shared by all services, so start ids are unique within this host and begin at 1.
     */
    private int startId;

    /**
     * Starts from a new LocalBroadcastManager: its singleton outlives the test's application, and
     * the receivers of earlier tests' services would still answer.
     */
    ServiceHost() {
        try {
            // Sets the static mInstance field to null so the next getInstance builds a new
            // manager; a missing field fails the test at once.
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> service) {
        ServiceController<? extends Service> controller = services.get(service.getName());
        if (controller == null) {
            // Only create() runs here; intents reach the service through start, not through the
            // controller.
            controller = Robolectric.buildService(service).create();
            services.put(service.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers an intent to its service, as startService does. */
    Service start(Intent intent) {
        started.add(intent);
        try {
            // Needs an explicit component; the class is loaded by name, and asSubclass throws if
            // it is not a Service.
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers the intents the app has started since the last call. */
    void runStarted() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so no intent is delivered twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /** Lets the main looper, the started services and their worker threads run until done holds. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            runStarted();
            ShadowLooper.idleMainLooper();
            // done is checked after the looper has idled, so results posted back to the main
            // thread count.
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Destroys a service, as the system does when it stops. */
    void destroy(Class<? extends Service> service) {
        ServiceController<? extends Service> controller = services.remove(service.getName());
        if (controller != null) {
            controller.destroy();
        }
    }
}
