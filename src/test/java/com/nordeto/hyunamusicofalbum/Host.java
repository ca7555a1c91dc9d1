package com.nordeto.hyunamusicofalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for the app under Robolectric, and no more: runs the services the app
 * started, hands over the cache service's binder, and idles the main looper.
 */
final class Host {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts up across all intents, so each onStartCommand gets a new id, starting at 1.
     */
    private int startId;

    /** Lets a bind to AudioCacheService reach the real service's binder. */
    Host() {
        // Created once and reused, so the bind hands out this same instance's binder.
        final Service cache = service(AudioCacheService.class, new Intent(application, AudioCacheService.class));
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cache.onBind(new Intent()));
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class);
    }

    Service service(Class<?> serviceClass) {
        return services.get(serviceClass);
    }

    /** Runs the started services and delivers what they broadcast, until nothing is left to do. */
    void settle() throws Exception {
        // At most 100 rounds, so services that keep starting one another cannot loop forever.
        // After that it returns quietly.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    /** Hands one started intent to its service: an IntentService's work runs on this thread. */
    void run(Intent intent) throws Exception {
        final Service service = service(Class.forName(intent.getComponent().getClassName()), intent);
        // An intent with no action is the bind, which was already satisfied in the constructor.
        if (service instanceof AudioCacheService && intent.getAction() == null) {
            // Robolectric lists the bind among started services; its binder is handed over.
            return;
        }
        if (service instanceof IntentService) {
            // The worker's part: the intent's work runs here, on this thread.
            final Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private Service service(Class<?> serviceClass, Intent intent) {
        // One instance per class. The intent is used only when that instance is first created.
        return services.computeIfAbsent(serviceClass,
                cls -> Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get());
    }
}
