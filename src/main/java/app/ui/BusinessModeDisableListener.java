package app.ui;

import android.view.View;

import app.helpers.AppPrefs;
import de.talbelor.activities.BusinessModeNicknameActivity;

/**
 * Withdraws advertiser consent and resets the app state.
 */
public final class BusinessModeDisableListener implements View.OnClickListener {

    /**
     * The activity.
     */
    public final BusinessModeNicknameActivity activity;

    /**
     * Instantiates a new business mode disable listener.
     *
     * @param activity the activity
     */
    public BusinessModeDisableListener(BusinessModeNicknameActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int i = BusinessModeNicknameActivity.UNUSED_INDEX;
        BusinessModeNicknameActivity activity = this.activity;
        // disable
        AppPrefs.INSTANCE.getClass();
        // Consent is withdrawn before the reset, so the reset already sees it off.
        AppPrefs.setAdvertiserConsent(false);
        // Everything else the disable step does is left to the activity's reset.
        activity.resetAppState();
    }
}
