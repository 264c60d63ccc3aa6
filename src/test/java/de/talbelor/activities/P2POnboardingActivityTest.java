package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.channels.OnboardingVideoFragment;

import de.talbelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class P2POnboardingActivityTest {

    @Test
    public void showsTheEnglishOnboardingVideoAndClosesOnGotIt() {
        P2POnboardingActivity activity = Robolectric.buildActivity(P2POnboardingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), P2POnboardingActivity.class)).setup().get();
        OnboardingVideoFragment video = (OnboardingVideoFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        assertEquals("files/Onboarding-P2P-download-EN.mp4", video.requireArguments().getString("video"));
        activity.findViewById(R.id.igotit).performClick();
        assertTrue(activity.isFinishing());
    }
}
