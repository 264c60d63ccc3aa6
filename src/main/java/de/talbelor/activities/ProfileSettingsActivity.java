package de.talbelor.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.talbelor.R;

import java.util.Objects;

import app.channels.ProfileEditFragment;

/**
 * Hosts the profile editor fragment in the content view. Its up button finishes the activity.
 */
public final class ProfileSettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    public Fragment fragment;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.profile_title);
        e.a_2 actionBar = y0();
        Objects.requireNonNull(actionBar);
        actionBar.n(true);
        FragmentManager supportFragmentManager = t0();
        // After recreation, the fragment saved under "fragment" is reused instead of adding a
        // second editor. onSaveInstanceState writes it under the same key.
        this.fragment = savedInstanceState != null
                ? supportFragmentManager.E(savedInstanceState, "fragment") : new ProfileEditFragment();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(supportFragmentManager);
        Fragment currentFragment = this.fragment;
        Objects.requireNonNull(currentFragment);
        transaction.d(android.R.id.content, currentFragment);
        transaction.f();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            // Other items are left unhandled and return false.
            return false;
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager supportFragmentManager = t0();
        Fragment currentFragment = this.fragment;
        Objects.requireNonNull(currentFragment);
        supportFragmentManager.Q(outState, "fragment", currentFragment);
    }
}
