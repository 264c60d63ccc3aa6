package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.channels.ChannelsFragment;
import app.channels.ProfileFragment;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.tracking.TrackingController;
import app.videos.Video;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.talbelor.BackendStandIn;
import de.talbelor.R;
import de.talbelor.Start;
import de.talbelor.VidemicApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen and what a person reaches from it: its menu, its tabs, search and ticket registration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // channel icons decode as on a device (the legacy shadows lack SDK 35's file decoder)
public class MainActivityTest {

    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    private VidemicDatabase database;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppPrefs.editPrefs().putBoolean("firstStart", false).commit();
        database = new VidemicDatabase(VidemicApplication.instance);
        for (String title : new String[]{"Harbour concert", "Night market"}) {
            database.insertVideo(new Video(new VideoHash("hash-" + title.length()), new Date(), 3, new Date(),
                    "Ann", "ann", title, "harbour", "recommended", 0), false, false);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Class<?> started() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? null : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Fragment tab(int id) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(id);
        Start.settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void menuActionsOpenTheirScreensAndThePlaylistItemNeedsRows() throws Exception {
        Object[][] actions = {{R.id.settings, SettingsActivity.class}, {R.id.search, SearchActivity.class},
                {R.id.business_mode, ChannelModeSetupActivity.class}, {R.id.share_app, ShareAppActivity.class},
                {R.id.blacklist, BlackListActivity.class}};
        for (Object[] action : actions) {
            assertTrue(shadowOf(activity).clickMenuItem((Integer) action[0]));
            assertEquals(action[1], started());
        }
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.playlist).isVisible());
        shadowOf(activity).clickMenuItem(R.id.playlist);
        assertEquals(activity.getString(R.string.playlist_empty), ShadowToast.getTextOfLatestToast());

        database.helper.getWritableDatabase().execSQL(
                "INSERT INTO playlist (video_id, position) SELECT _id, 0 FROM videos WHERE fingerprint = 'hash-15'");
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.playlist).isVisible());
        shadowOf(activity).clickMenuItem(R.id.playlist);
        assertEquals(VideoPlayerActivity.class, started());
    }

    @Test
    public void confirmQueueDialogShowsOnceAndLogoutReturnsToTheIntro() throws Exception {
        MainActivity.sendLocalBroadcast(activity, "display_confirmqueue_full");
        Start.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        MainActivity.sendLocalBroadcast(activity, "display_confirmqueue_full");
        Start.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AppPrefs.setDisplayName("Ann");
        shadowOf(activity).clickMenuItem(R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(AppPrefs.getPrefs(activity).getBoolean("firstStart", false));
        assertEquals("", AppPrefs.getDisplayName());
        assertEquals(DemoActivity.class, started());
    }

    @Test
    public void channelsTabListsSectionsSubscribesOpensAChannelAndRefreshes() throws Exception {
        for (String tag : new String[]{"harbour", "market"}) {
            database.saveChannel(new Venue(tag + " title", tag, "music", new ArrayList(), new ArrayList(), false, 0,
                    new Date(), "", "", false, "", 2, 1, new Date(), new Date(), false, "", "", 0, "", "", ""));
        }
        ChannelsFragment channels = (ChannelsFragment) tab(R.id.navigation_channels);
        ListView list = channels.requireView().findViewById(R.id.list);
        String screen = Start.screen(list, "");
        assertTrue(screen, screen.contains("harbour title") && screen.contains("market title"));

        int row = list.getHeaderViewsCount() + 2;  // header view, empty section's title, next title, a channel
        Venue venue = (Venue) list.getItemAtPosition(row);
        // Not always visible, so not subscribed on its first save: the row's toggle subscribes it.
        TextView subscribe = list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.subscribe);
        subscribe.performClick();
        assertEquals(venue.tag, database.getChannels(true).get(0).tag);
        assertEquals(activity.getString(R.string.videmic_unsubscribe), subscribe.getText().toString());
        shadowOf(TrackingController.workerThread.getLooper()).idle();
        assertEquals(Arrays.asList(venue.tag), backend.store.subscriptions.get(AppPrefs.getTagName()));

        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class, classOf(intent));
        assertEquals(venue.tag, intent.getStringExtra("extra_channel"));

        SwipeRefreshLayout swipe = channels.requireView().findViewById(R.id.swiperefresh);
        swipe.setRefreshing(true);  // a pull shows the spinner and calls onRefresh
        channels.onRefresh();  // the stand-in's channel joins the list
        int seeded = -1;
        for (int wait = 0; wait < 10 && seeded < 0; wait++) {
            Start.settle();
            for (int i = 0; i < list.getCount(); i++) {
                seeded = list.getItemAtPosition(i) instanceof Venue && ((Venue) list.getItemAtPosition(i)).tag.equals("demo") ? i : seeded;
            }
        }
        assertFalse(swipe.isRefreshing());
        shadowOf(list).performItemClick(seeded); // the seeded channel opens on its program
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Start.settle();
        String page = Start.screen(channel.getWindow().getDecorView(), "");
        assertTrue(page, page.contains("Demo Channel") && page.contains("Friday"));
    }

    @Test
    public void profileTabRegistersATicketAndThenShowsItsNumber() throws Exception {
        ProfileFragment profile = (ProfileFragment) tab(R.id.navigation_profile);
        profile.requireView().findViewById(R.id.button_register).performClick();
        RegisterWithTicketActivity register = Robolectric.buildActivity(RegisterWithTicketActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        register.emailInput.setText("ann@example.org"); // no ticket at the backend
        register.findViewById(R.id.button_register_ticket).performClick();
        Start.settle();
        assertFalse(AppPrefs.getPrefs(register).getBoolean("videmic_user_verified", false));
        assertFalse(register.isFinishing());
        assertTrue(Start.screen(register.getWindow().getDecorView(), "").contains(register.getString(R.string.videmic_invalid_email)));

        backend.store.registerTicket("ann@example.org");
        register.findViewById(R.id.button_register_ticket).performClick();
        Start.settle();
        assertTrue(register.isFinishing());
        profile.onResume();
        String screen = Start.screen(profile.requireView(), "");
        assertTrue(screen, screen.contains("ann@example.org"));
    }

    @Test
    public void searchFromTheMenuListsTheMatchingTitles() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView results = search.findViewById(R.id.search_results);

        ((EditText) search.findViewById(R.id.search_query)).setText("  ");
        assertEquals(0, results.getCount());
        ((EditText) search.findViewById(R.id.search_query)).setText("CONCERT");
        assertEquals(1, results.getCount());
        ((EditText) search.findViewById(R.id.search_query)).setText("a");
        assertEquals(2, results.getCount());
        shadowOf(results).performItemClick(0);
        assertEquals(VideoPlayerActivity.class, classOf(shadowOf(search).getNextStartedActivity()));
    }
}
