/*
 * Hosts a CameraFragment in the container view of the activity_camera layout.
 */
package de.talbelor.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import camera.CameraFragment;

import androidx.appcompat.app.AppCompatActivity;

import de.talbelor.R;

import java.util.LinkedHashMap;

public class CameraActivity extends AppCompatActivity {
    public CameraActivity() {
        super();
        new LinkedHashMap<>();
    }

    @Override
    public final void onCreate(Bundle ob) {
        super.onCreate(ob);

        setContentView(R.layout.activity_camera);

        // Runs only on first creation. After a configuration change, the fragment manager restores
        // the existing CameraFragment, so replacing it here would build a second one.
        if (ob == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            supportFragmentManager.getClass();
            androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.container, new CameraFragment());
            transaction.commit();
        }
    }
}
