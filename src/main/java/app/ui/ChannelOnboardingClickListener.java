/*
 * Click handler that opens the business onboarding screen in its request-channel variant, which
 * the onboarding_mode extra selects.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import de.talbelor.activities.BusinessModeOnboardingActivity;
import de.talbelor.activities.ChannelModeSetupActivity;

public final class ChannelOnboardingClickListener implements View.OnClickListener {
    public final ChannelModeSetupActivity activity;

    public ChannelOnboardingClickListener(ChannelModeSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        Intent intent = new Intent(activity, BusinessModeOnboardingActivity.class);
        intent.putExtra("onboarding_mode", "onboarding_mode_request_channel");
        // The setup screen is not finished and stays underneath, so leaving onboarding returns to
        // it.
        activity.startActivity(intent);
    }
}
