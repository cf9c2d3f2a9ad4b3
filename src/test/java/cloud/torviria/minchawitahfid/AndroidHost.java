/*
 * Stands in for the system's delivery of startService intents under Robolectric, which only
 * records them. The constructor clears the app's static state so each new host behaves like a
 * fresh process. settle keeps idling the main looper and draining the recorded intents until a
 * condition holds. deliverStartedServices hands each intent to deliver, which runs an
 * IntentService through a full create, handle and destroy cycle. Any other service receives
 * onStartCommand on one instance per class, which service obtains by binding once and then keeps
 * in the running map.
 */
package cloud.torviria.minchawitahfid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android that Robolectric leaves to its host: bound services are real
 * (robolectric.bindRealServices), and this delivers each startService intent to the running
 * instance, as the system does, running an IntentService's work to its end.
 */
final class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Instances keyed by class name. Only the connection callback in service fills it, and every
     * later intent for that class reuses the stored instance for the life of this host.
     */
    private final Map<String, Service> running = new HashMap<>();

    /** A fresh process: none of the app's static state left by an earlier test in this sandbox. */
    AndroidHost() {
        // Reflection writes null into the private static fields, so the next use builds a new
        // registry and instance. The two playlist managers are cleared through their own setters.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Podcast26193_PlaylistManager.setCurrentPlaylist(null);
        Podcast35209_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Runs the main looper and the started services until the condition holds, ten seconds at most. */
    boolean settle(final BooleanSupplier condition) throws Exception {
        // With a 20 ms sleep per round this allows about 500 rounds. A timeout returns false
        // rather than throwing, so callers assert the result.
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            deliverStartedServices();
            // The condition is checked after delivery, so work that the same round delivered can
            // satisfy it without another sleep.
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs until nothing is left to deliver for a short while. */
    void settle() throws Exception {
        // A one-element array lets the lambda count its calls. The condition first holds on the
        // 11th call, which gives 11 delivery rounds and 10 sleeps, about 200 ms. The queue's
        // emptiness is never checked.
        final long[] quiet = {0};
        settle(() -> ++quiet[0] > 10);
    }

    /** Delivers the intents started since the last call; bindService records START ones too. */
    void deliverStartedServices() throws Exception {
        // Idling first lets posted main-looper work record its startService calls before the queue
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent previous = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // startService and then bindService with one Intent record it twice.
            if (intent != previous && !String.valueOf(intent.getAction()).endsWith(".action.START")) {
                deliver(intent);
            }
            previous = intent;
            // Idling after each delivery lets startService calls made by the delivered work join
            // the queue that this loop is still draining.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(final Intent intent) throws Exception {
        // Only explicit intents can be delivered, because the class is loaded from the component
        // name.
        final Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            // A new IntentService is built for each intent and its work runs synchronously on this
            // thread, so no instance survives between intents.
            Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
        } else {
            // Flags 0 and startId 1 are passed on every call, whatever the number of earlier
            // starts.
            service(type, intent).onStartCommand(intent, 0, 1);
        }
    }

    /** The running instance, bound here once so it lives on as a started service does. */
    private Service service(final Class<?> type, final Intent intent) {
        Service service = running.get(type.getName());
        if (service == null) {
            final String action = intent.getAction();
            // Replaces the last segment of the action, so "P.AudioCache.action.DOWNLOAD" becomes
            // "P.AudioCache.action.START". The action must be non-null and contain a dot.
            final Intent start = new Intent(action.substring(0, action.lastIndexOf('.')) + ".START",
                    null, app, type);
            // With real bound services the binder is the service's own ServiceBinder, and its
            // serviceRef yields the instance itself.
            app.bindService(start, new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder binder) {
                    running.put(type.getName(), (Service) ((ServiceBinder<?>) binder).serviceRef.get());
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                }
            }, 0);
            // The connection callback runs on the main looper, so the looper must idle before the
            // map is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Consumes the record that bindService adds to the started-service queue.
            shadowOf(app).getNextStartedService();
            service = running.get(type.getName());
        }
        return service;
    }
}
