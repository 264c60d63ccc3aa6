/*
 * Click handler that closes the event onboarding screen by finishing the activity, which returns
 * to whatever sits beneath it on the back stack.
 */
package app.ui;

import android.view.View;

import de.talbelor.activities.EventOnboardingActivity;

public final class EventOnboardingCloseClickListener implements View.OnClickListener {
    public final EventOnboardingActivity activity;

    public EventOnboardingCloseClickListener(EventOnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        activity.finish();
    }
}
