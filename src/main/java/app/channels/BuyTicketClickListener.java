/*
 * Opens a ticket link from the video info screen. When the fragment has a channel, its tag is
 * logged first; without a channel the link still opens. The URL and the fragment's current
 * activity are handed to EventbriteDialogFragment.openLink, and that activity is null if the
 * fragment is detached.
 */
package app.channels;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.analytics.EventLogger;
import app.db.Venue;
import java.net.URL;

public final class BuyTicketClickListener implements View.OnClickListener {

    public final VideoInfoFragment fragment;

    public final URL url;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VideoInfoFragment this$0 = this.fragment;
        if (this$0.channel != null) {
            new EventLogger(this$0.requireContext());
            Venue venue = this$0.channel;
            EventLogger.logChannel(venue.tag);
        }
        FragmentActivity activity = this$0.getActivity();
        EventbriteDialogFragment.openLink(this.url, activity);
    }

    public BuyTicketClickListener(VideoInfoFragment fragment, URL url) {
        this.fragment = fragment;
        this.url = url;
    }
}
