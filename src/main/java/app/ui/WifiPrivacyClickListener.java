/*
 * Click handler that opens the legal screen on the privacy document, which it selects by setting
 * the extra_doc extra to privacy.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import de.talbelor.activities.BusinessModeConsentWifiActivity;
import de.talbelor.activities.LegalActivity;

public final class WifiPrivacyClickListener implements View.OnClickListener {
    public final BusinessModeConsentWifiActivity activity;

    public WifiPrivacyClickListener(BusinessModeConsentWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        Intent intent = new Intent(activity, LegalActivity.class);
        intent.putExtra("extra_doc", "privacy");
        // The Wi-Fi consent screen is not finished, so Back returns to it.
        activity.startActivity(intent);
    }
}
