/*
 * Hosts the app's main screen. A bottom navigation bar swaps three fragments in one container. The
 * options menu launches other activities or runs a logout, and two broadcast receivers react to
 * app events. onCreate builds the database handle, the fragments and both receivers, and onDestroy
 * unregisters the receivers, so the two must stay paired. The resumed flag is set in onResume and
 * cleared in onPause: a videos_updated event that arrives while paused sets pendingVideosRefresh,
 * and the full-queue dialog appears only while resumed. onResume also deletes p2p requests with
 * mode 1 and, if any rows went, sends a local videos_updated broadcast.
 */
package de.talbelor.activities;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.analytics.EventLogger;
import app.channels.ChannelsFragment;
import app.channels.ProfileFragment;
import app.channels.VideoListFragment;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.DismissClickListener;
import app.helpers.OpenVideoClickListener;
import app.helpers.TimeConstants;
import app.rest.ConnectivityHelper;
import app.ui.InstallReferrerListener;
import app.ui.PlaceholderListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.talbelor.R;
import de.talbelor.VidemicApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.installreferrer.api.InstallReferrerClient;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, BottomNavigationView.OnNavigationItemSelectedListener {

    public static final int DEFAULT_INDEX = 0;

    /**
     * These fragments are created once in onCreate and reused by onNavigationItemSelected, so
     * switching tabs swaps the same instances instead of building new ones.
     */
    public VideoListFragment recommendedFragment;
    public ProfileFragment sessionHelper;
    public VidemicDatabase database;
    public ChannelsFragment navigationHelper;

    /**
     * True only between onResume and onPause; uiEventReceiver reads it to decide whether to defer
     * a refresh and whether the dialog may show.
     */
    public boolean resumed = false;
    /**
     * Set when a videos_updated broadcast arrives while paused; onResume clears it.
     */
    public boolean pendingVideosRefresh = false;

    /**
     * Built only when the checked_referrer preference is true, which is also its default when
     * unset.
     */
    public InstallReferrerClient installReferrerClient;

    /**
     * Registered with LocalBroadcastManager for more actions than it has cases; actions without a
     * case reach default and do nothing.
     */
    public final BroadcastReceiver uiEventReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "videos_updated":                    
                    if (!resumed) {
                        pendingVideosRefresh = true;
                    }
                    break;
                case "invalidate_menu":
                    MainActivity.this.invalidateOptionsMenu();
                    break;
                case "display_confirmqueue_full":
                    // The cursor is opened before the resumed check and closed after the whole
                    // branch, so it is closed whether or not the dialog shows; the dialog needs a
                    // query result with zero rows.
                    Cursor peers = database.queryVideosWithPeers();
                    if (resumed && peers.getCount() == 0) {
                        boolean force = intent.getBooleanExtra("force", false);

                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        long lastshown = p.getLong("new_videos_dialog_last_shown", Long.MAX_VALUE);

                        // The dialog shows when forced or once CACHE_TIMEOUT_MS has passed since
                        // the last showing. If the timeout were 60,000 ms and the last showing was
                        // at 1,000,000, a broadcast at 1,050,000 is skipped and one at 1,060,001
                        // shows it.
                        if (force || System.currentTimeMillis() > lastshown + TimeConstants.CACHE_TIMEOUT_MS) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // The time is stored before the dialog is built, so a repeat broadcast
                            // within the timeout is suppressed even while this dialog is still
                            // open.
                            prefs.edit().putLong("new_videos_dialog_last_shown", System.currentTimeMillis()).apply();

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.warning_confirmQueueFull_title);
                            // The message is formatted with the tab name that ConnectivityUtils
                            // returns for "new".
                            builder.setMessage(MainActivity.this.getString(R.string.warning_confirmQueueFull, ConnectivityUtils.getTabName(MainActivity.this, "new")));

                            // The negative button gets an OpenVideoClickListener built with this
                            // activity; the positive "later" button gets a DismissClickListener.
                            builder.setNegativeButton(R.string.store_or_delete_now, new OpenVideoClickListener(MainActivity.this));
                            builder.setPositiveButton(R.string.later, new DismissClickListener());

                            final AlertDialog dialog = builder.create();
                            dialog.show();
                            // getButton returns a button only after show() has built the dialog,
                            // so the grey colour must be set after it.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GRAY);
                        }
                    }
                    peers.close();

                    break;
                case "show_enable_distribution":
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered through ContextCompat as a non-exported context receiver, not with
     * LocalBroadcastManager, so broadcasts from sendLocalBroadcast never reach it; onDestroy
     * removes it with unregisterReceiver.
     */
    public final BroadcastReceiver videosUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "videos_updated":
                    if (VidemicApplication.instance.isInForeground()) {
                    }
                    break;
            }
        }
    };

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Goes on only when ConnectivityUtils accepts the request code and the requirements check
        // passes; with a hotspot enabled a toast replaces the NearbyActivity launch.
        if (ConnectivityUtils.handleActivityResult(requestCode, this)) {
            if (ConnectivityUtils.checkRequirements(true, this)) {
                if(ConnectivityHelper.isHotspotEnabled(this)) {
                    Toast.makeText(getApplicationContext(),R.string.videmic_tethering_prevents_videmic, Toast.LENGTH_LONG).show();
                } else {
                    // prepareNearby runs before NearbyActivity starts, in the same order as in
                    // onRequestPermissionsResult.
                    AppPrefs.prepareNearby();
                    startActivity(new Intent(MainActivity.this, NearbyActivity.class));
                }
            }
        }
    }

    /**
     * Null when the theme supplies no action bar, which is why onCreate and onCreateOptionsMenu
     * check it.
     */
    public ActionBar actionBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide-on-scroll of the action bar below works only in overlay mode.
        supportRequestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
        // setContentView follows the window feature request because features cannot be requested
        // once content is set.
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setSubtitle("");
            actionBar.invalidateOptionsMenu();

            actionBar.setHideOnContentScrollEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        // The database is created before the receivers are registered, because uiEventReceiver and
        // the menu callbacks query it.
        database = new VidemicDatabase(MainActivity.this);

        recommendedFragment = VideoListFragment.newInstance("recommended", null);
        navigationHelper = new ChannelsFragment();
        sessionHelper = new ProfileFragment();

        final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);
        findViewById(R.id.video_import).setOnLongClickListener(this);

        final FragmentManager fm = getSupportFragmentManager();
        // Only the recommended list is placed at start; replace swaps out whatever the container
        // holds.
        fm.beginTransaction().replace(R.id.fragment_container, recommendedFragment).commit();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("show_enable_distribution");
        intentFilter.addAction("show_storage_warning");
        intentFilter.addAction("videos_updated");
        intentFilter.addAction("blink_icon");
        intentFilter.addAction("blink_icon_on");
        intentFilter.addAction("blink_icon_off");
        intentFilter.addAction("invalidate_menu");
        intentFilter.addAction("display_confirmqueue_full");
        intentFilter.addAction("open_tab_new");
        intentFilter.addAction("open_tab_recommended");
        intentFilter.addAction("open_tab");
        intentFilter.addAction("show_p2p_status_indexing");
        intentFilter.addAction("show_p2p_status_indexing_new_peer");
        intentFilter.addAction("p2p_event");
        // Many of these actions have no case in uiEventReceiver and are received but ignored.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(uiEventReceiver, intentFilter);

        IntentFilter intentFilterRefresh = new IntentFilter();
        intentFilterRefresh.addAction("videos_updated");

        ContextCompat.registerReceiver(this, videosUpdatedReceiver, intentFilterRefresh, ContextCompat.RECEIVER_NOT_EXPORTED);

        ArrayList<Venue> subscriptions = database.getChannels(null);

        ArrayList<Venue> unpromotedSubscriptions = new ArrayList<Venue>();
        for (Venue subscription : subscriptions) {
            // Keeps sponsored subscriptions with status 1 whose SubscribeRecent count for their
            // tag is under 5: a count of 4 qualifies, 5 does not.
            if (subscription.sponsored && subscription.status == 1) {
                long count = database.getEventCount("SubscribeRecent", subscription.tag);
                if (count < 5){                    
                    unpromotedSubscriptions.add(subscription);
                }
            }
        }

        Random r = new Random();


        // While the preference is on, each creation with fewer than 3 recorded showings inserts
        // one row. Counts 0, 1 and 2 each add a row, so at most three creations are recorded.
        if (AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("onboarding_enabled_onboarding_nearby", false)
                && database.getEventCount("onboarding_nearby", "onboarding_nearby") < 3) {
            // count this showing of the nearby onboarding
            ContentValues values = new ContentValues();
            values.put("event", "onboarding_nearby");
            values.put("object_id", "onboarding_nearby");
            database.helper.getWritableDatabase().insert("event_counter", null, values);
        }

        if (AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("checked_referrer", true)) {
            installReferrerClient = InstallReferrerClient.newBuilder(MainActivity.this).build();
            // startConnection reports its result asynchronously to the InstallReferrerListener,
            // which receives this activity.
            installReferrerClient.startConnection(new InstallReferrerListener(MainActivity.this));
        }
    }

    /**
     * Each bottom navigation tab shows its fragment in the container of the recommended list.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.navigation_channels:
                fragment = navigationHelper;
                break;
            case R.id.navigation_profile:
                fragment = sessionHelper;
                break;
            // Any other item id, including the recommended tab, falls back to recommendedFragment.
            default:
                fragment = recommendedFragment;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        // Returning true makes the bar display the tapped item as selected.
        return true;
    }

    /**
     * Sends through the same LocalBroadcastManager that uiEventReceiver is registered with.
     */
    public static void sendLocalBroadcast(Context context, String intentName) {
        // The Intent carries only the action, so receivers that read extras such as force get
        // their defaults, here false.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intentName));
    }

    @Override
    public void onClick(final View v) {

    }

    @Override
    public final boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.video_import:
                // onboarding prompt that points at the import button; it is shown only when the
                // import view exists and not while one is already showing.
                // Sizes are in dp scaled by density. At density 2.0 the title is 52 px and the
                // text width cap is 600 px. As an ARGB int, -1 is opaque white.
                new MaterialTapTargetPrompt.Builder(this)
                        .setTarget(R.id.video_import)
                        .setPrimaryText(getString(R.string.videmic_onbaord_import_title))
                        .setSecondaryText(getString(R.string.videmic_onboard_import))
                        .setPrimaryTextColour(-1)
                        .setSecondaryTextColour(-1)
                        .setPrimaryTextSize(getResources().getDisplayMetrics().density * 26.0F)
                        .setFocalPadding(60.0F)
                        .setMaxTextWidth(getResources().getDisplayMetrics().density * 300.0F)
                        .setBackgroundColour(getResources().getColor(R.color.dark_blue))
                        .setPromptStateChangeListener(new PlaceholderListener())
                        .show();

                // The import onboarding flag is turned off as soon as the prompt is shown.
                AppPrefs.setOnboardingEnabled("import", false);
                return true;
            // Any other long-pressed view shows its content description as a short toast.
            default:
                Toast.makeText(MainActivity.this, v.getContentDescription(), Toast.LENGTH_SHORT).show();
                return true;
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (actionBar != null) {
            if (AppPrefs.isSharingEnabled()) {
                actionBar.setLogo(R.drawable.ic_actionbar);
            } else {
                actionBar.setLogo(R.drawable.ic_actionbar);
            }
        }

        // Returning true lets the inflated menu be displayed.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Each receiver is removed from the manager it was registered with: the local one from
        // LocalBroadcastManager, the other from this context.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(uiEventReceiver);
        unregisterReceiver(videosUpdatedReceiver);
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("extra_update_tabs")) {
            
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                // The extra selects the user mode of the settings screen.
                settings.putExtra("videmic_settings_mode", "videmic_settings_mode_user");
                startActivity(settings);
                return true;
            case R.id.search:
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
                return true;
            case R.id.business_mode:
                startActivity(new Intent(MainActivity.this, ChannelModeSetupActivity.class));
                return true;
            case R.id.share_app:
                startActivity(new Intent(MainActivity.this, ShareAppActivity.class));
                return true;
            case R.id.playlist:
                // The player opens only if the playlist query returns rows; otherwise a toast is
                // shown, and the cursor is closed on both paths.
                Cursor cursor = database.queryPlaylistVideos();
                if (cursor.getCount() == 0) {
                    Toast.makeText(MainActivity.this, R.string.playlist_empty, Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent(MainActivity.this, VideoPlayerActivity.class);
                    i.setAction("playlist");

                    startActivity(i);
                }
                cursor.close();

                return true;
            case R.id.logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.videmic_logout_title);
                // Confirming logout records a Logout event, resets firstStart and the verification
                // flag, and clears the display name. It then deletes the profile image file if
                // present, removes linkedAccount from the default preferences and opens
                // DemoActivity.
                builder.setPositiveButton(R.string.videmic_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        VidemicApplication application = (VidemicApplication) MainActivity.this.getApplicationContext();
                        EventLogger events = application.metrics;
                        JSONObject event = new JSONObject();
                        try {
                            event.put("Type", "Logout");
                        } catch (JSONException e) {
                            // put with a non-null key and a string value does not throw in
                            // practice; the checked exception is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                        events.appendToLog(event);

                        // Each flag uses its own editor and apply, so the two writes are committed
                        // separately.
                        AppPrefs.editPrefs().putBoolean("firstStart", true).apply();
                        AppPrefs.editPrefs().putBoolean("videmic_user_verified", false).apply();
                        AppPrefs.setDisplayName("");

                        File image = AppPrefs.getProfileImageFile();
                        if (image.exists()) {
                            image.delete();
                        }

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        preferences.edit().remove("linkedAccount").apply();

                        MainActivity.this.startActivity(new Intent(MainActivity.this, DemoActivity.class));
                    }
                });
                // A null listener still dismisses the dialog, so cancel only closes it.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return true;
            case R.id.blacklist:
                startActivity(new Intent(MainActivity.this, BlackListActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Clearing the flag here makes later videos_updated broadcasts set pendingVideosRefresh
        // and blocks the full-queue dialog.
        resumed = false;

    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after invalidate_menu triggers
        // invalidateOptionsMenu. This keeps the playlist entry's visibility in step with whether
        // the playlist query returns rows.
        MenuItem playlist = menu.findItem(R.id.playlist);
        // The item may be missing from the menu, in which case no query is made.
        if (playlist != null) {
            Cursor cursor = database.queryPlaylistVideos();
            if (cursor.getCount() == 0) {
                playlist.setVisible(false);
            } else {
                playlist.setVisible(true);
            }
            cursor.close();
        }

        return true;
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same chain as onActivityResult: a handled result and passed requirements lead to
        // prepareNearby and NearbyActivity, but without the hotspot check.
        if (ConnectivityUtils.handlePermissionResult(requestCode, grantResults, this, false)) {
            if (ConnectivityUtils.checkRequirements(true, this)) {
                AppPrefs.prepareNearby();
                startActivity(new Intent(MainActivity.this, NearbyActivity.class));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        VidemicApplication application = VidemicApplication.instance;
        // Synchronizing on the application object serializes ensureService with any other code
        // that locks the same instance.
        synchronized (application) {
            application.ensureService();
        }

        resumed = true;

        // Opening the main screen resets the friend notification counter to 0.
        AppPrefs.editPrefs().putInt("friend_notification_counter", 0).apply();

        int cancelled = 0;
        try {
            // delete returns the number of rows removed; an SQLException leaves cancelled at 0, so
            // no broadcast is sent.
            cancelled = database.helper.getWritableDatabase().delete("p2p_requests", "mode = 1", null);
        } catch (SQLException e) {
            // nothing was cancelled
        }
        if (cancelled > 0) {
            // LocalBroadcastManager delivers this later on the main thread, when resumed is
            // already true, so uiEventReceiver does not set pendingVideosRefresh for it.
            MainActivity.sendLocalBroadcast(MainActivity.this, "videos_updated");
        }

        // The deferred refresh flag is consumed here, so a refresh missed while paused is handled
        // once per resume.
        if (pendingVideosRefresh) {
            pendingVideosRefresh = false;

            
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Every start leaves app_liveclippingmode false; it is written only when it was set.
        if (AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("app_liveclippingmode", false)) {
            AppPrefs.editPrefs().putBoolean("app_liveclippingmode", false).apply();
        }

    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
