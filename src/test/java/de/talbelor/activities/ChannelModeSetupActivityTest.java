package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import app.helpers.AppPrefs;
import app.tracking.TrackingController;
import de.talbelor.BackendStandIn;
import de.talbelor.R;
import java.util.function.Predicate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Business setup: the claim-event button looks the PIN up at the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelModeSetupActivityTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    private ChannelModeSetupActivity claim(String pin, Predicate<ChannelModeSetupActivity> done) throws Exception {
        new TrackingController(RuntimeEnvironment.getApplication()).syncChannels();
        ChannelModeSetupActivity activity = Robolectric.buildActivity(ChannelModeSetupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.business_mode_id)).setText(pin);
        activity.findViewById(R.id.button_claim_event).performClick();
        for (int i = 0; i < 200 && !done.test(activity); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void seededPinStartsTheAdvertiserFlow() throws Exception {
        ChannelModeSetupActivity activity = claim("1234", a -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvertiserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPrefs.getAdvertiserTags().contains("demo"));
    }

    @Test
    public void anAdvertiserTagGoesStraightToTheAdvertiserScreenOnce() throws Exception {
        AppPrefs.addAdvertiserTag("demo");
        ChannelModeSetupActivity activity = Robolectric.buildActivity(ChannelModeSetupActivity.class).setup().get();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AdvertiserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPinShowsItsMessage() throws Exception {
        ChannelModeSetupActivity activity = claim("9999", a -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.videmic_wrong_advertiser_id), ShadowToast.getTextOfLatestToast());
    }
}
