package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import java.util.LinkedList;

/**
 * Dialog button that dismisses the dialog, then requests the collected permissions.
 */
public final class PermissionRequestListener implements DialogInterface.OnClickListener {

    /**
     * The items.
     */
    public final LinkedList<String> items;

    /**
     * The activity.
     */
    public final Activity activity;

    /**
     * The request code.
     */
    public final int requestCode;

    /**
     * Instantiates a new permission request listener.
     *
     * @param items       the items
     * @param activity    the activity
     * @param requestCode the request code
     */
    public PermissionRequestListener(LinkedList<String> items, Activity activity, int requestCode) {
        this.items = items;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int i) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Any button index requests the permissions. Results come back to the activity tagged with
        // requestCode.
        ActivityCompat.requestPermissions(activity, (String[]) items.toArray(new String[0]), requestCode);
    }
}
