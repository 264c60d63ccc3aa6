package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import de.talbelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareAppActivityTest {

    @Test
    public void tappingAnInstalledAppSendsItTheInviteLink() {
        for (String name : new String[]{"com.whatsapp", "org.telegram.messenger"}) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        }
        ShareAppActivity activity = Robolectric.buildActivity(ShareAppActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareAppActivity.class)).setup().get();
        View telegram = activity.grid.findViewWithTag("org.telegram.messenger");
        telegram.performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.telegram.messenger", sent.getPackage());
        assertEquals(activity.getString(R.string.share_app_link), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }
}
