package de.talbelor.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import de.talbelor.R;

/**
 * Lock screen of the advertiser mode: pins the app and keeps the screen on so the device can
 * stand unattended; a long press on the unlock button ends it. Back does nothing.
 */
public class AdvertiserLockActivity extends AppCompatActivity implements View.OnLongClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertiser_lock);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.unlock).setOnLongClickListener(this);
        startLockTask();
    }

    @Override
    public final boolean onLongClick(View v) {
        stopLockTask();
        finish();
        return true;
    }

    @Override
    public final void onBackPressed() {
    }
}
