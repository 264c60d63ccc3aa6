/*
 * Plays a queue of videos with ExoPlayer on a TextureView, with a related-videos list, overlay
 * controls, a channel banner and a video-info fragment. onCreate binds views, sets up the HTTP
 * data source, registers for local broadcasts and builds the queue through initializeQueue. The
 * player is created only when onSurfaceTextureAvailable delivers a surface, which then calls
 * loadCurrentVideo. loadCurrentVideo resolves the entry at currentIndex to a local file or a
 * server stream, may put a channel ad in front of it, and records view statistics. Player
 * callbacks, the seek bar and the buttons move currentIndex, while handler tasks poll progress
 * every 250 ms and hide the overlay 3 s after the last interaction.
 */
package de.talbelor.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.channels.VideoInfoFragment;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.db.VideoDatabase;
import app.helpers.ConnectivityUtils;
import app.helpers.UsageTracker;
import app.helpers.VideoHash;
import app.videoedit.VideoAdapter;
import app.videos.Video;
import app.ui.ByOrderComparator;
import app.rest.P2pSyncManager;
import app.tracking.TrackingController;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.DrmSessionManager;

import com.google.android.exoplayer2.video.VideoSize;

import de.talbelor.R;
import de.talbelor.VidemicApplication;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The activity is its own listener for touches, the seek bar, the surface texture, the playlist
 * popup, adapter overflow clicks, player events and view clicks, so every callback below reads and
 * writes the same fields.
 */
public class VideoPlayerActivity extends AppCompatActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, TextureView.SurfaceTextureListener, PopupMenu.OnMenuItemClickListener, VideoAdapter.OverflowListener, Player.Listener, View.OnClickListener {
    /**
     * Main-thread handler that runs progressTask and hideOverlayTask; onDestroy removes both
     * callbacks, onPause only progressTask.
     */
    public final Handler handler;
    public Video currentVideo;
    /**
     * Ad queued in front of currentVideo, or null; sent as ad_id to the info fragment and cleared
     * once playback moves past the ad.
     */
    public Video adVideo;
    /**
     * Channel ad videos with videoHeight of at least 1, filled and sorted in initializeQueue; the
     * first is put at the head of the queue and all of them are handed to VideoAdapter.
     */
    public final ArrayList adCandidates;
    public View baseLayout;
    public VideoAdapter adapter;
    /**
     * Adapter position of currentVideo; moved by the nav buttons, list clicks and advanceToNext,
     * and clamped after a playlist entry is removed.
     */
    public int currentIndex;
    public ImageButton previousButton;
    public ImageButton nextButton;
    public TextureView videoView;
    public SimpleExoPlayer player;
    public Surface surface;
    public DefaultDataSourceFactory dataSourceFactory;
    /**
     * Set once loadCurrentVideo has prepared a source; progressTask reads the player position only
     * while this is true.
     */
    public boolean prepared;
    /**
     * When true, advanceToNext wraps from past the last entry back to index 0.
     */
    public boolean autoAdvance;
    /**
     * True when the intent action is playlist; the adapter then gets this activity as overflow
     * listener so entries can be removed.
     */
    public boolean playlistMode;
    /**
     * Set when playback reaches the end; makes the pause button reload the entry and stops onPause
     * and onResume from toggling the player.
     */
    public boolean ended;
    /**
     * Set only by the user or at the end of playback; while true, progressTask stops polling and
     * onResume does not restart the player.
     */
    public boolean paused;
    public boolean fullscreen;
    public ListView relatedVideosList;
    /**
     * Sum of 250 ms progress ticks spent playing; logVideoPlayed skips a video whose count is
     * still 0.
     */
    public long playedMillis;
    public SeekBar seekBar;
    /**
     * Group title from the videolist_group extra; show_new_hot_video broadcasts add only videos
     * whose display title equals it.
     */
    public String videoListGroup;
    /**
     * Dominant color of the matched channel, passed to VideoAdapter; stays null when no channel
     * matched.
     */
    public Integer tagId;
    public View overlayLayout;
    public ImageButton closeButton;
    public ImageButton shareButton;
    public ImageButton pauseResumeButton;
    public ImageButton fullscreenButton;
    /**
     * While true, showControls leaves the overlay's visibility as it is; set when an ad is queued
     * and cleared when playback moves to the requested video.
     */
    public boolean overlayVisible;
    public VidemicDatabase videoDatabase;
    public ImageView previewImage;
    public LinearLayout bannerLayout;
    public TextView bannerCloseText;
    public final Runnable hideOverlayTask;
    public final BroadcastReceiver eventReceiver;
    public final Runnable progressTask;

    /**
     * Sets the initial playback state and builds the three callbacks; they use views and the
     * database that onCreate assigns.
     */
    public VideoPlayerActivity() {
        this.handler = new Handler();
        this.currentVideo = null;
        this.adVideo = null;
        this.adCandidates = new ArrayList();
        this.currentIndex = 0;
        this.player = null;
        this.surface = null;
        this.prepared = false;
        this.autoAdvance = true;
        this.playlistMode = false;
        this.ended = false;
        this.paused = false;
        this.fullscreen = false;
        this.playedMillis = 0;
        this.tagId = null;
        this.overlayVisible = false;
        // Hides the overlay, and the action bar unless the video waits in the confirm queue, but
        // only while the player is playing, so a paused or ended video keeps its controls on
        // screen.
        this.hideOverlayTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if ((player != null) && player.isPlaying()) {
                        if (!videoDatabase.isVideoInConfirmQueue(currentVideo.fingerprint)) {
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().hide();
                            }
                        }

                        overlayLayout.setVisibility(View.GONE);
                    }
                }
                catch (IllegalStateException ignored) {
                }
            }
        };
        this.progressTask = new Runnable() {
            // run() removes any pending copy of itself first, so at most one instance stays queued
            // even though onResume and loadCurrentVideo also call run() directly.
            @Override
            public void run() {
                // Polls the playback position every 250 ms
                handler.removeCallbacks(this);

                try {
                    if ((!paused) && prepared && (player != null)) {
                        // The maximum is refreshed on each tick because the duration may only
                        // become known after the source has been prepared.
                        seekBar.setMax((int) player.getDuration());
                        seekBar.setProgress((int) player.getCurrentPosition());
                        updateTimeLabels();
                        // Only ticks where playback was active count, so the total approximates
                        // watched time in 250 ms steps.
                        playedMillis += 250;
                    }
                }
                catch (IllegalStateException ignored) {
                }

                // Rescheduled on every tick, even when paused, so the loop keeps going until
                // onPause or onDestroy removes it.
                handler.postDelayed(this, 250);
            }
        };
        this.eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The actions match the IntentFilter registered through LocalBroadcastManager in
                // onCreate.
                switch (intent.getAction()) {
                    case "videos_updated":
                        adapter.notifyDataSetChanged();
                        break;

                    case "show_new_hot_video":
                        String videoHash = intent.getStringExtra("extra_video_hash");

                        // Only a queue built from a videolist with a group title accepts hot
                        // videos, and only those whose display title equals that group.
                        if ((videoListGroup != null) && (videoHash != null)) {
                            Video video = videoDatabase.getVideo(new VideoHash(videoHash), null);

                            if (video != null) {
                                if (videoListGroup.equals(video.getDisplayTitle())) {
                                    // Added at the end of the list, so currentIndex and the rows
                                    // before it keep their positions.
                                    adapter.add(video);
                                }
                            }
                        }

                        break;
                }
            }
        };
    }

    /**
     * Moves to the next queue entry. Past the end with autoAdvance on, the index wraps to 0 and
     * the activity finishes if the queue is empty. For example, with 3 entries at index 2, the
     * index becomes 3, wraps to 0 and the first entry loads; with autoAdvance off, the index is
     * reset to 0 and nothing loads.
     */
    public final void advanceToNext() {
        currentIndex++;
        if ((currentIndex >= adapter.getCount()) && autoAdvance) {
            currentIndex = 0;

            if (adapter.isEmpty()) {
                finish();
                return;
            }
        }

        // relatedVideosList.getCount() is the ListView's row count; an index at or past it is
        // reset instead of loaded.
        if (adapter.isEmpty() || (currentIndex >= relatedVideosList.getCount())) {
            currentIndex = 0;
        }
        else {
            loadCurrentVideo();
            showVideoInfo();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_player, menu);
        return true;
    }

    /**
     * Share opens ShareVideoActivity for currentVideo; a video whose sharedWith is private must
     * first be confirmed in a dialog. Every item also falls through to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share) {
            Intent intent = new Intent(VideoPlayerActivity.this, ShareVideoActivity.class);
            // The fingerprint hash goes under the VideoFingerprint key, the same key the share
            // button in onCreate uses.
            intent.putExtra("VideoFingerprint", currentVideo.fingerprint.hash);

            if (currentVideo.getSharedWith().equals("private")) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_confirm_share)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
            else {
                startActivity(intent);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Reports a play to the application metrics and the usage tracker; skipped for null or when no
     * playing tick was counted, so a video that never played is not logged.
     */
    public final void logVideoPlayed(Video video) {
        if (video == null) {
            return;
        }

        if (playedMillis == 0) {
            return;
        }

        // Every RuntimeException from the metrics call is caught, so a logging failure never stops
        // playback and the usage tracker below still records.
        try {
            VidemicApplication application = (VidemicApplication) getApplicationContext();
            application.metrics.logVideoPlayed(video);
        }
        catch (IllegalArgumentException exception) {
            exception.getMessage();
        }
        catch (RuntimeException exception) {
            Log.e("VideoPlayerActivity", "Failed to write VideoPlayed log due to runtime error: " + exception.getMessage(), exception);
        }

        UsageTracker usageTracker = new UsageTracker(this);
        usageTracker.recordActivity(1);
    }

    /**
     * Logs the last video, then stops both handler loops so they cannot touch the player after it
     * is released, and unregisters the receiver registered in onCreate.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        logVideoPlayed(currentVideo);

        handler.removeCallbacks(hideOverlayTask);
        handler.removeCallbacks(progressTask);

        if (player != null) {
            player.release();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    }

    /**
     * Attaches the info fragment again once fragments resume; showVideoInfo returns early while no
     * video is set.
     */
    @Override
    public final void onResumeFragments() {
        super.onResumeFragments();
        showVideoInfo();
    }

    /**
     * Stops progress polling and, unless playback has ended, pauses the player without setting
     * paused, so onResume restarts it.
     */
    @Override
    public final void onPause() {
        super.onPause();

        handler.removeCallbacks(progressTask);

        if (!ended) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Resizes the video box after rotation and similar changes; does nothing before the player
     * exists.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (player != null) {
            updateVideoLayout();
        }
    }

    /**
     * Handles the playlist popup's remove item: deletes the entry from the playlist table,
     * renumbers the remaining positions, rebuilds the queue and clamps currentIndex, finishing the
     * activity when nothing is left.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        View actionView = menuItem.getActionView();
        // The fingerprint was stored as the tag of the action view that onOverflowClick attached
        // to the remove item.
        VideoHash delFingerprint = (VideoHash) actionView.getTag();

        // Remove entry
        long delId = videoDatabase.getVideoId(delFingerprint, 1);
        SQLiteDatabase sqLiteDatabase = videoDatabase.helper.getWritableDatabase();
        sqLiteDatabase.delete("playlist", "video_id=?", new String[]{Long.toString(delId)});

        // Fix positions
        ArrayList<Video> newQueue = videoDatabase.readVideos(videoDatabase.queryPlaylistVideos(), false);
        // Each remaining row gets its index in the order readVideos returns, so three rows left
        // get positions 0, 1 and 2.
        for (int i = 0; i < newQueue.size(); ++i) {
            Video video = newQueue.get(i);

            ContentValues values = new ContentValues();
            values.put("position", i);

            long videoId = videoDatabase.getVideoId(video.fingerprint, 1);
            sqLiteDatabase.update("playlist", values, "video_id=?",
                    new String[]{Long.toString(videoId)});
        }

        // initializeQueue builds a new adapter from the updated table and returns false when the
        // playlist is now empty.
        if (!initializeQueue()) {
            finish();
            return true;
        }

        // Removing the last entry can leave the index one past the end; with 2 entries left and
        // index 2, it becomes 1.
        if (currentIndex >= adapter.getCount()) {
            currentIndex = adapter.getCount() - 1;
        }

        updateNavButtons();

        MainActivity.sendLocalBroadcast(VideoPlayerActivity.this, "invalidate_menu");

        if (currentIndex < 0) {
            // We may not have any items left
            finish();
        }

        return true;
    }

    /**
     * Reached only in playlist mode, because the adapter gets this listener only then; a throwaway
     * action view carries the video's fingerprint to onMenuItemClick.
     */
    @Override
    public final void onOverflowClick(View view, int position) {
        // we are in playlist mode
        Video video = adapter.getVideoAt(position);

        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.playlist, popupMenu.getMenu());

        View actionView = new View(this);
        actionView.setTag(video.fingerprint);
        popupMenu.getMenu().findItem(R.id.remove).setActionView(actionView);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Holds playback while dragging without changing paused, so onStopTrackingTouch resumes only a
     * video the user had not paused.
     */
    public final void onStartTrackingTouch(SeekBar seekBar) {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Seeks on every user-driven change while dragging; the updates made by progressTask arrive
     * with fromUser false and are ignored here.
     */
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && (player != null)) {
            player.seekTo((long) progress);
            showControls();

            if (paused) {
                // If the video is not playing, we need to update the
                // time labels here (events are picked up by the progressTask otherwise)

                updateTimeLabels();
            }
        }
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        if ((player != null) && (!paused)) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * A touch down on the video area shows the controls; returning true consumes the whole
     * gesture.
     */
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showControls();
        }

        return true;
    }

    /**
     * The action bar shows only for a video in the confirm queue and is hidden otherwise. The
     * overlay is shown unless overlayVisible is set, and the hide task is posted again.
     */
    public final void showControls() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (videoDatabase.isVideoInConfirmQueue(currentVideo.fingerprint)) {
                actionBar.show();
            }
            else {
                actionBar.hide();
            }
        }

        if (!overlayVisible) {
            overlayLayout.setVisibility(View.VISIBLE);
        }

        // Removing first restarts the 3000 ms countdown from this interaction instead of keeping
        // an earlier, sooner one.
        handler.removeCallbacks(hideOverlayTask);
        handler.postDelayed(hideOverlayTask, 3000);
    }

    /**
     * Moves to the next item in the player's own timeline, which exists only when loadCurrentVideo
     * queued an ad first, and clears the ad state as onPositionDiscontinuity does.
     */
    public final void replayVideo() {
        if (player.hasNext()) {
            player.next();

            overlayVisible = false;
            adVideo = null;
            showVideoInfo();
            showControls();
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.video_banner_close:
                bannerLayout.setVisibility(View.GONE);
                break;

            // The banner opens the channel's primeUrl with ACTION_VIEW; nothing happens when the
            // channel or its URL is missing.
            case R.id.video_banner: {
                Venue venue = videoDatabase.getChannelByTag(currentVideo.tags);

                if (venue != null) {
                    URL url = venue.primeUrl;

                    if (url != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
                    }
                }

                break;
            }

            case R.id.fullscreen:
                if (!fullscreen) {
                    int degrees;

                    // The rotation tag of the local file decides the orientation lock; a streamed
                    // video without a local file counts as 0 degrees.
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

                    // Try to detect the correct screen orientation
                    if (currentVideo.getVideoFile(true).exists()) {
                        mediaMetadataRetriever.setDataSource(currentVideo.getVideoFile(true).getAbsolutePath());
                        degrees = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    }
                    else {
                        degrees = 0;
                    }

                    try {
                        mediaMetadataRetriever.release();
                    }
                    catch (Exception ignored) {
                    }

                    // For example, 90 % 180 is 90, so a clip tagged 90 degrees locks to portrait,
                    // while 0 or 180 lock to landscape.
                    setRequestedOrientation(degrees % 180 == 0
                            ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

                    fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_black_24dp);
                    // Immersive sticky mode hides the status and navigation bars, which come back
                    // only briefly on a swipe.
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);

                    // The channel banner is offered only in fullscreen and only for channels that
                    // have a primeUrl.
                    Venue venue = videoDatabase.getChannelByTag(currentVideo.tags);

                    if ((venue != null) && (venue.primeUrl != null)) {
                        bannerLayout.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Leaving fullscreen restores the system bars and portrait lock and hides the
                    // banner.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    fullscreenButton.setImageResource(R.drawable.ic_fullscreen_black_24dp);
                    bannerLayout.setVisibility(View.GONE);
                }

                // Flipped after both branches, so the updateVideoLayout call below already sees
                // the new mode.
                fullscreen = !fullscreen;

                if (player != null) {
                    updateVideoLayout();
                }

                break;
        }
    }

    /**
     * Previous shows only when an earlier entry exists and next only when a later one does; with 3
     * entries at index 2, only previous shows.
     */
    public final void updateNavButtons() {
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        if (currentIndex > 0) {
            previousButton.setVisibility(View.VISIBLE);
        }

        if (adapter.getCount() > (currentIndex + 1)) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    // Builds a progressive media source for the item, with DRM support where configured
    private MediaSource buildMediaSource(MediaItem mediaItem) {
        // The factory's DRM provider builds a session manager only for items that carry a DRM
        // configuration; other items get none.
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .setDrmSessionManagerProvider(new DefaultDrmSessionManagerProvider())
                .setContinueLoadingCheckIntervalBytes(1048576)
                .createMediaSource(mediaItem);
    }

    /**
     * Switches playback to the entry at currentIndex and builds its source, from the local file if
     * one exists or else as a stream that also starts a download. When the channel's ad counter
     * hits a display rule, an ad is queued first. The player gets the new media and the view
     * statistics are written. The player must already exist, which onSurfaceTextureAvailable
     * ensures.
     */
    public final void loadCurrentVideo() {
        // Runs before currentVideo is replaced, so the time counted in playedMillis is credited to
        // the outgoing video.
        logVideoPlayed(currentVideo);

        currentVideo = adapter.getVideoAt(currentIndex);
        // Cleared first so an ad queued for the previous video never reaches this video's info
        // panel.
        adVideo = null;
        overlayVisible = false;

        invalidateOptionsMenu();

        updateNavButtons();

        pauseResumeButton.setImageResource(android.R.drawable.ic_media_pause);

        MediaSource videoSource;

        // A file on disk plays from its file URI; otherwise the stream URI comes from
        // TrackingController.
        if (currentVideo.getVideoFile(true).exists()) {
            videoSource = buildMediaSource(
                    MediaItem.fromUri(Uri.parse(currentVideo.getVideoFile(true).toURI().toString())));
        } else {
            // Stream from the server
            videoSource = buildMediaSource(
                    MediaItem.fromUri(TrackingController.getVideoUri(currentVideo)));

            // Only types 0 and 4 start a background download when streamed, and a download already
            // running is not started again.
            if (currentVideo != null && (currentVideo.type == 0 || currentVideo.type == 4)) {
                // Reset the retry count
                P2pSyncManager.INSTANCE.retryCounts.remove(currentVideo.fingerprint.hash);

                if (!P2pSyncManager.INSTANCE.isDownloading(currentVideo.fingerprint.hash)) {
                    // Download the video
                    P2pSyncManager.INSTANCE.downloadFromServer(currentVideo, this, null);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // show ad?
        Venue venue = videoDatabase.getChannelByTag(currentVideo.tags);

        // Ads are considered only for a channel matched by the video's tags that has ad texts.
        if ((venue != null) && (venue.getAdTexts().size() > 0)) {
            // priority serves as a per-channel play counter: raised and saved on each play of one
            // of the channel's videos.
            venue.priority++;
            videoDatabase.updateChannelAds(venue);

            // Without custom rules, the default list makes plays 4, 6, 9, 14 and every fifth one
            // after that show an ad.
            String csvString = venue.adDisplayRules.isEmpty()
                    ? "4,6,9,14,19,24,29,34,39,44,49,54,59,64,69,74,79,84,89,94" : venue.adDisplayRules;
            // The parts are trimmed and parsed one by one, so a rule string like 3, 7 gives 3 and
            // 7, and a non-numeric part throws NumberFormatException.
            Iterable list = StringsKt.split(csvString, new String[]{","}, false, 0);
            List<Integer> list2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (Object item : list) {
                list2.add(Integer.valueOf(Integer.parseInt(StringsKt.trim((CharSequence) item).toString())));
            }

            // An ad is queued only when the new counter value is in the rules; with the defaults,
            // a counter of 5 shows none and 6 shows one.
            if (list2.contains(venue.priority)) {
                ArrayList videoList = new ArrayList();
                for (String adText : venue.getAdTexts()) {
                    Video video = videoDatabase.getVideo(new VideoHash(adText), null);
                    // Only ad videos with videoHeight below 1 are used here, the reverse of the
                    // videoHeight filter used for adCandidates in initializeQueue.
                    if (video != null && video.videoHeight < 1) {
                        videoList.add(video);
                    }
                }

                if (videoList.size() > 0) {
                    Collections.sort(videoList, new ByOrderComparator());

                    Video adVideo = (Video) videoList.get(0);

                    // videoWidth holds the ad's view count: raised in memory and written to the
                    // ad_views column.
                    adVideo.videoWidth++;
                    ContentValues adValues = new ContentValues();
                    adValues.put("ad_views", Integer.valueOf(adVideo.videoWidth));
                    videoDatabase.helper.getWritableDatabase().update("videos", adValues, "fingerprint=?",
                            new String[]{adVideo.fingerprint.hash});

                    MediaSource mediaSource;
                    if (adVideo.getVideoFile(true).exists()) {
                        mediaSource = buildMediaSource(
                                MediaItem.fromUri(Uri.parse(adVideo.getVideoFile(true).toURI().toString())));
                    } else {
                        // Stream from the server
                        mediaSource = buildMediaSource(
                                MediaItem.fromUri(TrackingController.getVideoUri(adVideo)));

                        // A streamed ad also starts a download from the server.
                        P2pSyncManager.INSTANCE.downloadFromServer(adVideo, this, null);
                    }

                    // The ad plays first, followed by the requested video
                    ConcatenatingMediaSource concatenatingSource = new ConcatenatingMediaSource(mediaSource);

                    concatenatingSource.addMediaSource(videoSource);

                    // With overlayVisible set, showControls will not reveal the overlay during the
                    // ad, and the direct run of hideOverlayTask hides it if the player is already
                    // playing.
                    overlayVisible = true;

                    this.hideOverlayTask.run();

                    this.adVideo = adVideo;

                    // From here on the player gets the two-item source instead of the plain video.
                    videoSource = concatenatingSource;
                }
            }
        }

        videoSource.toString();

        // stop and clearMediaItems drop the previous timeline before the new source is set and
        // prepared.
        player.stop();
        player.clearMediaItems();
        player.setMediaSource(videoSource);
        player.prepare();

        // Enables progressTask polling for the new source.
        prepared = true;

        showControls();

        updateNavButtons();

        // Each load starts unpaused and not ended, so the next press of the pause button pauses.
        paused = false;
        ended = false;

        SeekBar seekBar = (SeekBar) findViewById(R.id.playPosition);
        seekBar.setMax((int) player.getDuration());
        // Reset only after logVideoPlayed above has used the previous value.
        playedMillis = 0;

        // Starts the 250 ms polling loop, or restarts it if it is already scheduled.
        progressTask.run();

        // Stamps last_played_time and raises views in the videos table, updates the channel's
        // activity time, then counts the play in video_views through a second database object.
        if (currentVideo != null) {
            currentVideo.addedTime = new Date();
            currentVideo.views++;
            ContentValues values = new ContentValues();
            values.put("last_played_time", Long.valueOf(currentVideo.addedTime.getTime()));
            values.put("views", Integer.valueOf(currentVideo.views));
            videoDatabase.helper.getWritableDatabase().update("videos", values, "fingerprint=?",
                    new String[]{currentVideo.fingerprint.hash});
            videoDatabase.updateChannelActivity(currentVideo.tags, new Date());

            VidemicDatabase statsDatabase = new VideoDatabase(this);
            long videoId = statsDatabase.getVideoId(currentVideo.fingerprint, currentVideo.type);
            SQLiteDatabase writableDatabase = statsDatabase.helper.getWritableDatabase();
            String[] arrayOf = new String[]{String.valueOf(videoId)};
            try {
                // In this order, an existing row is counted up first, and a video without a row
                // gets one from the INSERT.
                writableDatabase.execSQL("UPDATE OR IGNORE video_views SET views=views+1 WHERE video_id=?", arrayOf);
                writableDatabase.execSQL("INSERT OR IGNORE INTO video_views (video_id) VALUES (?)", arrayOf);
            } catch (Exception exception) {
                Log.e("like and play exception", exception.toString());
            }
            TrackingController.likeSyncPending = true;
        }

        // getChildAt takes a position among the visible rows, so the adapter index is offset by
        // the first visible position; a row scrolled off screen gives null and is skipped.
        View view = relatedVideosList.getChildAt(currentIndex - relatedVideosList.getFirstVisiblePosition());

        if (view != null) {
            adapter.bindVideoDetails(view, currentVideo);
        }
    }

    /**
     * Replaces the video_info container with a new VideoInfoFragment for currentVideo, passes the
     * intent's ticket_url through and adds ad_id while an ad is queued. commitAllowingStateLoss
     * lets player callbacks call this even after the activity state was saved.
     */
    public final void showVideoInfo() {
        if (currentVideo == null) {
            return;
        }

        Fragment fragment = new VideoInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("video_id", currentVideo.fingerprint.hash);
        bundle.putString("ticket_url", getIntent().getStringExtra("ticket_url"));

        if (adVideo != null) {
            bundle.putString("ad_id", adVideo.fingerprint.hash);
        }

        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.video_info, fragment).commitAllowingStateLoss();
    }

    /**
     * Positions are in milliseconds and are divided by 1000 before formatting, so 83500 ms shows
     * as 83 s; the total label stays as it is until the duration is positive.
     */
    public final void updateTimeLabels() {
        if (player == null) {
            return;
        }

        TextView current = (TextView) findViewById(R.id.videoPlayerCurrentTimeText);
        TextView max = (TextView) findViewById(R.id.videoPlayerMaxTimeText);

        current.setText(ConnectivityUtils.formatDuration(player.getCurrentPosition() / 1000L));

        long duration = player.getDuration();
        if (duration > 0) {
            max.setText(ConnectivityUtils.formatDuration(duration / 1000L));
        }
    }

    /**
     * 4 and 3 are ExoPlayer's STATE_ENDED and STATE_READY. On end, the controls stay up with a
     * replay icon, the seek bar is pinned to its maximum and advanceToNext runs; on ready, the
     * video is scaled now that its format is known.
     */
    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        if (playbackState == 4) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }

            showControls();

            // These flags stop progress polling and make the pause button reload the entry; if
            // advanceToNext loads another video, loadCurrentVideo clears them again.
            paused = true;
            ended = true;
            pauseResumeButton.setImageResource(R.drawable.ic_action_replay);

            updateTimeLabels();

            seekBar.setProgress(seekBar.getMax());

            advanceToNext();
        }
        else if (playbackState == 3) {
            updateVideoScale();
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        // The thumbnail set in onCreate stays until the first frame reaches the surface.
        previewImage.setVisibility(View.GONE);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // A zero dimension is only logged; the layout is not changed.
        if ((videoSize.width == 0) || (videoSize.height == 0)) {
            Log.e("VideoPlayerActivity", "invalid video width(" + videoSize.width + ") or height(" + videoSize.height + ")");
        }
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // An automatic transition from the ad to the requested video clears the ad state so the
        // info panel and controls revert to the main video.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            // Other discontinuity reasons, such as seeks, leave the ad state untouched.
            overlayVisible = false;
            adVideo = null;
            showVideoInfo();
            showControls();
        }
    }

    /**
     * Any playback error shows a long toast and finishes the activity, without retrying.
     */
    @Override
    public final void onPlayerError(ExoPlaybackException error) {
        Toast.makeText(this, R.string.TOAST_VIDEO_PLAY_FAILURE, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Resumes only when the user had not paused and the video has not ended; playedMillis is
     * zeroed here, so only time after this resume is counted.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if ((!ended) && (!paused)) {
            playedMillis = 0;

            progressTask.run();

            if (player != null) {
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Fullscreen fills the parent; otherwise the box is as wide as the screen and 0.5625 (9/16) of
     * that tall, so 1080 px wide gives 607 px tall.
     */
    public final void updateVideoLayout() {
        LinearLayout.LayoutParams params;

        if (fullscreen) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int widthInPixels = displayMetrics.widthPixels;

            int height = (int) ((float) widthInPixels * 0.5625f);
            params = new LinearLayout.LayoutParams(widthInPixels, height);
        }

        baseLayout.setLayoutParams(params);
    }

    /**
     * Rescales whenever the view's size changes, for example after updateVideoLayout.
     */
    public final void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int width, int height) {
        updateVideoScale();
    }

    /**
     * Detaches and releases the Surface built in onSurfaceTextureAvailable; returning true lets
     * TextureView release the SurfaceTexture itself.
     */
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
        if (player != null) {
            player.clearVideoSurface(surface);
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        return true;
    }

    public final void onSurfaceTextureUpdated(SurfaceTexture arg0) {
    }

    /**
     * The broadcast also reaches this activity's own receiver, which stays registered until
     * onDestroy.
     */
    @Override
    public final void onStop() {
        super.onStop();

        MainActivity.sendLocalBroadcast(this, "videos_updated");
    }

    /**
     * Scales the TextureView so frames keep the video's aspect ratio inside the view, using the
     * display size after rotation; does nothing while the player has no video format.
     */
    public final void updateVideoScale() {
        SimpleExoPlayer exoPlayerWrapper = player;
        Format mediaFormat = exoPlayerWrapper == null ? null : exoPlayerWrapper.getVideoFormat();

        if (mediaFormat != null) {
            int rotation = mediaFormat.rotationDegrees;
            // Any rotation other than 0 or 180 swaps width and height.
            boolean rotated = (rotation != 0) && (rotation != 180);

            float surfaceWidth = rotated ? mediaFormat.height : mediaFormat.width;
            float surfaceHeight = rotated ? mediaFormat.width : mediaFormat.height;

            float videoWidth = videoView.getWidth();
            float videoHeight = videoView.getHeight();
            // Fits to the view height first, then shrinks to fit the width and height if needed,
            // keeping the aspect ratio.
            float scale = videoHeight / surfaceHeight;
            float targetPlayerWidth = surfaceWidth * scale;
            float targetPlayerHeight = surfaceHeight * scale;

            if (targetPlayerWidth > videoWidth) {
                float factor = videoWidth / targetPlayerWidth;
                targetPlayerHeight *= factor;
                targetPlayerWidth *= factor;
            }

            if (targetPlayerHeight > videoHeight) {
                float factor = videoHeight / targetPlayerHeight;
                targetPlayerWidth *= factor;
                targetPlayerHeight *= factor;
            }

            // TextureView stretches frames to its bounds, so these ratios letterbox the image; a
            // 1920x1080 video rotated 90 degrees in a 1080x607 view gives scaleX about 0.316 and
            // scaleY 1.
            videoView.setScaleX(targetPlayerWidth / videoWidth);
            videoView.setScaleY(targetPlayerHeight / videoHeight);
        }
    }

    /**
     * The only place where the player is created; a later surface reuses the existing player after
     * clearing its items. When no current video is set, only the surface is stored.
     */
    public final void onSurfaceTextureAvailable(SurfaceTexture tex, int width, int height) {
        surface = new Surface(tex);

        if (this.currentVideo == null) {
            return;
        }

        try {
            if (player != null) {
                player.stop();
                player.clearMediaItems();
            } else {
                player = new SimpleExoPlayer.Builder(this).build();
            }

            prepared = false;

            // Attach the surface and listen to player events
            player.setVideoSurface(surface);
            // Registers this activity for the Player.Listener callbacks in this class.
            player.addListener((Player.Listener) this);

            // Playback starts as soon as loadCurrentVideo has prepared the source.
            player.setPlayWhenReady(true);
        }
        catch (IllegalArgumentException e) {
            Log.e("VideoPlayerActivity", "Failed to play video", e);
        }
        catch (SecurityException e) {
            Log.e("VideoPlayerActivity", "Failed to play video", e);
        }
        catch (IllegalStateException e) {
            Log.e("VideoPlayerActivity", "Failed to play video", e);
        }

        // Loads the entry at currentIndex now that a surface is attached to the player.
        loadCurrentVideo();
        showVideoInfo();
    }

    /**
     * Builds the queue from the intent: the whole playlist for action playlist, otherwise the
     * videolist extra or the videos sharing the current video's tag. Channel ads are collected and
     * sorted, the first is put at the head, and currentIndex points at currentVideo when it is in
     * the list. Returns false when the playlist is empty or the fingerprint matches no video.
     */
    public final boolean initializeQueue() {
        ArrayList<Video> linkedList = new ArrayList<>();
        ArrayList tags = new ArrayList<>();
        Bundle extras = getIntent().getExtras();

        if ("playlist".equals(getIntent().getAction())) {
            linkedList.addAll(videoDatabase.readVideos(videoDatabase.queryPlaylistVideos(), true));
            playlistMode = true;

            if (linkedList.size() <= 0) {
                return false;
            }
            currentVideo = linkedList.get(0);

        }
        else {
            // Outside playlist mode, the fingerprint extra names the starting video.
            String videoHashStr = extras.getString("fingerprint");
            currentVideo = videoDatabase.getVideo(new VideoHash(videoHashStr), null);

            if (currentVideo == null) {
                return false;
            }

            List<String> videolist = getIntent().getStringArrayListExtra("videolist");

            if (videolist != null) {
                for (String videoHashString : videolist) {
                    Video video = videoDatabase.getVideo(new VideoHash(videoHashString), null);

                    if (video != null) {
                        // A listed video is kept when its type is 1 or 0, and every found video is
                        // kept when the starting video's type is 4.
                        if (video.type == 1 || video.type == 0 || (currentVideo.type == 4)) {
                            linkedList.add(video);
                        }
                    }
                }

                // The tag extra supplies the channel color and the ad list for a videolist queue.
                String str = getIntent().getExtras().getString("tag");
                if (str != null) {
                    Venue channel = videoDatabase.getChannelByTag(str);

                    if (channel != null) {
                        this.tagId = channel.getDominantColor();
                        tags.addAll(channel.getAdTexts());
                    }
                }

                videoListGroup = extras.getString("videolist_group");
            } else {
                // Without a videolist, the queue holds the starting video's tag: videos of type 1,
                // plus those of type 0 or 4 that are currently downloading.
                ArrayList<Video> searchlist = videoDatabase.readVideos(videoDatabase.queryVideosByTag(currentVideo.tags, null), true);

                for (int i = 0; i < searchlist.size(); ++i) {
                    Video video = searchlist.get(i);

                    if ((video.type == 1) ||
                            (((video.type == 0) || (video.type == 4))
                            && P2pSyncManager.INSTANCE.isDownloading(video.fingerprint.hash))) {
                        linkedList.add(video);
                    }
                }

                Venue venue = videoDatabase.getChannelByTag(currentVideo.tags);
                if (venue != null) {
                    this.tagId = venue.getDominantColor();
                    tags.addAll(venue.getAdTexts());
                }
            }

            autoAdvance = true;
        }

        Iterable<String> adTags = tags;
        for (Object tag : (Iterable<String>) adTags) {
            Video video = videoDatabase.getVideo(new VideoHash((String) tag), null);

            // The ad texts are used as fingerprints; only ad videos with videoHeight of at least 1
            // become candidates.
            if ((video != null) && (video.videoHeight >= 1)) {
                adCandidates.add(video);
            }
        }

        // Sorted by ascending videoWidth, the ad view count, so the least-viewed ad comes first.
        Collections.sort(adCandidates, new AdViewsComparator());

        if (adCandidates.size() > 0) {
            // Inserting at 0 moves every other entry down one place, so the index lookup below has
            // to run afterwards.
            linkedList.add(0, (Video) adCandidates.get(0));
        }

        try {
            int index = linkedList.indexOf(currentVideo);

            // When currentVideo is not in the list, currentIndex keeps its old value, which is 0
            // on the first call.
            if (index >= 0) {
                this.currentIndex = index;
            }
        }
        catch (NullPointerException unused) {
        }

        // The overflow listener, and with it the remove popup, is passed only in playlist mode.
        this.adapter = new VideoAdapter(this, R.layout.list_item_video, linkedList, playlistMode ? this : null, tagId, adCandidates, true);
        relatedVideosList.setAdapter(adapter);

        return true;
    }

    /**
     * Binds views, sets up the data sources and broadcast receiver, builds the queue and wires the
     * listeners, finishing at once when initializeQueue fails. Playback starts later, once the
     * TextureView's surface is available.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        videoDatabase = new VidemicDatabase(this);

        this.baseLayout = findViewById(R.id.baseLayout);
        this.previewImage = (ImageView) findViewById(R.id.preview);
        this.overlayLayout = findViewById(R.id.overlayLayout);
        this.previousButton = (ImageButton) findViewById(R.id.previousButton);
        this.pauseResumeButton = (ImageButton) findViewById(R.id.pauseResumeButton);
        this.closeButton = (ImageButton) findViewById(R.id.close_button);
        this.shareButton = (ImageButton) findViewById(R.id.share_video_button);
        this.nextButton = (ImageButton) findViewById(R.id.nextButton);
        this.seekBar = (SeekBar) findViewById(R.id.playPosition);
        this.fullscreenButton = (ImageButton) findViewById(R.id.fullscreen);
        this.relatedVideosList = (ListView) findViewById(R.id.related_videos);
        this.videoView = (TextureView) findViewById(R.id.videoView);
        this.bannerLayout = (LinearLayout) findViewById(R.id.video_banner);
        this.bannerCloseText = (TextView) findViewById(R.id.video_banner_close);

        // Every HTTP request through dataSourceFactory carries the videmic user agent and a fixed
        // Basic Authorization header; DefaultDataSourceFactory handles file URIs itself and uses
        // this factory for http(s).
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("videmic");
        byte[] bytes = "USERNAME:PASSWORD".getBytes(Charsets.UTF_8);
        String encodeToString = "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP);
        Pair pair = new Pair("Authorization", encodeToString);
        Map mapKV = MapsKt.mapOf(pair);
        httpDataSourceFactory.setDefaultRequestProperties(mapKV);
        this.dataSourceFactory = new DefaultDataSourceFactory(this, httpDataSourceFactory);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("videos_updated");
        intentFilter.addAction("show_new_hot_video");
        // Registered before initializeQueue, so onDestroy unregisters it even when the activity
        // finishes right away.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, intentFilter);

        boolean success = initializeQueue();

        if (!success) {
            finish();
        }
        else {
            relatedVideosList.setVerticalScrollBarEnabled(false);
            relatedVideosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    // ListView positions include header views, so the header count is subtracted
                    // to get an adapter index.
                    currentIndex = i - relatedVideosList.getHeaderViewsCount();
                    player.setPlayWhenReady(true);
                    loadCurrentVideo();
                    showVideoInfo();
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentVideo != null) {
                        // Sharing needs the cached file; until it exists, a toast is shown
                        // instead.
                        if (currentVideo.getCacheVideoFile().exists()) {
                            Intent intent = new Intent(VideoPlayerActivity.this, ShareVideoActivity.class);
                            intent.putExtra("VideoFingerprint", currentVideo.fingerprint.hash);
                            startActivity(intent);
                        } else {
                            Toast.makeText(VideoPlayerActivity.this, R.string.videmic_teaser_is_downloading, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            });

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clamped at 0, so pressing previous on the first entry reloads it from the
                    // start.
                    currentIndex--;

                    if (currentIndex <= 0) {
                        currentIndex = 0;
                    }

                    if (adapter.isEmpty()) {
                        finish();
                    }
                    else {
                        loadCurrentVideo();
                        showVideoInfo();
                    }
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    advanceToNext();
                }
            });

            pauseResumeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showControls();

                    // Ended reloads the same entry from the start, paused resumes, and otherwise
                    // playback pauses; the icon follows each state.
                    if (ended) {
                        loadCurrentVideo();
                        pauseResumeButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                    else if (paused) {
                        paused = false;
                        player.setPlayWhenReady(true);
                        pauseResumeButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                    else {
                        paused = true;
                        player.setPlayWhenReady(false);
                        pauseResumeButton.setImageResource(android.R.drawable.ic_media_play);
                    }
                }
            });

            seekBar.setOnSeekBarChangeListener(this);
            fullscreenButton.setOnClickListener(this);
            bannerLayout.setOnClickListener(this);
            bannerCloseText.setOnClickListener(this);
            videoView.setSurfaceTextureListener(this);
            baseLayout.setOnTouchListener(this);
            // The thumbnail covers the view until onRenderedFirstFrame hides it.
            previewImage.setImageDrawable(Drawable.createFromPath(currentVideo.getThumbnailFile().getAbsolutePath()));
            previewImage.setVisibility(View.VISIBLE);
            // Called directly so the layout matches the current configuration, but it does nothing
            // before the player exists, which is why updateVideoLayout is also called below.
            onConfigurationChanged(this.getResources().getConfiguration());
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }

            updateVideoLayout();
        }
    }
}
