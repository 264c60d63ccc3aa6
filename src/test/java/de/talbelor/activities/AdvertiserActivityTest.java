package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.os.Looper;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.tracking.TrackingController;
import de.talbelor.BackendStandIn;
import de.talbelor.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The advertiser screen's backend call: deleting the channel. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiserActivityTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    @Test
    public void deleteChannelReachesTheBackend() throws Exception {
        new TrackingController(RuntimeEnvironment.getApplication()).syncChannels();
        VidemicDatabase db = new VidemicDatabase(RuntimeEnvironment.getApplication());
        Venue channel = db.getChannelByTag("demo");
        channel.note = "demo-secret";
        db.updateChannelAds(channel);
        AppPrefs.addAdvertiserTag("demo");
        AppPrefs.editPrefs().putBoolean("firstStart", false).putBoolean("app_admode", true)
                .putBoolean("videmic_advertiser_consent_given", true).commit();
        AdvertiserActivity activity = Robolectric.buildActivity(AdvertiserActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.delete_channel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && backend.store.deletedChannels.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of("demo"), backend.store.deletedChannels);
    }
}
