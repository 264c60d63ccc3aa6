/*
 * Shows the nearby-sharing screen: a status line, a list of nearby peers, and a fragment that is
 * either a video list or an onboarding message. The static handleP2pStatus turns status intents
 * into the static statusText and statusState and into the "filter_p2p_user" preference, then sends
 * a local broadcast. That broadcast reaches updateReceiver, which calls updateContent to pick and
 * swap the fragment and showStatus to redraw the status and peer lines. Because the status fields
 * are static, every instance reads the last status set, even one set while no screen existed. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package de.talbelor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.channels.CategoryOnboardingFragment;
import app.channels.VideoListFragment;
import app.db.User;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.rest.ConnectivityHelper;
import app.text.ListFormatter;
import app.ui.NearbyRefreshClickListener;
import app.ui.NearbyStartRunnable;
import app.ui.NearbyWifiHelpClickListener;
import app.ui.RefreshClickListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.norlalor.VidemicService;
import de.talbelor.R;
import de.talbelor.VidemicApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Displays the ad hoc sharing screen
 */
public class NearbyActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds (15 s) before updateContent posts a NearbyStartRunnable while it waits
     * for advertiser videos.
     */
    private static final long ADVERTISER_SCANNING_DURATION = 15000;
    private static final long CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(28L);

    /**
     * Values kept in statusState; showStatus treats MODE_INDEXING_ALL (4) specially, and
     * handleP2pStatus checks MODE_DOWNLOADING and MODE_CONNECTED.
     */
    private static final int MODE_IDLE = 1;
    private static final int MODE_CONNECTING = 2;
    private static final int MODE_DOWNLOADING = 3;
    private static final int MODE_INDEXING_ALL = 4;
    private static final int MODE_CONNECTED = 5;

    public Handler handler;
    public VidemicDatabase database;
    public Fragment currentFragment;
    /**
     * Static, so handleP2pStatus can set it without an instance; null means no status, which hides
     * the status line.
     */
    public static String statusText = null;

    // 1 = idle, 2 = connecting, 3 = downloading, 4 = indexing, 5 = connected
    public static int statusState = MODE_IDLE;
    /**
     * Both views are found in onCreate, so showStatus must not run before onCreate has finished.
     */
    public TextView statusInfoView;
    public TextView nearbyPeersView;
    /**
     * Set to false by updateContent in every branch except the intent-list branch, where that only
     * happens when checkDownloadState returns 2; when false, showStatus hides the peer line.
     */
    public boolean showPeers = true;

    /**
     * advertiserNotFound picks the "not found" message in updateContent and is reset when peer
     * videos exist; advertiserScanPending is set to true in onCreate, and while it is true the
     * advertiser message branch is skipped.
     */
    public boolean advertiserNotFound = false;
    public boolean advertiserScanPending = true;

    /**
     * Maps a status intent to text, state and preference, then sends "update_nearby" so any open
     * screen redraws. Actions the switch does not know still send that broadcast, with nothing
     * changed.
     */
    public static void handleP2pStatus(Context context, Intent intent) {

        String userId;
        switch (intent.getAction()) {
            case "show_p2p_status_connected":
                statusText = context.getString(R.string.videmic_p2p_status_connected,
                        intent.getStringExtra("extra_peer"));

                // The preference stores the active peer's id, so showStatus can leave that peer
                // out of the nearby list.
                userId = intent.getStringExtra("extra_peer_id");
                AppPrefs.editPrefs().putString("filter_p2p_user", userId).apply();

                statusState = MODE_CONNECTED;
                break;
            case "show_p2p_status_connecting":
                statusText = context.getString(R.string.videmic_p2p_status_connecting,
                        intent.getStringExtra("extra_peer"));

                statusState = MODE_CONNECTING;
                break;
            case "show_p2p_status_indexing":
                statusText = context.getString(R.string.videmic_p2p_status_indexing);

                statusState = MODE_INDEXING_ALL;
                break;
            case "show_p2p_status_indexing_new_peer":
                // A new peer found while a download or connection is running only refreshes the
                // status line ("update_nearby_state") and returns early. In any other state the
                // case falls through to the general "update_nearby" broadcast, with state and text
                // unchanged.
                if ((statusState == MODE_DOWNLOADING) || (statusState == MODE_CONNECTED)) {
                    MainActivity.sendLocalBroadcast(context, "update_nearby_state");
                    return;
                }
                break;
            case "show_p2p_status_downloading":
                statusText = context.getString(R.string.videmic_p2p_status_downloading,
                        intent.getStringExtra("extra_peer"));

                userId = intent.getStringExtra("extra_peer_id");
                AppPrefs.editPrefs().putString("filter_p2p_user", userId).apply();

                statusState = MODE_DOWNLOADING;
                break;
            case "show_p2p_status_done":
                statusText = null;

                // Clearing the preference to an empty string makes showStatus skip the active-peer
                // removal.
                AppPrefs.editPrefs().putString("filter_p2p_user", "").apply();

                statusState = MODE_IDLE;
                break;
            default:
                break;
        }

        // Sent for every action except the early return above; the receiver then rebuilds both the
        // content and the status.
        MainActivity.sendLocalBroadcast(context, "update_nearby");

    }

    /**
     * Shows or hides the status line and keeps the screen on only while a status is shown. When
     * showPeers is set, it lists peers that are worth showing.
     */
    public final void showStatus(String statusText) {

        if (statusText == null) {
            statusInfoView.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            statusInfoView.setText(statusText);
            statusInfoView.setVisibility(View.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Example: peer A has 3 videos, B has 0 and became a friend a minute ago, C has 0 and
        // became a friend an hour ago; the list is "A, B". If filter_p2p_user holds A's id, only
        // "B" is left.
        if (showPeers) {
            List<String> nearbyUsers = new ArrayList<>();

            // When no index start is stored, 0 gives the epoch, so every peer with a later
            // friendSince passes the date filter.
            Date indexStart = new Date(AppPrefs.getPrefs(VidemicApplication.instance).getLong("videmic_index_start", 0));

            for (User peer : database.getPeers(true)) {

                /*
                 * Ignore peers that were added before the last index
                 */
                if (!peer.friendSince.after(indexStart)) {
                    continue;
                }

                // Each peer gets its own cursor, which is closed before the next one; only its row
                // count is used.
                Cursor videoCursor = database.queryVideosForPeer(peer.id);

                /*
                 * Only show users with videos to download or those that just became friends
                 */
                if (videoCursor.getCount() > 0 || peer.getFriendDuration() < User.FIVE_MINUTES_MILLIS) {
                    nearbyUsers.add(peer.name);
                }

                videoCursor.close();
            }

            // Removes the active peer by name, and only the first matching entry, so two peers
            // with the same name leave one of them listed.
            String p2pUser = AppPrefs.getPrefs(VidemicApplication.instance).getString("filter_p2p_user", "");
            if (!p2pUser.isEmpty()) {
                /*
                 * Remove currently active user from display
                 */
                for (User peer : database.getPeers(true)) {
                    if (peer.id.equals(p2pUser)) {
                        nearbyUsers.remove(peer.name);
                        break;
                    }
                }
            }

            if (nearbyUsers.isEmpty()) {
                nearbyPeersView.setVisibility(View.GONE);
            }
            else {
                nearbyPeersView.setVisibility(View.VISIBLE);

                // While all peers are being indexed (MODE_INDEXING_ALL) the list uses the "also
                // found" wording instead of the plain nearby-users wording.
                if (statusState != 4) {
                    nearbyPeersView.setText(getString(R.string.videmic_nearby_users, ListFormatter.format(nearbyUsers)));
                }
                else {
                    nearbyPeersView.setText(getString(R.string.videmic_nearby_also_found, ListFormatter.format(nearbyUsers)));
                }
            }
        }
        else {
            nearbyPeersView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the fragment from three cases: the intent carries a "videolist" extra, the app is in
     * ad mode, or neither. It then either reloads the current video list or replaces the fragment
     * in R.id.container.
     */
    public final void updateContent() {

        Fragment fragment;
        if (getIntent().hasExtra("videolist")) {
            fragment = VideoListFragment.newInstance("p2p_videos", null);
            Bundle args = fragment.getArguments();
            args.putStringArrayList("videolist", getIntent().getStringArrayListExtra("videolist"));
            // The list, its type value 2 and the category are copied from the intent into the new
            // fragment's arguments.
            args.putInt("videolist_type", 2);
            args.putString("category", getIntent().getStringExtra("category"));

            // Only a result of 2 hides the peer line here; any other result leaves showPeers as it
            // was.
            int downloadState = ConnectivityHelper.checkDownloadState(database, true);
            if (downloadState == 2) {
                showPeers = false;
            }
        }
        else if (AppPrefs.isAdMode()) {
            showPeers = false;
            List<?> videos = database.readVideos(database.queryP2pPeerVideos(), false);

            // With no peer videos, an onboarding message with a spinning refresh indicator is
            // shown instead of an empty list.
            if (videos.isEmpty()) {
                String text1 = getString(R.string.videmic_nearby_advertiser_offline_download_updating);
                fragment = CategoryOnboardingFragment.newInstance(R.drawable.event_onboarding_2, text1);

                CategoryOnboardingFragment typed = (CategoryOnboardingFragment) fragment;
                SwipeRefreshLayout refreshLayout = typed.refreshLayout;
                // The layout can be missing on a fragment that was just created, so the refreshing
                // flag is set on the fragment instead.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(true);
                }
                else {
                    typed.refreshing = true;
                }
            }
            else {
                fragment = VideoListFragment.newInstance("advertiser_videos", null);
            }
        }
        else {
            showPeers = false;
            List<?> videos = database.readVideos(database.queryP2pPeerVideos(), false);

            // Applies only on API 29 (Q), on devices whose manufacturer name does not contain
            // "google", unless the "app_force_offline_download" preference is set. In that case a
            // Wi-Fi help message replaces the list, even when peer videos exist.
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) &&
                    !Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("google") &&
                    !AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("app_force_offline_download", false)) {

                String text1 = getString(R.string.videmic_wifi_connect_bug_message);
                fragment = CategoryOnboardingFragment.newInstance(R.drawable.onboarding_no_videos, text1);
                fragment.getArguments().putInt("show_more_size", 12);
                fragment.getArguments().putInt("show_more_text_color", getResources().getColor(R.color.dark_blue));

                CategoryOnboardingFragment typed = (CategoryOnboardingFragment) fragment;
                // The "show more" link on this message opens the Wi-Fi help through
                // NearbyWifiHelpClickListener.
                typed.showMoreListener = new NearbyWifiHelpClickListener(this);
                typed.showMoreText = getString(R.string.videmic_wifi_connect_bug_button);
            }
            else if (videos.isEmpty()) {
                // Shown only once advertiserScanPending is false and checkDownloadState(database,
                // false) returns 2; the refresh action is a RefreshClickListener and the action
                // text is cleared.
                if (!advertiserScanPending && ConnectivityHelper.checkDownloadState(database, false) == 2) {
                    String text2 = getString(R.string.videmic_nearby_advertiser_message);

                    fragment = CategoryOnboardingFragment.newInstance(R.drawable.onboarding_no_videos_happy, text2);
                    ((CategoryOnboardingFragment) fragment).actionListener = new RefreshClickListener((CategoryOnboardingFragment) fragment);
                    ((CategoryOnboardingFragment) fragment).actionText = null;
                }
                else if (advertiserNotFound) {
                    // Same layout as the advertiser message, but with a NearbyRefreshClickListener
                    // as its action.
                    String text2 = getString(R.string.videmic_nearby_advertiser_not_found);

                    fragment = CategoryOnboardingFragment.newInstance(R.drawable.onboarding_no_videos, text2);
                    ((CategoryOnboardingFragment) fragment).actionListener = new NearbyRefreshClickListener((CategoryOnboardingFragment) fragment);
                    ((CategoryOnboardingFragment) fragment).actionText = null;
                }
                else {
                    // The fallback while advertiser videos are still expected: a spinner, plus a
                    // NearbyStartRunnable posted after 15 s. onDestroy removes that runnable if it
                    // has not run yet.
                    String text3 = getString(R.string.videmic_nearby_advertiser_updating);

                    fragment = CategoryOnboardingFragment.newInstance(R.drawable.event_onboarding_2, text3);

                    CategoryOnboardingFragment typed = (CategoryOnboardingFragment) fragment;
                    SwipeRefreshLayout refreshLayout = typed.refreshLayout;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(true);
                    }
                    else {
                        typed.refreshing = true;
                    }

                    // Each call that reaches this branch posts another runnable; they are not
                    // merged.
                    handler.postDelayed(new NearbyStartRunnable(this), ADVERTISER_SCANNING_DURATION);
                }
            }
            else {
                // Videos have arrived, so an earlier "not found" result is cleared.
                advertiserNotFound = false;
                fragment = VideoListFragment.newInstance("advertiser_videos", null);
            }

        }

        // When both the old and the new fragment are video lists, the new one is thrown away and
        // the current list reloads in place. The reload waits until its adapter exists.
        if ((fragment instanceof VideoListFragment) && (currentFragment != null) && (currentFragment instanceof VideoListFragment)) {
            VideoListFragment videoListFragment = (VideoListFragment) currentFragment;
            if (videoListFragment.videoAdapter != null) {
                videoListFragment.reloadVideos();
            }

        }
        else {
            // Slides only when a current fragment exists and the kind changes. For example,
            // onboarding to video list slides, while onboarding to onboarding is replaced with no
            // animation.
            boolean slide = (currentFragment != null) && ((((currentFragment instanceof VideoListFragment)) && !(fragment instanceof VideoListFragment)) ||
                    (!(currentFragment instanceof VideoListFragment) && ((fragment instanceof VideoListFragment))));

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (slide) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }

            transaction.replace(R.id.container, fragment);
            // updateContent also runs from broadcasts, which can arrive after the state is saved;
            // commit() would throw IllegalStateException then, and this call does not.
            transaction.commitAllowingStateLoss();

            // Only set when the fragment really replaced the old one, so the reload path keeps
            // pointing at the list on screen.
            currentFragment = fragment;
        }

    }

    /**
     * "videos_updated" and "update_nearby" rebuild both the content and the status;
     * "update_nearby_state" redraws only the status and peer lines.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case "videos_updated": {
                    updateContent();
                    showStatus(statusText);
                    break;
                }
                case "update_nearby": {
                    updateContent();
                    showStatus(statusText);
                    break;
                }
                case "update_nearby_state": {
                    showStatus(statusText);
                    break;
                }
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide-on-scroll of the action bar below works only in overlay mode.
        supportRequestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_nearby);
        // The database and handler must exist before updateContent runs at the end of onCreate,
        // since it queries the database and may post to the handler.
        database = new VidemicDatabase(this);
        handler = new Handler();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHideOnContentScrollEnabled(true);

        setTitle(R.string.videmic_norlalor);

        statusInfoView = (TextView) findViewById(R.id.p2p_status_info);
        nearbyPeersView = (TextView) findViewById(R.id.p2p_status_nearby_peers);

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("videos_updated");
        updateFilter.addAction("update_nearby");
        updateFilter.addAction("update_nearby_state");

        // Registered here and unregistered in onDestroy, so broadcasts reach the screen while it
        // is only paused or stopped too.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateFilter);

        SharedPreferences.Editor editor = AppPrefs.editPrefs();
        // Stores 0, the time value of new Date(0L), as the setup-complete time.
        editor.putLong("videmic_setup_complete_time", new Date(0L).getTime());
        editor.apply();

        AppPrefs.setOnboardingEnabled("onboarding_nearby", false);

        AppPrefs.editPrefs().remove("onboarding_scan_result_timeout").apply();

        // Marks the screen as open; onDestroy sets it back to false.
        AppPrefs.editPrefs().putBoolean("videmic_nearby_enabled", true).apply();

        // Set before the first updateContent, so the advertiser-message branch is skipped and the
        // updating branch runs unless advertiserNotFound is set.
        advertiserScanPending = true;

        updateContent();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The service may not exist, so it is checked for null before it is told to refresh its
        // state.
        VidemicService service = VidemicApplication.instance.service;
        if (service != null) {
            service.refreshState(false);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // Drops a pending NearbyStartRunnable, which would otherwise update this destroyed screen.
        handler.removeCallbacksAndMessages(null);

        AppPrefs.editPrefs().putBoolean("videmic_nearby_enabled", false).apply();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Only the home button is handled, and it finishes this screen; other items return false
        // without calling super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // ensureService runs before the service is read, yet the service can still be null
        // afterwards, so the check is needed.
        VidemicApplication.instance.ensureService();

        final VidemicService service = VidemicApplication.instance.service;
        if (service != null) {

            /*
             * Reset the P2P connection state while no peer videos are known
             */
            List<?> videos = database.readVideos(database.queryP2pPeerVideos(), false);
            // With no peer videos known, the service is reset and the state is set to connecting;
            // statusText is left as it is.
            if (videos.isEmpty()) {
                service.resetState();
                statusState = MODE_CONNECTING;
            }
        }

        // Redraws on every resume, because broadcasts may have changed the static status while the
        // screen was not in front.
        updateContent();
        showStatus(statusText);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

}
