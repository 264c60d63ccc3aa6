/*
 * Click handler that opens the registration URL in an external viewer, taking it from preferences
 * when one is stored and otherwise from a string resource.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.helpers.AppPrefs;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.RegisterWithTicketActivity;

public final class RegistrationUrlClickListener implements View.OnClickListener {
    public final RegisterWithTicketActivity activity;

    public RegistrationUrlClickListener(RegisterWithTicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        // Preferences and the fallback string come from the application instance, not the
        // activity; only startActivity uses the activity. With no videmic_pref_registration_url
        // stored, the seriesland_registration_url resource is used.
        String url = AppPrefs.getPrefs(VidemicApplication.instance)
                .getString("videmic_pref_registration_url", VidemicApplication.instance.getString(R.string.seriesland_registration_url));
        Uri parse = Uri.parse(url);
        Intent openUrl = new Intent(Intent.ACTION_VIEW, parse);
        activity.startActivity(openUrl);
    }
}
