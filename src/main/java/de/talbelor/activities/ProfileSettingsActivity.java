/*
 * Hosts a profile editing fragment as the whole content under an up arrow. The same fragment
 * instance is stored in the saved state under "fragment" so recreation restores it instead of
 * building a new one.
 */
package de.talbelor.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.talbelor.R;

import java.util.Objects;

import app.channels.ProfileEditFragment;

public final class ProfileSettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    public Fragment fragment;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.profile_title);
        ActionBar actionBar = getSupportActionBar();
        // The theme must supply an action bar; without one the activity fails here at start.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // After recreation the fragment comes back from the bundle; on first launch a new
        // ProfileEditFragment is created.
        this.fragment = savedInstanceState != null
                ? supportFragmentManager.getFragment(savedInstanceState, "fragment") : new ProfileEditFragment();
        androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        Fragment currentFragment = this.fragment;
        Objects.requireNonNull(currentFragment);
        transaction.replace(android.R.id.content, currentFragment);
        transaction.commit();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Only the up arrow is handled; other items return false without passing them to super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment currentFragment = this.fragment;
        Objects.requireNonNull(currentFragment);
        // Saves the fragment reference so that onCreate can fetch it back with getFragment on
        // recreation.
        supportFragmentManager.putFragment(outState, "fragment", currentFragment);
    }
}
