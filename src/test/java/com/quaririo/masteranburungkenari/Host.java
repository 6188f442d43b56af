/*
 * Gives Robolectric tests the system's part in starting and binding the app's own services. A test
 * makes one Host, calls runStartedServices or await after actions that start services, and ends
 * with close. The running map is the shared state that ties binding, delivery and teardown to the
 * same instance of each service.
 */
package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: it binds and starts no service of the app itself.
 * Like the system, this keeps one running instance per service class, hands its binder to
 * bindService and delivers each started intent to it (an IntentService's on this thread).
 */
final class Host {

    /**
     * Package-name prefix of the app's service actions and extra keys.
     */
    static final String P = "com.quaririo.masteranburungkenari.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. Both bind and runStartedServices look here first, so a started intent
     * reaches the instance the screens are bound to.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final AudioService player;
    final AudioCacheService cache;
    /**
     * Start id for onStartCommand; it increases with each delivered intent, starting at 1.
     */
    private int startId;

    Host() {
        // a fresh app process per test, as the system gives: no local broadcast manager left from the last
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The null action registers the cache's binder a second time, for an intent that names
        // only the service class.
        cache = bind(AudioCacheService.class, P + "AudioCache.action.START", null);
        // The player answers binds made with either its START or its PLAY action.
        player = bind(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
    }

    /**
     * Creates or reuses the service with the first action. It then calls onBind once per action
     * and registers each binder for that action-and-class intent.
     */
    private <T extends Service> T bind(Class<T> type, String... actions) {
        T service = service(type, new Intent(actions[0], null, app, type));
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type, Intent intent) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs the main looper tasks that are due now, without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live list of the local broadcasts (category default) of these actions. */
    List<Intent> record(String... actions) {
        // The receiver keeps adding to this list, so the caller's list grows with each idle
        // instead of being a snapshot.
        List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Lets broadcasts sent with the default category match. An intent carrying a category the
        // filter lacks would be rejected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** Delivers the intents that the app passed to startService, in order. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so services started by delivered intents are delivered
        // in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service class comes from the intent's explicit component.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(type, intent);
            // An IntentService's onHandleIntent is invoked on this thread, so its work and
            // broadcasts are finished when the call returns. The method is looked up on the
            // concrete class, which must declare it.
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                running.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs the main looper and the started services until done answers true, for 10 seconds at most. */
    void await(Callable<Boolean> done) throws Exception {
        // The limit is in wall-clock time because idle does not move the looper clock. The 10 ms
        // sleep lets other threads make progress between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            runStartedServices();
            if (done.call())
                break;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
        // Handles whatever the last round posted before the caller checks state.
        idle();
    }

    /** Destroys the screen, if one was started, then the services. */
    void close(ActivityController<?> screen) {
        // The screen is torn down before the services, so its unbind reaches services that still
        // exist.
        if (screen != null)
            screen.pause().stop().destroy();
        close();
    }

    void close() {
        // Destroys every service created by bind or by delivery, whether started or only bound.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
    }
}
