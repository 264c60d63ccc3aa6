/*
 * Click handler that advances from the Wi-Fi consent step to the camera consent step.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import de.talbelor.activities.BusinessModeConsentCameraActivity;
import de.talbelor.activities.BusinessModeConsentWifiActivity;

public final class WifiConsentNextClickListener implements View.OnClickListener {
    public final BusinessModeConsentWifiActivity activity;

    public WifiConsentNextClickListener(BusinessModeConsentWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        Intent intent = new Intent(activity, BusinessModeConsentCameraActivity.class);
        activity.startActivity(intent);
        // Finishing removes the Wi-Fi step from the back stack, so Back from the camera step skips
        // it.
        activity.finish();
    }
}
