/*
 * Click handler that opens the URL stored in the videmic_wifi_connect_bug_url string resource with
 * a view intent.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.talbelor.R;
import de.talbelor.activities.NearbyActivity;

public final class NearbyWifiHelpClickListener implements View.OnClickListener {
    public final NearbyActivity activity;

    public NearbyWifiHelpClickListener(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        // The resource is read on each click, so it follows the resource value for the current
        // configuration.
        Uri parse = Uri.parse(activity.getString(R.string.videmic_wifi_connect_bug_url));
        Intent openUrl = new Intent(Intent.ACTION_VIEW, parse);
        activity.startActivity(openUrl);
    }
}
