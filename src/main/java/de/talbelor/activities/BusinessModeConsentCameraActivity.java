/*
 * Consent screen for camera access in business mode. onCreate gives the consent, cancel and
 * privacy buttons their labels and listeners, and the permission result for request code 1 decides
 * whether to move on to the storage consent screen. findCachedView keeps looked-up views in
 * viewCache so repeated lookups skip findViewById.
 */
package de.talbelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.ui.ResetSessionActivity;
import app.ui.CameraConsentClickListener;
import app.ui.CameraConsentResetClickListener;
import app.ui.CameraPrivacyClickListener;

import de.talbelor.R;

import velmevio.AvatarFiles;

import java.util.LinkedHashMap;

public class BusinessModeConsentCameraActivity extends ResetSessionActivity {
	public static final int DEFAULT_CODE = 0;
	public final LinkedHashMap<Integer, View> viewCache = new LinkedHashMap<>();

	public BusinessModeConsentCameraActivity() {
		super(R.layout.activity_advertiser_consent_camera);
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		((Button)findCachedView(R.id.next)).setText(getString(R.string.videmic_consent));
		((Button)findCachedView(R.id.next)).setOnClickListener(new CameraConsentClickListener(this));
		((Button)findCachedView(R.id.previous)).setText(getString(R.string.videmic_cancel));
		((Button)findCachedView(R.id.previous)).setOnClickListener(new CameraConsentResetClickListener(this));
		((Button)findCachedView(R.id.privacy_link)).setOnClickListener(new CameraPrivacyClickListener(this));
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean result = true;
		// Each denied entry (a value other than 0, PERMISSION_GRANTED) shows a long toast. Whether
		// the screen advances is decided afterwards by AvatarFiles.hasAccess alone.
		if (requestCode == 1) {
			int i = 0;
			for (int length = grantResults.length; i < length; ++i) {
				if (grantResults[i] != 0) {
					String message = getString(R.string.videmic_live_recordings_without_permission);
					Toast.makeText(this, message, 1).show();
				}
			}
		} else {
			result = false;
		}
		if (result) {
			if (AvatarFiles.hasAccess(this)) {
				startActivity(new Intent(this, BusinessModeConsentStorageActivity.class));
				finish();
			}
		} else {
			// Other request codes go to the superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    /**
     * Only non-null views are cached, so an id missing from the layout is looked up again on each
     * call.
     */
    public final View findCachedView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }
}
