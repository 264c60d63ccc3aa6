/*
 * Shows a swipeable intro of bundled videos on first start; once the first start is over, it
 * forwards at once to the main or advertiser screen. onCreate builds one ExoPlayer, attaches it to
 * a SurfaceView through the surface callbacks and plays the video at videoIndex. Swipes and the
 * end of each video both go through navigateVideo, which moves the flipper page and the video
 * together by that shared index. loadVideo needs mediaSourceFactory, which onCreate assigns before
 * its first call. The player is released in onDestroy, and the register button hands the current
 * index to the signup screen.
 */
package de.talbelor.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.view.IndicatorViewFlipper;

import kotlin.collections.CollectionsKt;

import app.helpers.AppPrefs;
import app.helpers.LanguageMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DemoActivity extends Activity implements SurfaceHolder.Callback, Player.Listener {
  
    public final String logTag = "DemoActivity";
    /**
     * Paths under the app's assets; a path's position in this list is its video index, matched to
     * the flipper page at the same position.
     */
    public final List<String> videoFiles = CollectionsKt.listOf(new String[]{"files/intro1.mp4", "files/intro2.mp4", "files/intro3.mp4"});
    public final List<String> germanVideoFiles = CollectionsKt.listOf(new String[]{"files/intro1.mp4", "files/intro2.mp4", "files/intro3.mp4"});
    /**
     * Minimum horizontal travel, in pixels as reported by MotionEvent.getX, for a touch to count
     * as a swipe.
     */
    public final int swipeThreshold = 200;

    public SimpleExoPlayer videoPlayer;
    public IndicatorViewFlipper viewFlipper;

    public int videoIndex = 0;
    public float touchStartX;
    public ProgressiveMediaSource.Factory mediaSourceFactory;

    public final void loadVideo(int videoIndex) throws IOException {
        String videoFile = videoFiles.get(videoIndex);
        if (LanguageMapper.getLanguageCode().equals("de")) {
            videoFile = germanVideoFiles.get(videoIndex);
        }

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse("asset:///" + videoFile));
        MediaSource videoSource = mediaSourceFactory.createMediaSource(mediaItem);

        SimpleExoPlayer player = videoPlayer;
        player.stop();
        player.clearMediaItems();
        player.setMediaSource(videoSource);
        player.prepare();
        player = videoPlayer;
        player.setPlayWhenReady(true);
    }

    public final void onClickButtonRegister(View view) {
        Intent signupIntent = new Intent(this, FirstStartActivity.class);
        // The signup screen learns under the key "videonr" which intro video was showing;
        // finishing removes the demo from the back stack.
        signupIntent.putExtra("videonr", videoIndex);
        startActivity(signupIntent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        List<String> videoFiles = this.videoFiles;
        setTheme(R.style.NoActionBar);
        super.onCreate(savedInstanceState);

        // a builder may only be used once
        // The player is built before any early return, so onDestroy always has a player to
        // release.
        videoPlayer = new SimpleExoPlayer.Builder(this).build();

        //check preferences if first start, if not -> AdvertiserActivity or MainActivity
        boolean checkFirstStart = AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("firstStart", true);
        // firstStart defaults to true, so a fresh install with no stored value takes the intro
        // path; otherwise the user goes straight on, to AdvertiserActivity in ad mode and to
        // MainActivity otherwise.
        if (!checkFirstStart) {
            if (AppPrefs.isAdMode()) {
                Intent mainIntent = new Intent(this, AdvertiserActivity.class);
                startActivity(mainIntent);
            } else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
            }
            finish();
            return;
        } else {
            File baseDir = AppPrefs.getBaseDir(false);
            // mkdirs also returns false when the directory already exists, so isDirectory tells
            // the two apart and only a real failure ends the activity.
            if (!baseDir.mkdirs() && !baseDir.isDirectory()) {
                Log.e(logTag, "Failed to create temporary video download directory '" + AppPrefs.getBaseDir(false) + "'");
                Toast.makeText(this, R.string.TOAST_FOLDER_CREATE_FAILED, Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Systeminitialisierung fehlgeschlagen: videmic wird beendet.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }



        setContentView(R.layout.activity_demo);
        // video scaling mode 2, also passed on to the video renderer
        videoPlayer.stop();
        videoPlayer.clearMediaItems();
        videoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        DefaultHttpDataSource.Factory httpOptions = new DefaultHttpDataSource.Factory().setUserAgent("videmic");
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, httpOptions);
        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

        View flipperView = this.findViewById(R.id.demo_viewflipper);
        viewFlipper = (IndicatorViewFlipper) flipperView;
        SimpleExoPlayer exoPlayer = videoPlayer;
        // The listener drives auto-advance through onPlaybackStateChanged.
        exoPlayer.addListener((Player.Listener) this);
        View surfaceView = findViewById(R.id.demo_videoSurface);
        // Until surfaceCreated passes this holder to the player, the player has no surface to draw
        // video on.
        if (surfaceView instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) surfaceView).getHolder();
            if (holder != null) {
                holder.addCallback(this);
            }
        }
        try {
            loadVideo(videoIndex);
        } catch (IOException ex) {
            // a failed first video is not reported
            videoFiles.get(videoIndex);
        } catch (Throwable error) {
            videoFiles.get(videoIndex);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.videoPlayer.release();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only the start and end of a touch count. Example: down at x=100 and up at x=400 gives a
        // travel of 300, at least 200, and because the finger moved right the previous video is
        // shown; up at x=250 gives 150 and nothing happens.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float touchEndX = event.getX();
                float touchDeltaX = Math.abs(touchEndX - touchStartX);
                if (touchDeltaX < swipeThreshold) {
                    return false;
                }
                int direction = touchStartX < touchEndX ? -1 : 1;
                navigateVideo(direction);
        }
        return false;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        SimpleExoPlayer exoPlayer = this.videoPlayer;
        exoPlayer.setVideoSurfaceHolder(holder);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {

        try {
            SimpleExoPlayer exoPlayer = this.videoPlayer;
            // Detaching stops the player from rendering into a surface that is going away; an
            // IllegalStateException here is ignored so surface teardown carries on.
            exoPlayer.setVideoSurfaceHolder(null);
        } catch (IllegalStateException error) {
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Steps through the videos by the given value, wrapping around at both ends, and plays the selected one.
     *
     * @param navigateValue -1 for the previous video, 1 for the next one
     */
    public final void navigateVideo(int navigateValue) {

        List<String> videoFiles = this.videoFiles;
        String logTag = this.logTag;
        int navigateValue1 = navigateValue;
        // The wrap bounds come from the flipper's child count, so loadVideo relies on the flipper
        // having no more pages than videoFiles has entries. With three pages, index 0 plus -1
        // gives -1, which becomes 2; index 2 plus 1 gives 3, which becomes 0.
        videoIndex += navigateValue1;
        if (videoIndex < 0) {
            ViewGroup flipperGroup = viewFlipper;
            videoIndex = flipperGroup.getChildCount() - 1;
        } else {
            ViewGroup flipperGroup = viewFlipper;
            if (videoIndex == flipperGroup.getChildCount()) {
                videoIndex = 0;
            }
        }

        ViewAnimator animator = viewFlipper;
        int value = navigateValue1;
        // Going back slides the new page in from the left and the old page out to the right; any
        // other value animates the opposite way.
        animator.setInAnimation(this, value == -1 ? R.anim.slide_in_from_left : R.anim.slide_in_from_right);
        animator = viewFlipper;
        value = navigateValue1;
        animator.setOutAnimation(this, value == -1 ? R.anim.slide_out_to_right : R.anim.slide_out_to_left);
        animator = viewFlipper;
        value = videoIndex;
        animator.setDisplayedChild(value);
        SimpleExoPlayer exoPlayer1 = videoPlayer;
        exoPlayer1.stop();
        try {
            loadVideo(videoIndex);
        } catch (IOException ex) {
            // A load failure is only logged, and the flipper stays on the new page.
            Log.e(logTag, "Failed to load video: '" + videoFiles.get(videoIndex), ex);
        } catch (Throwable ex) {
            Log.e(logTag, "Failed to load video: '" + videoFiles.get(videoIndex), ex);
        }

    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // 4 is ExoPlayer's Player.STATE_ENDED, so each finished video advances to the next one,
        // and after the last video playback wraps to the first.
        if (playbackState == 4) {
            navigateVideo(1);
        }
    }
}
