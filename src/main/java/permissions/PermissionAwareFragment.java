package permissions;

import androidx.core.app.ActivityCompat;

/**
 * A fragment that wants the permission results its host activity receives. The host forwards
 * onRequestPermissionsResult to a fragment of this type.
 */
public interface PermissionAwareFragment extends ActivityCompat.OnRequestPermissionsResultCallback {
}
