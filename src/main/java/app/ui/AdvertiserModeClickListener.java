/*
 * Dialog handler that sets sharing mode 3 and refreshes the activity's status display. It then
 * acts on the stored mode as mapped by ModeUtil.resolveMode.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.helpers.AppPrefs;
import app.mode.ModeUtil;
import de.talbelor.activities.AdvertiserActivity;
import de.talbelor.activities.AdvertiserLockActivity;

public final class AdvertiserModeClickListener implements DialogInterface.OnClickListener {
    public final AdvertiserActivity activity;
    public final int mode;

    public AdvertiserModeClickListener(AdvertiserActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppPrefs.setSharingMode(3);
        activity.updateStatusInfo();
        // Result 1 starts a live broadcast with both flags true and result 2 opens the lock
        // screen. Any other result starts nothing, but the preference write and status refresh
        // above have still run.
        switch (ModeUtil.resolveMode(mode)) {
            case 1:
                activity.startLiveBroadcast(true, true);
                break;
            case 2:
                Intent intent = new Intent(activity, AdvertiserLockActivity.class);
                activity.startActivity(intent);
                break;
        }
    }
}
