/*
 * First-run task that syncs channels, sponsors, video services, deferred data, videos and
 * locations on a worker thread. It then applies the preferred sharing mode and opens MainActivity.
 */
package app.ui;

import android.content.Intent;
import android.os.AsyncTask;

import app.helpers.AppPrefs;
import app.tracking.TrackingController;
import de.talbelor.activities.FirstStartActivity;
import de.talbelor.activities.MainActivity;

public final class FirstStartTask extends AsyncTask<Void, Void, Void> {
    public final FirstStartActivity activity;

    public FirstStartTask(FirstStartActivity activity) {
        this.activity = activity;
    }

    @Override
    public Void doInBackground(Void... params) {
        // One controller serves all six calls, which run strictly in this order, each finishing
        // before the next starts.
        TrackingController trackingController = new TrackingController(activity);
        trackingController.syncChannels();
        trackingController.syncSponsors();
        trackingController.syncVideoServices();
        trackingController.postDeferredSync();
        trackingController.fetchVideosByTag();
        trackingController.syncLocations();
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // This runs on the main thread only after every sync call has returned, and finish() keeps
        // Back from reaching the first-start screen.
        AppPrefs.applyPreferredSharingMode();
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
