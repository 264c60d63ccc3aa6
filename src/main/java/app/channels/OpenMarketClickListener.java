package app.channels;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.talbelor.R;

/**
 * Opens the store page for the configured Eventbrite app id and closes the dialog.
 */
public final class OpenMarketClickListener implements View.OnClickListener {

    public final EventbriteDialogFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        EventbriteDialogFragment this$0 = this.fragment;
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this$0.getString(R.string.videmic_eventbrite_id)));
            this$0.startActivity(intent);
            // Dismissal happens only after startActivity returns, so if no store app handles the
            // link, the dialog stays open.
            this$0.dismiss();
        } catch (Exception ignored) {
        }
    }

    public OpenMarketClickListener(EventbriteDialogFragment eventbriteDialogFragment) {
        this.fragment = eventbriteDialogFragment;
    }
}
