package de.talbelor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android creates the manifest's content providers once the application is attached and its
 * context exists, just before Application.onCreate (ActivityThread.handleBindApplication);
 * Robolectric's host creates none there (robolectric/robolectric#8461). Registered in
 * robolectric.properties, this shadow creates them at that point, so FirebaseInitProvider and
 * WorkManager's initializer run as on a device.
 */
@Implements(Instrumentation.class)
public class ProviderStartShadow extends ShadowInstrumentation {

    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        reflector(Calls.class, realObject).callApplicationOnCreate(app);
    }

    @ForType(Instrumentation.class)
    interface Calls {
        @Direct
        void callApplicationOnCreate(Application app);
    }
}
