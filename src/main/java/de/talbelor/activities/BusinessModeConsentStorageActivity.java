/*
 * Consent screen for storage access in business mode, set up like the camera consent screen:
 * onCreate labels the buttons and attaches the storage listeners. The result for request code 1928
 * decides the next step. Only when every result is granted does it open the nickname screen and
 * finish itself; otherwise a long toast is shown and the user stays on this screen.
 */
package de.talbelor.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.ui.ResetSessionActivity;
import app.ui.StorageConsentClickListener;
import app.ui.StorageConsentResetClickListener;
import app.ui.StoragePrivacyClickListener;

import de.talbelor.R;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.ArraysKt;

public class BusinessModeConsentStorageActivity extends ResetSessionActivity {
	public static final int DEFAULT_CODE = 0;
	public final LinkedHashMap<Integer, View> viewCache = new LinkedHashMap<>();

	public BusinessModeConsentStorageActivity() {
		super(R.layout.activity_advertiser_consent_storage);
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		((Button)findCachedView(R.id.next)).setText(getString(R.string.videmic_consent));
		((Button)findCachedView(R.id.next)).setOnClickListener(new StorageConsentClickListener(this));
		((Button)findCachedView(R.id.previous)).setText(getString(R.string.videmic_cancel));
		((Button)findCachedView(R.id.previous)).setOnClickListener(new StorageConsentResetClickListener(this));
		((Button)findCachedView(R.id.privacy_link)).setOnClickListener(new StoragePrivacyClickListener(this));
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1928) {
			List<String> requiredPermissions = ArraysKt.toList(permissions);
			String[] array = requiredPermissions.toArray(new String[0]);
			// An empty grant array, as delivered when the request is interrupted, does not count
			// as granted and does not advance.
			boolean allResultsGranted = grantResults.length > 0;
			// A single denied result clears the flag; for example, results {granted, denied} keep
			// the screen open.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allResultsGranted = false;
				}
			}
			if (allResultsGranted) {
				startActivity(new Intent(this, BusinessModeNicknameActivity.class));
				finish();
			} else {
				String string = getString(R.string.videmic_import_without_permission);
				Toast.makeText(this, string, Toast.LENGTH_LONG).show();
			}
		} else {
			// Other request codes go to the superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


    /**
     * Caches only non-null lookups in viewCache; ids absent from the layout are looked up again
     * each time.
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
