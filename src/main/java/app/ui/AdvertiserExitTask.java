/*
 * Leaves the advertiser screen by fetching videos by tag on a worker thread. Then, back on the
 * main thread, it notifies the running service if there is one, closes the progress dialog and
 * returns to MainActivity.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import app.tracking.TrackingController;
import de.norlalor.VidemicService;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.AdvertiserActivity;
import de.talbelor.activities.MainActivity;

public final class AdvertiserExitTask extends AsyncTask<Void, Void, Void> {
    public final AdvertiserActivity activity;
    public final ProgressDialog progressDialog;

    public AdvertiserExitTask(AdvertiserActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public Void doInBackground(Void... params) {
        new TrackingController(activity).fetchVideosByTag();
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        VidemicService service = VidemicApplication.instance.service;
        // The application's service field can be null; then only the status update is skipped and
        // navigation still happens.
        if (service != null) {
            service.sendStatusUpdate();
        }
        // The dialog is dismissed before finish(), so it does not outlive the activity whose
        // window it belongs to.
        progressDialog.dismiss();
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
