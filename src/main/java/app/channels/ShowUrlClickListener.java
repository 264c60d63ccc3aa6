/*
 * Opens a venue's link from the video list. When a venue was supplied, its tag is logged first; a
 * null venue skips only the logging. Like BuyTicketClickListener, it passes the URL and the
 * fragment's current activity to EventbriteDialogFragment.openLink, which does the actual opening.
 */
package app.channels;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.analytics.EventLogger;
import app.db.Venue;
import java.net.URL;

public final class ShowUrlClickListener implements View.OnClickListener {

    public final VideoListFragment fragment;

    public final Venue venue;

    public final URL url;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Fragment fragment = this.fragment;
        Venue venue = this.venue;
        if (venue != null) {
            new EventLogger(fragment.getActivity());
            EventLogger.logChannel(venue.tag);
        }
        EventbriteDialogFragment.openLink(this.url, fragment.getActivity());
    }

    public ShowUrlClickListener(VideoListFragment videoListFragment, Venue venue, URL url) {
        this.fragment = videoListFragment;
        this.venue = venue;
        this.url = url;
    }
}
