package app.ui;

import android.view.View;

import app.channels.EventbriteDialogFragment;
import app.collections.Intrinsics;
import de.talbelor.activities.ChannelActivity;

import java.net.URL;

/**
 * Opens a link.
 */
public final class UrlOpenListener implements View.OnClickListener {

    /**
     * The url.
     */
    public final URL url;

    /**
     * The activity.
     */
    public final ChannelActivity activity;

    /**
     * Instantiates a new url open listener.
     *
     * @param url      the url
     * @param activity the activity
     */
    public UrlOpenListener(URL url, ChannelActivity activity) {
        this.url = url;
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int i = ChannelActivity.UNUSED_INDEX;
        ChannelActivity activity = this.activity;
        URL url = this.url;
        Intrinsics.checkNotNullParameter("this$0", activity);
        // Same as ChannelLinkListener but without logging. Only the activity is null-checked.
        EventbriteDialogFragment.openLink(url, activity);
    }
}
