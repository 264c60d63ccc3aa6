package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import app.helpers.AppPrefs;

import de.talbelor.R;
import de.talbelor.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Onboarding as a first start reaches it: from the intro's register button through its four pages. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartActivityTest {

    private static void next(FirstStartActivity activity, String toast) throws Exception {
        activity.findViewById(R.id.next).performClick();
        Start.settle();
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void signInNamePermissionsThenTheFirstSyncOpensMain() throws Exception {
        Activity demo = Start.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        demo.findViewById(R.id.demo_register).performClick();
        Intent intent = shadowOf(demo).getNextStartedActivity();
        FirstStartActivity activity = Robolectric.buildActivity(FirstStartActivity.class, intent).setup().get();
        assertTrue(activity.findViewById(R.id.btnLoginWithGoogle).isShown() && !activity.findViewById(R.id.username).isShown());

        activity.advance();
        assertEquals(activity.getString(R.string.please_register_with_an_account), ShadowToast.getTextOfLatestToast());
        activity.loggedIn = true;  // what the sign-in result sets before it advances
        activity.advance();
        assertTrue(activity.findViewById(R.id.username).isShown() && !activity.findViewById(R.id.btnLoginWithGoogle).isShown());

        ((EditText) activity.findViewById(R.id.username)).setText(" a ");
        next(activity, activity.getString(R.string.username_too_short));
        ((EditText) activity.findViewById(R.id.username)).setText(" Ann ");
        next(activity, null);
        assertTrue(activity.findViewById(R.id.firststart_permissions).isShown());
        assertEquals("Ann", AppPrefs.getDisplayName());
        assertFalse(AppPrefs.getTagName().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        next(activity, activity.getString(R.string.videmic_bluetooth_enable));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        next(activity, null);

        assertTrue(activity.findViewById(R.id.firststart_finish).isShown());
        assertFalse(AppPrefs.getPrefs(activity).getBoolean("firstStart", true));
        assertTrue(AppPrefs.getPrefs(activity).getBoolean("onboarding_enabled_onboarding_nearby", false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
