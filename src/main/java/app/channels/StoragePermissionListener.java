/*
 * Dialog button listener that dismisses the dialog if there is one and requests storage read
 * permission for the ProfileEditFragment.
 */
package app.channels;

import android.content.DialogInterface;

public final class StoragePermissionListener implements DialogInterface.OnClickListener {
    public final ProfileEditFragment fragment;
	
	public StoragePermissionListener(ProfileEditFragment aFragment) {
		this.fragment = aFragment;
	}
	
    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // 11231 must match the code that the fragment's onRequestPermissionsResult checks before
        // it opens the picker.
        fragment.requestPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, 11231);
    }
}
