/*
 * Opens the channel screen for a tapped row of the ChannelsFragment list. The row position is
 * turned into an adapter index, and only rows that hold a Venue start ChannelActivity, with the
 * channel's tag as the "extra_channel" extra.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.collections.Intrinsics;
import app.db.Venue;
import de.talbelor.activities.ChannelActivity;

public final class ChannelItemClickListener implements AdapterView.OnItemClickListener {
    public final ChannelsFragment channelsFragment;

    public ChannelItemClickListener(ChannelsFragment channelsFragment) {
        this.channelsFragment = channelsFragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        ChannelsFragment channelsFragment = this.channelsFragment;
        Intrinsics.checkNotNullParameter("this$0", channelsFragment);
        // Position 0 does nothing; every other position maps one lower, so a tap on position 3
        // reads adapter item 2.
        if (i != 0) {
            Object adapterObject = channelsFragment.adapter.getItem(i - 1);
            Venue channel = null;
            // Items that are not Venue objects leave channel null, and the tap is then ignored.
            if (adapterObject instanceof Venue) {
                channel = (Venue)adapterObject;
            }

            if (channel != null) {
                Context u = channelsFragment.getActivity();
                Intent intent = new Intent(u, ChannelActivity.class);
                intent.putExtra("extra_channel", channel.tag);
                channelsFragment.startActivity(intent);
            }
        }
    }
}
