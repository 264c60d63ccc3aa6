package de.talbelor;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Robolectric's host starts the manifest's content providers only after Application.onCreate
 * (robolectric/robolectric#8461); Android starts them before it. Robolectric picks this class up
 * by its name and uses it in place of VidemicApplication, so the providers (FirebaseInitProvider,
 * WorkManager's initializer) run first, as on a device.
 */
public class TestVidemicApplication extends VidemicApplication {

    @Override
    protected void attachBaseContext(Context base) {
        // Each test is a new process on a device: the shared database helper of an earlier test is gone.
        app.db.DatabaseHelper.instance = null;
        super.attachBaseContext(base);
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
