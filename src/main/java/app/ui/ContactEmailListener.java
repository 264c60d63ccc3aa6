/*
 * Opens a mail composer pre-filled with recipient, subject and body from string resources, then
 * closes the onboarding screen whether or not a mail app exists.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.talbelor.R;
import de.talbelor.activities.BusinessModeOnboardingActivity;

/**
 * Opens a mail draft asking for business mode, then closes the onboarding screen.
 */
public final class ContactEmailListener implements View.OnClickListener {

    /**
     * The activity.
     */
    public final BusinessModeOnboardingActivity activity;

    /**
     * Instantiates a new contact email listener.
     *
     * @param activity the activity
     */
    public ContactEmailListener(BusinessModeOnboardingActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int i = BusinessModeOnboardingActivity.UNUSED_INDEX;
        BusinessModeOnboardingActivity activity = this.activity;
        // SENDTO with a bare mailto: URI limits the choice to email apps; the recipient goes in
        // the EMAIL extra rather than in the URI.
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{"channels@business.example"});
        intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.videmic_business_mode_request_subject));
        intent.putExtra("android.intent.extra.TEXT", activity.getString(R.string.videmic_business_mode_request_content));

        // Without an app for the intent, startActivity would throw ActivityNotFoundException; this
        // check skips the launch silently.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }

        // Runs in both cases, so the screen closes even when no mail draft opened.
        activity.finish();
    }
}
