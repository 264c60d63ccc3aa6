/*
 * Plays a looping video asset on a SurfaceView and counts playback time for about ten seconds. The
 * player is created in onCreate, bound to the surface and started in surfaceCreated, then stopped,
 * released and nulled in surfaceDestroyed. Because of this, surfaceCreated recreates the player
 * when the surface comes back. The progress runnable starts together with playback, reposts itself
 * each tick through the shared handler, and is removed when the surface goes away.
 */
package app.channels;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.helpers.AppPrefs;

import de.talbelor.R;

import java.util.HashMap;

public class OnboardingVideoFragment extends Fragment implements SurfaceHolder.Callback {

    public OnboardingCallback callback;
    public MediaPlayer mediaPlayer;
    public final Handler handler = new Handler();
    /**
     * Milliseconds counted by the runnable. It is not reset when the surface is recreated, so a
     * restart continues from the earlier total.
     */
    public int elapsedMs = 0;

    public final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            OnboardingVideoFragment fragment = OnboardingVideoFragment.this;
            // Clearing any pending post first keeps a single chain alive when surfaceCreated calls
            // run() directly while an earlier post is still queued.
            fragment.handler.removeCallbacks(this);
            fragment.elapsedMs += TICK_DURATION;
            // With 250 ms ticks the total first exceeds 10000 on the 41st run (10250), after which
            // the runnable stops reposting.
            if (fragment.elapsedMs > 10 * 1000L) {
                if (fragment.callback != null) {
                    if (AppPrefs.isSharingEnabled())
                        new HashMap<String, String>();
                }
            } else {
                fragment.handler.postDelayed(this, TICK_DURATION);
            }
        }
    };

    public interface OnboardingCallback {
    }

    private static final long TICK_DURATION = 250L;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Released in surfaceDestroyed and created again in surfaceCreated when needed.
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_onboarding_player, container, false);

        SurfaceView videoView = layout.findViewById(R.id.videoView);
        Button igotit = layout.findViewById(R.id.igotit);
        // Registering this fragment as the holder callback is what drives playback: nothing plays
        // until surfaceCreated fires.
        videoView.getHolder().addCallback(this);

        igotit.setOnClickListener(v -> {
            getActivity().finish();
        });

        return layout;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(holder.getSurface());
        try {
            // The asset name comes from the "video" argument. Try-with-resources closes the
            // descriptor once setDataSource has been given it, which MediaPlayer allows.
            try (AssetFileDescriptor afd = getContext().getAssets().openFd(getArguments().getString("video"))) {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // prepare() blocks until the player is ready, so start() can follow directly. A
            // missing asset, absent arguments or a preparation failure all land in the catch and
            // are only logged.
            mediaPlayer.prepare();
            mediaPlayer.start();
            progressRunnable.run();
        } catch (Exception e) {
            Log.e("OnboardingPlayer", "Onboarding video not found", e);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        // Removing the runnable ends the tick chain so it no longer runs while the surface is
        // gone.
        handler.removeCallbacks(progressRunnable);
    }

}
