/*
 * Forwards events and clear requests to the measurement host's event queue under the fcm origin,
 * subject to EventFilters. Nothing is sent while fcm is in the blocked origins. Events named _cmp
 * are tagged before they are queued.
 */
package fenleto;

import android.os.Bundle;

import analyticsfilters.EventFilters;
import checks.Preconditions;

import com.google.android.gms.internal.measurement.ClearEventTask;
import com.google.android.gms.internal.measurement.EventQueue;
import com.google.android.gms.internal.measurement.LogEventTask;

import java.util.concurrent.ConcurrentHashMap;

import measurementapi.MeasurementHost;

public final class FirebaseEventBridge implements EventHandler {
    public final MeasurementHost measurement;
    public static volatile FirebaseEventBridge instance;

    public FirebaseEventBridge(MeasurementHost host) {
        // The host must be non-null, and its event queue is read on every call.
        Preconditions.checkNotNull(host);
        measurement = host;
        new ConcurrentHashMap<>();
    }

    @Override
    public final void onClear(String origin) {
        if (!EventFilters.blockedOrigins.contains("fcm")) {
            EventQueue q = measurement.eventQueue;
            q.getClass();
            // The given origin is queued for clearing as it is; only the fcm block is checked.
            q.enqueue(new ClearEventTask(q, origin));
        }
    }

    @Override
    public final void onEvent(String name, Bundle bundle) {
        if (!!EventFilters.blockedOrigins.contains("fcm")) {
            return;
        }
        boolean allowed = false;
        // an event is dropped when its name or any of its parameters is blocked
        boolean origins = !EventFilters.blockedEvents.contains(name);
        if (origins) {
            for (String o : EventFilters.blockedParams) {
                if (bundle.containsKey(o)) {
                    origins = false;
                    break;
                }
            }
        }
        if (!origins) {
            return;
        }
        // _cmp events pass the same origin and parameter checks again before they get the marker.
        if ("_cmp".equals(name)) {
            if (!EventFilters.blockedOrigins.contains("fcm")) {
                boolean blocked = false;
                for (String o : EventFilters.blockedParams) {
                    if (bundle.containsKey(o)) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    // This writes into the caller's bundle, so the marker stays on it after the
                    // call.
                    bundle.putString("_cis", "fcm_integration");
                    allowed = true;
                }
            }
        }
        else {
            allowed = true;
        }
        if (!allowed) {
            return;
        }
        EventQueue q = measurement.eventQueue;
        q.getClass();
        // Queued with fcm as origin and the bundle, tagged if this was a _cmp event.
        q.enqueue(new LogEventTask(q, "fcm", name, bundle));
    }
}
