/*
 * Replays the video when the player area of a VideoInfoFragment is tapped, but only once the
 * fragment's ad countdown has reached zero or below. The host activity must be a
 * VideoPlayerActivity.
 */
package app.channels;

import android.app.Activity;
import android.view.View;

import app.collections.Intrinsics;
import de.talbelor.activities.VideoPlayerActivity;

public final class PlayerClickListener implements View.OnClickListener
{
    public final VideoInfoFragment channelFragment;
    public PlayerClickListener(VideoInfoFragment channelFragment) {
        this.channelFragment = channelFragment;
    }

    @Override
    public void onClick(View view) {
        VideoInfoFragment videoInfoFragment = channelFragment;
        Intrinsics.checkNotNullParameter("this$0", videoInfoFragment);
        // While adCountdown is positive, for example 5, taps are ignored.
        if (videoInfoFragment.adCountdown <= 0) {
            Activity activity = channelFragment.requireActivity();
            ((VideoPlayerActivity) activity).replayVideo();
        }
    }
}
