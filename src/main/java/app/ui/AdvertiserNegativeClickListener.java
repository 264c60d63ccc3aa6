/*
 * Dialog button handler that starts the live broadcast with its second flag false, the counterpart
 * of the positive handler, which passes true.
 */
package app.ui;

import android.content.DialogInterface;

import de.talbelor.activities.AdvertiserActivity;

public final class AdvertiserNegativeClickListener implements DialogInterface.OnClickListener {
    public final AdvertiserActivity activity;

    public AdvertiserNegativeClickListener(AdvertiserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startLiveBroadcast(true, false);
    }
}
