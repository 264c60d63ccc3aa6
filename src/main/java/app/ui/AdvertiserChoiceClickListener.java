/*
 * Dialog button handler that passes the choice fixed at construction to the activity's
 * showStabilityTips.
 */
package app.ui;

import android.content.DialogInterface;

import de.talbelor.activities.AdvertiserActivity;

public final class AdvertiserChoiceClickListener implements DialogInterface.OnClickListener {
    public final AdvertiserActivity activity;
    public final int choice;

    public AdvertiserChoiceClickListener(AdvertiserActivity activity, int choice) {
        this.activity = activity;
        this.choice = choice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button of the dialog passes on the same stored
        // choice.
        activity.showStabilityTips(choice);
    }
}
