package app.ui;

import android.view.View;

import app.analytics.EventLogger;
import app.collections.Intrinsics;
import app.channels.EventbriteDialogFragment;
import app.db.Venue;
import de.talbelor.activities.ChannelActivity;

import java.net.URL;

/**
 * Logs the channel and opens its link.
 */
public final class ChannelLinkListener implements View.OnClickListener {

    /**
     * The activity.
     */
    public final ChannelActivity activity;

    /**
     * The channel.
     */
    public final Venue channel;

    /**
     * The url.
     */
    public final URL url;

    /**
     * Instantiates a new channel link listener.
     *
     * @param activity the activity
     * @param channel  the channel
     * @param url      the url
     */
    public ChannelLinkListener(ChannelActivity activity, Venue channel, URL url) {
        this.activity = activity;
        this.channel = channel;
        this.url = url;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int i = ChannelActivity.UNUSED_INDEX;
        ChannelActivity activity = this.activity;
        Venue channel = this.channel;
        URL url = this.url;
        Intrinsics.checkNotNullParameter("this$0", activity);
        Intrinsics.checkNotNullParameter("$channel", channel);
        new EventLogger(activity);
        String textValue = channel.tag;
        // logChannel is static and keyed by the channel tag. It runs before the link opens.
        EventLogger.logChannel(textValue);
        // The url is passed as given; only the activity and channel are null-checked.
        EventbriteDialogFragment.openLink(url, activity);
    }
}
