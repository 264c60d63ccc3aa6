/*
 * Click handler that opens the channel screen for the channel id captured at construction.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import de.talbelor.activities.ChannelActivity;
import de.talbelor.activities.EventOnboardingActivity;

public final class EventChannelClickListener implements View.OnClickListener {
    public final EventOnboardingActivity activity;
    public final String channelId;

    public EventChannelClickListener(EventOnboardingActivity activity, String channelId) {
        this.activity = activity;
        this.channelId = channelId;
    }

    @Override
    public final void onClick(View it) {
        Intent intent = new Intent(activity, ChannelActivity.class);
        // The id is passed unchanged under extra_channel, and a null id is put as a null extra;
        // the onboarding screen stays open underneath.
        intent.putExtra("extra_channel", channelId);
        activity.startActivity(intent);
    }
}
