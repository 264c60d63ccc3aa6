/*
 * Runnable that clears the nearby screen's pending advertiser scan flag and marks the advertiser
 * as not found.
 */
package app.ui;

import de.talbelor.activities.NearbyActivity;

public final class NearbyStartRunnable implements Runnable {
    public final NearbyActivity activity;

    public NearbyStartRunnable(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.advertiserScanPending) {
            activity.advertiserScanPending = false;
        }
        // updateContent runs only when this flag flips, so a second run changes and redraws
        // nothing.
        if (!activity.advertiserNotFound) {
            activity.advertiserNotFound = true;
            activity.updateContent();
        }
    }
}
