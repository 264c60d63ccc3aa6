package de.talbelor;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric picks this class up by its name and uses it in place of VidemicApplication. Each
 * test is a new process on a device, so the singletons of an earlier test are gone when it
 * starts: the shared database helper, androidx.startup's initializers and WorkManager (which the
 * manifest's providers set up again, see ProviderStartShadow), the services and jobs that ran, the
 * hotspot server's socket. The system's sticky battery broadcast, which Robolectric lacks, reports
 * a full battery.
 */
public class TestVidemicApplication extends VidemicApplication {

    @Override
    protected void attachBaseContext(Context base) {
        app.db.DatabaseHelper.instance = null;
        ServiceStartShadow.services.clear();
        JobStartShadow.work.clear();
        app.wifi2.LocalServer.serverSocket = null;
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        super.attachBaseContext(base);
        // Android's package parser names the process after the package when the manifest names
        // none; Robolectric's leaves it null, which WorkManager takes for a secondary process that
        // runs no work.
        if (getApplicationInfo().processName == null) {
            getApplicationInfo().processName = getPackageName();
        }
        base.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
