package de.talbelor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import f2.c0_2;

import o2.d_2;

public final class VelmeVioCancelReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context != null) {
            final c0_2 instance = c0_2.c(context);

            // A null context is ignored. Otherwise a task named "videmic_import_name" is built and
            // handed to instance.d.
            d_2 cancelTask = new d_2(instance, "videmic_import_name", true);

            instance.d.a(cancelTask);
        }
    }
}
