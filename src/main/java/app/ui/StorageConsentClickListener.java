/*
 * Click handler for the storage consent step that asks for storage permissions and moves on to the
 * nickname step when that request reports false.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import de.talbelor.activities.BusinessModeConsentStorageActivity;
import de.talbelor.activities.BusinessModeNicknameActivity;

public final class StorageConsentClickListener implements View.OnClickListener {
    public final BusinessModeConsentStorageActivity activity;

    public StorageConsentClickListener(BusinessModeConsentStorageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        // 1928 is the request code passed on. A true result keeps this screen open, and finish()
        // in the false branch keeps Back from returning here.
        if (!VelmeVioExportActivity.StoragePermissions.INSTANCE.requestStoragePermissions(1928, activity, false)) {
            Intent intent = new Intent(activity, BusinessModeNicknameActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
