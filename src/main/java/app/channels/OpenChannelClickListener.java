/*
 * Opens ChannelActivity for the channel shown in a VideoInfoFragment, passing its tag as the
 * "extra_channel" extra. The fragment's channel field must already be set when the tap arrives.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.collections.Intrinsics;
import app.db.Venue;
import de.talbelor.activities.ChannelActivity;

public final class OpenChannelClickListener implements View.OnClickListener {
    public final VideoInfoFragment channelFragment;

    public OpenChannelClickListener(VideoInfoFragment channelFragment) {
        this.channelFragment = channelFragment;
    }

    @Override
    public void onClick(View view) {
        VideoInfoFragment videoInfoFragment = channelFragment;
        Intrinsics.checkNotNullParameter("this$0", videoInfoFragment);
        Context u = videoInfoFragment.getActivity();
        Intent intent = new Intent(u, ChannelActivity.class);
        Venue channel = videoInfoFragment.channel;
        // A null channel fails here, before any activity is started.
        Intrinsics.checkNotNull(channel);
        intent.putExtra("extra_channel", channel.tag);
        videoInfoFragment.startActivity(intent);
    }
}
