/*
 * Base activity that resets the advertiser session and returns to MainActivity, both on Back and
 * whenever resetAppState is called. The reset clears advertiser preferences and per-channel notes
 * at once. It then refetches videos by tag on a worker thread before notifying the service and
 * switching screens.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;

import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.tracking.TrackingController;
import androidx.appcompat.app.AppCompatActivity;
import de.norlalor.VidemicService;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;

public class ResetSessionActivity extends AppCompatActivity {
    public ResetSessionActivity(int layoutResID) {
        super(layoutResID);
    }

    @Override
    public void onBackPressed() {
        // The default Back handling runs first and the reset follows it, so Back always ends in
        // the reset flow.
        super.onBackPressed();
        resetAppState();
    }

    @SuppressLint("StaticFieldLeak")
    public final void resetAppState() {
        AppPrefs.setAdMode(false);
        AppPrefs.setAdModeDelay(0L);
        AppPrefs.editPrefs().remove("videmic_advertiser_tags").apply();
        VidemicDatabase database = new VidemicDatabase(this);
        // clear the advertiser data stored on every channel
        for (Venue channel : database.getChannels(null)) {
            // Only channels that have a note are written back, so channels that are already clear
            // cause no database update.
            if (channel.note != null) {
                channel.note = null;
                database.updateChannelAds(channel);
            }
        }
        // The anonymous task keeps a reference to this activity, which onPostExecute needs to
        // start MainActivity and finish.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                new TrackingController(ResetSessionActivity.this).fetchVideosByTag();
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                VidemicService service = VidemicApplication.instance.service;
                // The service may be absent; then the status update is skipped, but navigation
                // still happens.
                if (service != null) {
                    service.sendStatusUpdate();
                }
                Intent intent = new Intent(ResetSessionActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }.execute(new Void[0]);
    }
}
