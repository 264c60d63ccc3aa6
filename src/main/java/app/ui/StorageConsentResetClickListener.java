/*
 * Click handler that withdraws advertiser consent in the preferences and then calls the activity's
 * resetAppState; the flag is written first, so it is already false when the reset runs.
 */
package app.ui;

import android.view.View;

import app.helpers.AppPrefs;
import de.talbelor.activities.BusinessModeConsentStorageActivity;

public final class StorageConsentResetClickListener implements View.OnClickListener {
    public final BusinessModeConsentStorageActivity activity;

    public StorageConsentResetClickListener(BusinessModeConsentStorageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        AppPrefs.setAdvertiserConsent(false);
        activity.resetAppState();
    }
}
