// Stand-in for the Android Support Library's LocalBroadcastManager: in-process broadcasts, delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One manager per application; a new application (as between Robolectric tests) gets a new one. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The library keeps its first manager for the life of the process; this stub swaps it
        // whenever the application context differs.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Pair<>(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(registration -> registration.first == receiver);
        }
    }

    /**
     * Picks the receivers whose filter matches now and posts the delivery to the main thread;
     * a receiver unregistered before then is skipped.
     */
    public void sendBroadcast(final Intent intent) {
        // Returns nothing, unlike the library's sendBroadcast, which returns whether any receiver
        // matched.
        final List<Pair<BroadcastReceiver, IntentFilter>> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Pair<BroadcastReceiver, IntentFilter> registration : registrations) {
                if (registration.second.match(intent.getAction(), intent.getType(), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(registration);
                }
            }
        }
        if (matched.isEmpty()) {
            return;
        }
        mainHandler.post(() -> {
            for (Pair<BroadcastReceiver, IntentFilter> registration : matched) {
                synchronized (registrations) {
                    if (!registrations.contains(registration)) {
                        continue;
                    }
                }
                registration.first.onReceive(appContext, intent);
            }
        });
    }
}
