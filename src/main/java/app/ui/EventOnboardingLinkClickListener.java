/*
 * Click handler that opens the sponsor's URL with a generic view intent.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.db.ChannelSponsor;
import de.talbelor.activities.EventOnboardingActivity;

public final class EventOnboardingLinkClickListener implements View.OnClickListener {
    public final ChannelSponsor channel;
    public final EventOnboardingActivity activity;

    public EventOnboardingLinkClickListener(ChannelSponsor channel, EventOnboardingActivity activity) {
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        // channel.url is read at click time, not at construction, so a change made to the
        // sponsor's url after this listener is built is honoured.
        Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse(channel.url));
        activity.startActivity(url);
    }
}
