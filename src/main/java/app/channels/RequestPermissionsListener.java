/*
 * Dialog button listener that closes the dialog and then asks the system, on behalf of the
 * CameraFragment, for the permissions collected as missing.
 */
package app.channels;

import android.content.DialogInterface;

import app.collections.Intrinsics;
import camera.CameraFragment;

import java.util.ArrayList;

public final class RequestPermissionsListener implements DialogInterface.OnClickListener {
    public final CameraFragment fragment;
    public final ArrayList<String> permissions;
	
	public RequestPermissionsListener(CameraFragment cameraFragment, ArrayList<String> missingPermissions) {
		this.fragment = cameraFragment;
		this.permissions = missingPermissions;
	}
    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        Intrinsics.checkNotNull(dialog);
        dialog.dismiss();
        ArrayList<String> permissionNames = permissions;
        String[] list = permissionNames.toArray(new String[0]);
        CameraFragment cameraFragment = fragment;
        // The result comes back to the fragment's onRequestPermissionsResult tagged with this
        // code, which the fragment supplies itself.
        int requestCode = cameraFragment.getRequestCode();
        cameraFragment.requestPermissions(list, requestCode);
    }
}
