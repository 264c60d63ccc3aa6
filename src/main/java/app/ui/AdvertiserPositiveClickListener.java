/*
 * Dialog button handler that starts the live broadcast with both flags true, whatever button index
 * the dialog reports.
 */
package app.ui;

import android.content.DialogInterface;

import de.talbelor.activities.AdvertiserActivity;

public final class AdvertiserPositiveClickListener implements DialogInterface.OnClickListener {
    public final AdvertiserActivity activity;

    public AdvertiserPositiveClickListener(AdvertiserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startLiveBroadcast(true, true);
    }
}
