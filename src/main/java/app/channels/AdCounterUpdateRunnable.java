/*
 * Shows the remaining ad seconds in the ad_counter view on the UI thread by putting a "0:0" prefix
 * before adCountdown, so a count of 4 reads "0:04".
 */
package app.channels;

import android.widget.TextView;

import de.talbelor.R;

public final class AdCounterUpdateRunnable implements Runnable {

    public final VideoInfoFragment fragment;

    @Override // java.lang.Runnable
    public final void run() {
        final VideoInfoFragment videoInfoFragment = this.fragment;
        ((TextView) videoInfoFragment.findChildView(R.id.ad_counter)).setText("0:0" + videoInfoFragment.adCountdown);
    }

    public AdCounterUpdateRunnable(VideoInfoFragment fragment) {
        this.fragment = fragment;
    }
}
