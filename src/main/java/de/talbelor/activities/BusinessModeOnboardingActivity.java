/*
 * Explains business mode and shows one got_it button whose action depends on the launching
 * intent's onboarding_mode extra. With no extra, or with the value
 * onboarding_mode_request_channel, the button gets a ContactEmailListener. Any other value turns
 * it into an OK button that closes the screen. The up arrow in the action bar also finishes the
 * activity.
 */
package de.talbelor.activities;

import app.collections.Intrinsics;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.ui.ContactEmailListener;
import app.ui.FinishActivityListener;

import com.google.android.material.button.MaterialButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.talbelor.R;

import java.util.LinkedHashMap;

public class BusinessModeOnboardingActivity extends AppCompatActivity {
    public BusinessModeOnboardingActivity() {
        super(R.layout.activity_business_mode_onboarding);
    }

    @Override
    public final void onCreate(Bundle ob) {
        super.onCreate(ob);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.videmic_business_mode_setting));
        }

        // getStringExtra yields null for an extra that is present but not a string; areEqual then
        // returns false, so such an intent takes the else branch.
        if (!getIntent().hasExtra("onboarding_mode") || Intrinsics.areEqual("onboarding_mode_request_channel", getIntent().getStringExtra("onboarding_mode"))) {
            ((MaterialButton) findCachedView(R.id.got_it)).setOnClickListener(new ContactEmailListener(this));
        } else {
            ((MaterialButton) findCachedView(R.id.got_it)).setText(getString(android.R.string.ok));
            ((MaterialButton) findCachedView(R.id.got_it)).setOnClickListener(new FinishActivityListener(this));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handles up navigation by finishing this activity, and reports the item as consumed so
        // the superclass does not act on it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static final int UNUSED_INDEX;

    static {
        UNUSED_INDEX = 0;
    }

    public final LinkedHashMap viewCache = new LinkedHashMap<>();

    // Only the got_it button is ever looked up, so the id is not consulted
    public final View findCachedView(int id) {
        LinkedHashMap map = viewCache;
        Integer key = R.id.got_it;
        View view = (View) map.get(key);
        if (view == null) {
            view = findViewById(R.id.got_it);
            if (view != null) {
                map.put(key, view);
            } else {
                view = null;
            }
        }
        return view;
    }
}
