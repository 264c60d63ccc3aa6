/*
 * Shows a short toast asking the user to install the app behind a given package name, putting a
 * display name into the toast_install_app string.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import app.collections.Intrinsics;
import de.talbelor.R;

/**
 * Holds the activity, used for context and string lookup, and the package that is checked on each
 * click.
 */
public final class AppNotInstalledListener implements View.OnClickListener {

    /**
     * The activity.
     */
    public final Activity activity;

    /**
     * The package name.
     */
    public final String packageName;

    /**
     * Instantiates a new app not installed listener.
     *
     * @param activity    the activity
     * @param packageName the package name
     */
    public AppNotInstalledListener(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        String packageName = this.packageName;
        Activity activity = this.activity;
        // Fails fast if the listener was built with a null package name.
        Intrinsics.checkNotNullParameter("packageName", packageName);
        // Three known package names map to fixed display names; any other package passes null as
        // the format argument.
        Toast.makeText(activity, activity.getString(
                R.string.
                        toast_install_app,
                new Object[]{
                        Intrinsics.areEqual(
                                packageName,
                                "com.instagram.android") ?
                                "Instagram" : Intrinsics.areEqual(
                                packageName,
                                "com.twitter.android") ?
                                "Twitter" : Intrinsics.areEqual(
                                packageName,
                                "com.whatsapp") ?
                                "WhatsApp" : null}), Toast.LENGTH_SHORT).show();
    }
}
