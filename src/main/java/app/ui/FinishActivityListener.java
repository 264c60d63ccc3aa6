package app.ui;

import android.view.View;

import app.collections.Intrinsics;
import de.talbelor.activities.BusinessModeOnboardingActivity;

/**
 * Closes the onboarding screen.
 */
public final class FinishActivityListener implements View.OnClickListener {

    /**
     * The activity.
     */
    public final BusinessModeOnboardingActivity activity;

    /**
     * Instantiates a new finish activity listener.
     *
     * @param activity the activity
     */
    public FinishActivityListener(BusinessModeOnboardingActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int i = BusinessModeOnboardingActivity.UNUSED_INDEX;
        BusinessModeOnboardingActivity activity = this.activity;
        Intrinsics.checkNotNullParameter("this$0", activity);
        // Only closes this screen. Nothing is saved or changed.
        activity.finish();
    }
}
