package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.db.VidemicDatabase;
import app.db.Venue;
import app.helpers.AppPrefs;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import de.talbelor.activities.MainActivity;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerListenerTest {

    @Test
    public void referrerWithAChannelTagMarksThatChannelFeatured() {
        AppPrefs.editPrefs().putBoolean("firstStart", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VidemicDatabase database = activity.database;
        database.saveChannel(new Venue("Harbour", "harbour", "music", new ArrayList(), new ArrayList(), false, 0, new Date(),
                "", "", false, "", 0, 0, new Date(), new Date(), false, "", "", 0, "", "", ""));
        // The Play Store's answer, as its referrer service hands it to the client.
        Bundle answer = new Bundle();
        answer.putString("install_referrer", "utm_source=flyer&channel=harbour");
        activity.installReferrerClient = new InstallReferrerClient() {
            public boolean isReady() { return true; }
            public void startConnection(InstallReferrerStateListener listener) {}
            public void endConnection() {}
            public ReferrerDetails getInstallReferrer() { return new ReferrerDetails(answer); }
        };

        new InstallReferrerListener(activity).onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);

        assertTrue(database.getChannelByTag("harbour").featured);
        assertFalse(AppPrefs.getPrefs(activity).getBoolean("checked_referrer", true));
    }
}
