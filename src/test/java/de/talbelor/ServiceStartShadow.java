package de.talbelor;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * Android's part for the app's own services (those of its manifest), which Robolectric only
 * records: on the main thread, a start creates the service if it is not running and hands the
 * intent to onStartCommand; a bind gets the service's own binder from onBind (created first for
 * BIND_AUTO_CREATE; without it the binding waits for a start); when the last binding of a service
 * that was not started goes, the service is unbound and destroyed, and a started service that stops
 * itself is destroyed once no binding is left (Stop). Other packages' services keep
 * Robolectric's record. Registered in robolectric.properties; TestVidemicApplication forgets the
 * services of an earlier test (another process).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceStartShadow extends ShadowContextImpl {

    /** A service of the app: its instance once created, its binder, its bindings, started or not. */
    private static final class Running {
        ServiceController<? extends Service> controller;
        IBinder binder;
        boolean started;
        int lastStartId;
        final Map<ServiceConnection, Intent> bindings = new LinkedHashMap<>();
    }

    static final Map<ComponentName, Running> services = new HashMap<>();

    /** The app's service the intent names, or null for another package's. */
    private static ComponentName own(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null || !info.serviceInfo.packageName.equals(app.getPackageName()) ? null
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void onMain(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    private static Running created(ComponentName name, Intent intent) {
        Running service = services.computeIfAbsent(name, n -> new Running());
        if (service.controller == null) {
            try {
                service.controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent);
                service.controller.get().onCreate(); // not create(), which runs the main looper before the start's onStartCommand
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.bindings.forEach((connection, bound) -> connect(name, service, connection, bound));
        }
        return service;
    }

    private static void connect(ComponentName name, Running service, ServiceConnection connection, Intent intent) {
        if (service.binder == null) {
            service.binder = service.controller.get().onBind(intent);
        }
        if (service.binder != null) {
            connection.onServiceConnected(name, service.binder);
        } else {
            connection.onNullBinding(name);
        }
    }

    /** Out of the record first: destroy() runs the main looper, and a bind queued there gets a new service. */
    private static void destroy(ComponentName name, Running service) {
        services.remove(name);
        service.controller.destroy();
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = own(intent);
        if (name != null) {
            Intent start = new Intent(intent);
            onMain(() -> {
                Running service = created(name, start);
                service.started = true;
                service.controller.get().onStartCommand(start, 0, ++service.lastStartId);
            });
        }
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = own(intent);
        if (name == null) {
            return super.bindService(intent, connection, flags);
        }
        Intent bind = new Intent(intent);
        onMain(() -> {
            Running service = services.computeIfAbsent(name, n -> new Running());
            service.bindings.put(connection, bind);
            if (service.controller != null) {
                connect(name, service, connection, bind);
            } else if ((flags & Context.BIND_AUTO_CREATE) != 0) {
                created(name, bind);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        onMain(() -> {
            for (Map.Entry<ComponentName, Running> entry : services.entrySet()) {
                Running service = entry.getValue();
                Intent bound = service.bindings.remove(connection);
                if (bound == null) {
                    continue;
                }
                if (service.bindings.isEmpty() && service.controller != null) {
                    service.controller.get().onUnbind(bound);
                    if (!service.started) {
                        destroy(entry.getKey(), service);
                    }
                }
                return;
            }
            super.unbindService(connection);
        });
    }

    /** Service.stopSelf of a service that a start created: it is no longer started. */
    @Implements(Service.class)
    public static class Stop extends ShadowService {
        @RealObject
        private Service self;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            ComponentName name = new ComponentName(self, self.getClass());
            onMain(() -> {
                Running service = services.get(name);
                if (service == null || service.controller == null || service.controller.get() != self) {
                    return;
                }
                service.started = false;
                if (service.bindings.isEmpty()) {
                    destroy(name, service);
                }
            });
        }
    }
}
