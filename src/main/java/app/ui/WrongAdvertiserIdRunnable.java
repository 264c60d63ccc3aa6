/*
 * Runnable that restores the channel setup form after an advertiser id was rejected. It hides the
 * spinner (GONE is 8), shows the claim and create buttons and the id field again (VISIBLE is 0),
 * and shows an error toast.
 */
package app.ui;

import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import de.talbelor.R;
import de.talbelor.activities.ChannelModeSetupActivity;

public final class WrongAdvertiserIdRunnable implements Runnable {
    public final ChannelModeSetupActivity activity;

    public WrongAdvertiserIdRunnable(ChannelModeSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ((ProgressBar) activity.findCachedView(R.id.business_mode_setup_spinner)).setVisibility(8);
        ((MaterialButton) activity.findCachedView(R.id.button_claim_event)).setVisibility(0);
        ((MaterialButton) activity.findCachedView(R.id.button_business_create_event)).setVisibility(0);
        ((EditText) activity.findCachedView(R.id.business_mode_id)).setVisibility(0);
        // Duration 1 is Toast.LENGTH_LONG; like the view changes above, this must run on the main
        // thread.
        Toast.makeText(activity, R.string.videmic_wrong_advertiser_id, 1).show();
    }
}
