package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: it binds and starts no service of the app itself.
 * Like the system, this keeps one running instance per service class, hands its binder to
 * bindService and delivers each started intent to it (an IntentService's on this thread).
 */
final class Host {

    static final String P = "com.quaririo.masteranburungkenari.";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final AudioService player;
    final AudioCacheService cache;
    private int startId;

    Host() {
        cache = bind(AudioCacheService.class, P + "AudioCache.action.START", null);
        player = bind(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
    }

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

    /** Delivers the intents that the app passed to startService, in order. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(type, intent);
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
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.call())
                break;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void close() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
    }
}
