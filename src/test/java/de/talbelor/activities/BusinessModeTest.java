package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.Spinner;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;

import de.talbelor.R;
import de.talbelor.VidemicApplication;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusinessModeTest {

    /** Clicks the screen's next button and returns the activity it starts (null when none). */
    private static Intent next(Activity activity) {
        activity.findViewById(R.id.next).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void consentChainEndsInAdvertiserModeForTheChosenLocation() throws Exception {
        shadowOf(VidemicApplication.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentValues row = new ContentValues();
        row.put("location_id", "loc-7");
        row.put("title", "Harbour hall");
        row.put("channel_tag", "harbour");
        new VidemicDatabase(VidemicApplication.instance).helper.getWritableDatabase().insert("location", null, row);
        AppPrefs.editPrefs().putStringSet("videmic_advertiser_tags", Collections.singleton("harbour")).commit();

        Activity wifi = Robolectric.buildActivity(BusinessModeConsentWifiActivity.class).setup().get();
        Activity camera = open(next(wifi));
        Activity storage = open(next(camera));
        Activity nickname = open(next(storage));
        assertEquals(BusinessModeNicknameActivity.class, nickname.getClass());

        // The placeholder is no location: a toast, and the screen stays
        assertNull(next(nickname));
        assertEquals(nickname.getString(R.string.videmic_location_required), ShadowToast.getTextOfLatestToast());

        Spinner spinner = nickname.findViewById(R.id.location_selection);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        Activity advertiser = open(next(nickname));
        assertEquals(AdvertiserActivity.class, advertiser.getClass());
        assertEquals("loc-7", AppPrefs.getPrefs(advertiser).getString("videmic_advertiser_location", null));
        assertEquals(true, AppPrefs.isAdMode());
    }

    @Test
    public void advertiserHelpOpensTheOnboardingWhoseOkButtonOnlyCloses() throws Exception {
        AppPrefs.setAdvertiserConsent(true);
        Activity advertiser = Robolectric.buildActivity(AdvertiserActivity.class).setup().get();
        shadowOf(advertiser).clickMenuItem(R.id.help);
        Activity onboarding = open(shadowOf(advertiser).getNextStartedActivity());

        android.widget.Button gotIt = onboarding.findViewById(R.id.got_it);
        assertEquals(onboarding.getString(android.R.string.ok), gotIt.getText().toString());
        gotIt.performClick();
        assertNull(shadowOf(onboarding).getNextStartedActivity());
        assertEquals(true, onboarding.isFinishing());
    }
}
