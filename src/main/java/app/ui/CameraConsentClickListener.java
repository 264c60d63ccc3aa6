/*
 * Click handler for the camera consent step. It requests any permissions from
 * AvatarFiles.PERMISSIONS that are still missing, and once all are held it moves on to the storage
 * consent step.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;
import de.talbelor.activities.BusinessModeConsentCameraActivity;
import de.talbelor.activities.BusinessModeConsentStorageActivity;
import velmevio.AvatarFiles;

import java.util.ArrayList;

public final class CameraConsentClickListener implements View.OnClickListener {
    public final BusinessModeConsentCameraActivity activity;

    public CameraConsentClickListener(BusinessModeConsentCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        if (!AvatarFiles.hasPermissions(activity)) {
            // request only the permissions that are still missing
            ArrayList<String> permissions = new ArrayList<>();
            // Each permission is checked on its own, so the request lists only the missing ones;
            // with two permissions and one granted, the array passed on has one entry.
            for (String permission : AvatarFiles.PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(permission);
                }
            }
            if (!permissions.isEmpty()) {
                // Request code 1 identifies this request in the activity's permission result
                // callback.
                activity.requestPermissions((String[]) permissions.toArray(new String[0]), 1);
                return;
            }
            // If hasPermissions reported false yet every single check passed, the list is empty
            // and the click does nothing.
            return;
        }
        Intent intent = new Intent(activity, BusinessModeConsentStorageActivity.class);
        activity.startActivity(intent);
        // finish() drops this step from the back stack, so Back from the storage step does not
        // return here.
        activity.finish();
    }
}
