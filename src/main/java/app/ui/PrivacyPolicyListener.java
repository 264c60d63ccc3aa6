package app.ui;

import android.content.Intent;
import android.view.View;

import de.talbelor.activities.BusinessModeNicknameActivity;
import de.talbelor.activities.LegalActivity;

/**
 * Opens the privacy policy.
 */
public final class PrivacyPolicyListener implements View.OnClickListener {

    /**
     * The activity.
     */
    public final BusinessModeNicknameActivity activity;

    /**
     * Instantiates a new privacy policy listener.
     *
     * @param activity the activity
     */
    public PrivacyPolicyListener(BusinessModeNicknameActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int i = BusinessModeNicknameActivity.UNUSED_INDEX;
        BusinessModeNicknameActivity activity = this.activity;
        // show privacy policy
        Intent intent = new Intent(activity, LegalActivity.class);
        // The "privacy" extra selects which document LegalActivity shows. This screen stays open
        // beneath it.
        intent.putExtra("extra_doc", "privacy");
        activity.startActivity(intent);
    }
}
