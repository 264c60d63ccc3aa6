/*
 * Dialog handler that opens the settings screen in its advertiser variant.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import de.talbelor.activities.AdvertiserActivity;
import de.talbelor.activities.SettingsActivity;

public final class AdvertiserSettingsClickListener implements DialogInterface.OnClickListener {
    public final AdvertiserActivity activity;

    public AdvertiserSettingsClickListener(AdvertiserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent settingsIntent = new Intent((Context) activity, SettingsActivity.class);
        // Key and value are plain strings, so they must match exactly what the settings screen
        // reads from its intent; a typo raises no error and only leaves an unmatched extra.
        settingsIntent.putExtra("videmic_settings_mode", "videmic_settings_mode_advertiser");
        activity.startActivity(settingsIntent);
    }
}
