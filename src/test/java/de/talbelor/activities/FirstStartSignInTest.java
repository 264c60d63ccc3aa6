package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import de.talbelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FirstStartSignInTest {

    /** Opens onboarding from the intro's register button on Wi-Fi, taps sign-in and returns the sign-in service's answer. */
    private static FirstStartActivity signIn(int resultCode, Intent answer) {
        DemoActivity intro = Robolectric.buildActivity(DemoActivity.class).setup().get();
        intro.findViewById(R.id.demo_register).performClick();
        FirstStartActivity activity = Robolectric.buildActivity(FirstStartActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.findViewById(R.id.btnLoginWithGoogle).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, answer);
        return activity;
    }

    @Test
    public void successfulSignInStoresTheAccountAndMovesToTheNamePage() throws Exception {
        // The account as the sign-in service hands it over (its own stored form).
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1077\",\"email\":\"ann@example.org\","
                + "\"displayName\":\"Ann Lee\",\"givenName\":\"Ann\",\"expirationTime\":4102444800,"
                + "\"obfuscatedIdentifier\":\"ann-1077\",\"grantedScopes\":[\"profile\",\"email\"]}");

        FirstStartActivity activity = signIn(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertEquals("0||Ann", PreferenceManager.getDefaultSharedPreferences(activity).getString("linkedAccount", null));
        assertEquals(1, activity.step);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firststart_name).getVisibility());
    }

    @Test
    public void failedSignInStoresNoAccountAndStaysOnTheFirstPage() {
        FirstStartActivity activity = signIn(Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.NETWORK_ERROR, "No connection to Google")));

        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("linkedAccount", null));
        assertEquals(0, activity.step);
    }
}
