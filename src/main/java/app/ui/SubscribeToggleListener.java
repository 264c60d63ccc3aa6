/*
 * Flips a channel's subscription when its button is pressed. It updates the in-memory Venue, logs
 * the change, redraws the button and adjusts the subscriber count. It then stores the channel,
 * syncs schedule state, refreshes the stats text and broadcasts "videos_updated". If any step
 * throws before the database write, the flag and count are rolled back and the button redrawn;
 * after the write, later failures are only logged.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.analytics.EventLogger;
import app.collections.Intrinsics;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.tracking.TrackingController;

import de.talbelor.R;
import de.talbelor.activities.ChannelActivity;
import de.talbelor.activities.MainActivity;

public final class SubscribeToggleListener implements android.view.View.OnClickListener {

    /**
     * The channel.
     */
    public final Venue channel;

    /**
     * The activity.
     */
    public final ChannelActivity activity;

    /**
     * The database.
     */
    public final VidemicDatabase db;

    /**
     * Instantiates a new subscribe toggle listener.
     *
     * @param channel  the channel
     * @param activity the activity
     * @param db       the db
     */
    public SubscribeToggleListener(Venue channel, ChannelActivity activity, VidemicDatabase db) {
        this.channel = channel;
        this.activity = activity;
        this.db = db;
    }

    @Override
    public void onClick(View v) {

        int i = ChannelActivity.UNUSED_INDEX;
        Venue channel = this.channel;
        ChannelActivity activity = this.activity;
        VidemicDatabase db = this.db;
        Intrinsics.checkNotNullParameter("$channel", channel);
        Intrinsics.checkNotNullParameter("this$0", activity);
        Intrinsics.checkNotNullParameter("$db", db);

        // toggle channel state
        channel.featured = !channel.featured;
        // Progress markers for rollback: countChanged means the count was moved, and saved means
        // the database holds the new state.
        boolean countChanged = false;
        boolean saved = false;
        try {
            EventLogger eventLogger = new EventLogger(activity);
            String title = channel.title;
            boolean z = channel.featured;
            eventLogger.logChannelSubscription(title, z);

            View findViewById = activity.findCachedView(R.id.subscribe);
            Intrinsics.checkNotNullExpressionValue("subscribe", findViewById);
            activity.updateSubscribeButton((TextView) findViewById, channel);

            // Subscribing adds one and unsubscribing removes one, so 41 becomes 42 on subscribe.
            if (channel.featured) {
                channel.subscriptionCount++;
            } else {
                channel.subscriptionCount--;
            }
            countChanged = true;

            // Once this write succeeds, the new state is kept even if the sync, the stats text or
            // the broadcast fail later.
            db.updateChannelActive(channel);
            saved = true;
            new TrackingController(activity).syncGlobalScheduleState();

            TextView subscribeStats = (TextView)activity.findCachedView(R.id.subscribe_stats);
            // The stats text is rebuilt from the already adjusted count.
            subscribeStats.setText(channel.getSocialString(activity, 2));

            // notify that the videos changed
            MainActivity.sendLocalBroadcast(activity, "videos_updated");

        } catch (Exception exception) {
            Log.e("ChannelsFragment", "Activating channel failed: " + exception);
            // restore the previous channel state when it was not stored
            if (!saved) {
                channel.featured = !channel.featured;
                if (countChanged) {
                    if (channel.featured) {
                        channel.subscriptionCount++;
                    } else {
                        channel.subscriptionCount--;
                    }
                }
                // Redrawing the button may itself fail; that failure is logged, so the first error
                // stays handled.
                try {
                    activity.updateSubscribeButton((TextView) activity.findCachedView(R.id.subscribe), channel);
                } catch (Exception restoreException) {
                    Log.e("ChannelsFragment", "Restoring channel failed: " + restoreException);
                }
            }
        }
    }
}
