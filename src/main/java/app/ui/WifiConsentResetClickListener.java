/*
 * Click handler that withdraws advertiser consent in the preferences and then calls the activity's
 * resetAppState; the flag is written first, so it is already false when the reset runs.
 */
package app.ui;

import android.view.View;

import app.helpers.AppPrefs;
import de.talbelor.activities.BusinessModeConsentWifiActivity;

public final class WifiConsentResetClickListener implements View.OnClickListener {
    public final BusinessModeConsentWifiActivity activity;

    public WifiConsentResetClickListener(BusinessModeConsentWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        AppPrefs.setAdvertiserConsent(false);
        activity.resetAppState();
    }
}
