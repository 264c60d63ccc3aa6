/*
 * Handles the subscribe button of one row in ChannelsFragment by flipping that channel's featured
 * flag and carrying the change through. It logs the subscription, redraws the row's button, moves
 * the subscriber count by one, stores the channel through the fragment's repository and starts a
 * schedule sync. It then refreshes the row's subscriber text and broadcasts "videos_updated". The
 * channel, fragment and view holder are fixed when the listener is built, so each row needs its
 * own instance.
 */
package app.channels;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.collections.Intrinsics;
import app.analytics.EventLogger;
import app.db.Venue;
import app.tracking.TrackingController;
import de.talbelor.activities.MainActivity;

public final class ToggleChannelClickListener implements View.OnClickListener {
    public final ChannelsFragment fragment;
    public final Venue channel;
    public final ChannelsFragment.PickChannelsListViewHolder holder;

    public ToggleChannelClickListener(Venue channel, ChannelsFragment fragment, ChannelsFragment.PickChannelsListViewHolder holder) {
        this.channel = channel;
        this.fragment = fragment;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter("$item", channel);
        Intrinsics.checkNotNullParameter("this$0", fragment);
        Intrinsics.checkNotNullParameter("$viewHolder", holder);

        // Flipped outside the try, so the new value stays even if a later step throws.
        channel.featured = !channel.featured;

        try {
            int actionView = EventLogger.ACTION_VIEW;
            Context k = fragment.getContext();
            Intrinsics.checkNotNull(k);
            new EventLogger(k).logChannelSubscription(channel.title, channel.featured);
            fragment.updateSubscribeButton(holder.getSubscribeButton(), channel);
            if (channel.featured) {
                // The count follows the new flag, so 4 becomes 5 on subscribe and 3 on
                // unsubscribe.
                ++channel.subscriptionCount;
            } else {
                --channel.subscriptionCount;
            }
            // Stored before the sync starts and before the broadcast is sent.
            fragment.getChannelRepository().updateChannelActive(channel);
            boolean pending = TrackingController.likeSyncPending;
            Context k1 = fragment.getContext();
            Intrinsics.checkNotNull(k1);
            new TrackingController(k1).syncGlobalScheduleState();
            Context k2 = fragment.getContext();
            Intrinsics.checkNotNull(k2);
            // The stats text is rebuilt after the count change, so it shows the new number.
            holder.getSubscriberStats().setText(channel.getSocialString(k2, 2));
            MainActivity.sendLocalBroadcast(fragment.getContext(), "videos_updated");
        } catch (Exception e) {
            // Any failure is only logged; the flag, count and any steps already done are kept.
            Log.e("ChannelsFragment", "Activating channel failed: " + e);
        }
    }
}
