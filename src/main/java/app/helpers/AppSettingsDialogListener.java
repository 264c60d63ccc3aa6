/*
 * Dialog click handler that dismisses the dialog before launching the settings screen for the
 * activity's own package.
 */
package app.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * closes the dialog and opens the system settings page of this app
 */
public final class AppSettingsDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Activity activity = this.activity;
        // The package: URI tells the application-details settings action which app's page to show.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri));
    }

    public AppSettingsDialogListener(Activity activity) {
        this.activity = activity;
    }
}
