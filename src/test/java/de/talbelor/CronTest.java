package de.talbelor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.tracking.TrackingController;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: the cron alarm the app schedules at start runs the sync and the cleanup. */
@RunWith(RobolectricTestRunner.class)
public class CronTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    @Test
    public void cronAlarmSyncsAndDropsExpiredPeers() throws Exception {
        VidemicApplication app = VidemicApplication.instance;
        VidemicDatabase db = new VidemicDatabase(app);
        backend.store.videos.put("hot1", new java.util.LinkedHashMap<>(Map.of("fingerprint", "hot1", "global-creation-time", 1L,
                "owner", "demo", "owner_id", "demo", "title", "Hot", "tag", "demo", "category", "music", "size", 3L)));
        db.helper.getWritableDatabase().execSQL("INSERT INTO peers (user_id, user_name, last_seen) VALUES ('old', 'Old', 1)");
        AppPrefs.editPrefs().putBoolean("firstStart", false)
                .putString("lastSync", String.valueOf(System.currentTimeMillis())).commit();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(TrackingController.workerThread.getLooper()).idle();

        assertNotNull(db.getVideo(new VideoHash("hot1"), 0));
        assertTrue(db.getPeers(false).isEmpty());
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm()); // the next run is scheduled
    }
}
