package de.talbelor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

public final class VelmeVioCancelReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context != null) {
            final WorkManager instance = WorkManager.getInstance(context);

            // A null context is ignored. Otherwise every import queued under the tag
            // "videmic_import_tag" is cancelled.
            instance.cancelAllWorkByTag("videmic_import_tag");
        }
    }
}
