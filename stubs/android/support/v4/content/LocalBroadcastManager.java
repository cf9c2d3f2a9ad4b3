// Stand-in for the support library's LocalBroadcastManager: broadcasts within this process, delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(final Context context) {
        this.context = context;
    }

    /** The one manager of this process's application. */
    public static synchronized LocalBroadcastManager getInstance(final Context context) {
        // Unlike the support library, which keeps its first instance for the life of the process,
        // this stub makes a new one whenever the application context changes.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        List<IntentFilter> filters = receivers.get(receiver);
        if (filters == null) {
            filters = new ArrayList<>();
            receivers.put(receiver, filters);
        }
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(final BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Queues the intent for each receiver whose filter matches it. */
    public synchronized void sendBroadcast(final Intent intent) {
        // Returns nothing, unlike the support library's sendBroadcast, which tells whether any
        // receiver matched.
        for (final Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
            for (final IntentFilter filter : entry.getValue()) {
                if (filter.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    final BroadcastReceiver receiver = entry.getKey();
                    handler.post(() -> {
                        if (isRegistered(receiver)) {
                            receiver.onReceive(context, intent);
                        }
                    });
                    break;
                }
            }
        }
    }

    private synchronized boolean isRegistered(final BroadcastReceiver receiver) {
        return receivers.containsKey(receiver);
    }
}
