/*
 * Puts the ad controls into the skip state once the countdown ends. The control label becomes the
 * skip text, the counter is set to GONE and the skip icon to VISIBLE. AdCountdownTask posts this
 * to the UI thread because it changes views.
 */
package app.channels;

import android.widget.ImageView;
import android.widget.TextView;

import de.talbelor.R;

public final class SkipAdRunnable implements Runnable {

    public final VideoInfoFragment fragment;

    @Override // java.lang.Runnable
    public final void run() {
        final VideoInfoFragment videoInfoFragment = this.fragment;
        ((TextView) videoInfoFragment.findChildView(R.id.ad_control)).setText(videoInfoFragment.getString(R.string.videmic_advertisement_skip));
        ((TextView) videoInfoFragment.findChildView(R.id.ad_counter)).setVisibility(8);
        ((ImageView) videoInfoFragment.findChildView(R.id.ad_control_skip)).setVisibility(0);
    }

    public SkipAdRunnable(VideoInfoFragment fragment) {
        this.fragment = fragment;
    }
}
