/*
 * Wifi consent screen of the business-mode flow, where onCreate labels the consent and cancel
 * buttons and gives the next, cancel and privacy buttons their click listeners, using views
 * fetched through the viewCache-backed findCachedView.
 */
package de.talbelor.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.ui.ResetSessionActivity;
import app.ui.WifiConsentNextClickListener;
import app.ui.WifiConsentResetClickListener;
import app.ui.WifiPrivacyClickListener;

import de.talbelor.R;

import java.util.LinkedHashMap;

public class BusinessModeConsentWifiActivity extends ResetSessionActivity {
    public static final int DEFAULT_CODE = 0;
    public final LinkedHashMap<Integer, View> viewCache = new LinkedHashMap<>();

    public BusinessModeConsentWifiActivity() {
        super(R.layout.activity_advertiser_consent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((Button)findCachedView(R.id.next)).setText(getString(R.string.videmic_consent));
        ((Button)findCachedView(R.id.next)).setOnClickListener(new WifiConsentNextClickListener(this));
        ((Button)findCachedView(R.id.previous)).setText(getString(R.string.videmic_cancel));
        ((Button)findCachedView(R.id.previous)).setOnClickListener(new WifiConsentResetClickListener(this));
        ((Button)findCachedView(R.id.privacy_link)).setOnClickListener(new WifiPrivacyClickListener(this));
    }


    /**
     * Returns a cached view when present; a null result from findViewById is not stored, so that
     * id is looked up again on the next call.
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
