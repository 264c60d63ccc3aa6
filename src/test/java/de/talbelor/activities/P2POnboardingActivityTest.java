package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.channels.OnboardingVideoFragment;

import de.talbelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class P2POnboardingActivityTest {

    @Test
    public void playsTheEnglishOnboardingVideoAndClosesOnGotIt() {
        P2POnboardingActivity activity = Robolectric.buildActivity(P2POnboardingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), P2POnboardingActivity.class)).setup().get();
        OnboardingVideoFragment video = (OnboardingVideoFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("files/Onboarding-P2P-download-EN.mp4", video.requireArguments().getString("video"));

        // The device's decoder would take any asset it is handed; the surface appears as on screen.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.videoView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(video.mediaPlayer).getState());

        activity.findViewById(R.id.igotit).performClick();
        assertTrue(activity.isFinishing());
    }
}
