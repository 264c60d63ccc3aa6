/*
 * Handles a tap on the subscribe control of a VideoInfoFragment by flipping the featured flag of
 * the fragment's channel and carrying the change through. The new state is logged as a
 * subscription event, the button is redrawn from it, the subscriber count moves by one, and the
 * channel is written to the fragment's database before a schedule sync starts. The listener keeps
 * no state of its own: it reads and changes the fragment's channel field, which must be set before
 * any tap.
 */
package app.channels;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.collections.Intrinsics;
import app.analytics.EventLogger;
import app.db.VidemicDatabase;
import app.db.Venue;
import app.tracking.TrackingController;
import de.talbelor.R;

public final class ActivateChannelClickListener implements View.OnClickListener {
    public final VideoInfoFragment channelFragment;

    public ActivateChannelClickListener(VideoInfoFragment channelFragment) {
        this.channelFragment = channelFragment;
    }

    @Override
    public void onClick(View view) {
        VideoInfoFragment channelFragment = this.channelFragment;
        Intrinsics.checkNotNullParameter("this$0", channelFragment);

        Venue channel = channelFragment.channel;
        Intrinsics.checkNotNull(channel);
        Venue channel2 = channelFragment.channel;
        Intrinsics.checkNotNull(channel2);
        // The flip happens before the try, so it stays in place even when a later step fails, and
        // every step below reads the new value.
        channel.featured = !channel2.featured;

        try {
            EventLogger logger = new EventLogger(channelFragment.requireActivity());
            Venue channel3 = channelFragment.channel;
            Intrinsics.checkNotNull(channel3);
            String user_id = channel3.title;
            Venue channel4 = channelFragment.channel;
            Intrinsics.checkNotNull(channel4);
            boolean value = channel4.featured;
            logger.logChannelSubscription(user_id, value);

            TextView subscribe = (TextView) channelFragment.findChildView(R.id.subscribe);
            Intrinsics.checkNotNullExpressionValue("subscribe", subscribe);
            Venue channel5 = channelFragment.channel;
            Intrinsics.checkNotNull(channel5);
            channelFragment.updateSubscribeButton(subscribe, channel5);

            Venue channel6 = channelFragment.channel;
            Intrinsics.checkNotNull(channel6);
            if (channel6.featured) {
                Venue channel7 = channelFragment.channel;
                Intrinsics.checkNotNull(channel7);
                // The count follows the new flag: subscribing adds one and unsubscribing takes one
                // away, so a count of 10 becomes 11 or 9.
                ++channel7.subscriptionCount;
            } else {
                Venue channel7 = channelFragment.channel;
                Intrinsics.checkNotNull(channel7);
                --channel7.subscriptionCount;
            }

            VidemicDatabase database = channelFragment.database;
            if (database != null) {
                Venue channel7 = channelFragment.channel;
                database.updateChannelActive(channel7);
                // The sync starts only after the database write has returned.
                new TrackingController(channelFragment.requireActivity()).syncGlobalScheduleState();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("database");
                throw null;
            }
        } catch (Exception e) {
            // Any exception from logging, redraw or storage ends here and is only logged. The flag
            // and count changes made before it are kept.
            Log.e(channelFragment.logTag, "Activating channel failed", e);
        }
    }
}
