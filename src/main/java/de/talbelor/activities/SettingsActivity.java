/*
 * Hosts a settings fragment through the platform (android.app) fragment manager and passes it the
 * "videmic_settings_mode" intent extra as an argument. Activity results go to the fragment, and so
 * do permission results when it implements PermissionAwareFragment. The fragment is kept across
 * recreation under the saved-state key "fragment".
 */
package de.talbelor.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import permissions.PermissionAwareFragment;
import app.channels.SettingsFragment;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    public Fragment fragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getFragmentManager();

        // A restored instance is reused; otherwise a fresh SettingsFragment is made.
        fragment =  savedInstanceState != null ? fragmentManager.getFragment(savedInstanceState, "fragment") : new SettingsFragment();

        Bundle arguments = new Bundle();
        // When the intent lacks the extra, the argument is stored as null.
        arguments.putString("videmic_settings_mode", getIntent().getStringExtra("videmic_settings_mode"));
        fragment.setArguments(arguments);

        fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handed to the hosted fragment, which is what asks for them.
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getFragmentManager().putFragment(outState, "fragment", fragment);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only fragments implementing PermissionAwareFragment get the results; the
        // ClassCastException from any other fragment is swallowed.
        try {
            ((PermissionAwareFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (ClassCastException e) {
            // Fragments that do not handle permission results are ignored
        }
    }

}
