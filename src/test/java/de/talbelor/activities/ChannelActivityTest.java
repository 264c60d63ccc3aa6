package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.channels.ChannelProgramFragment;
import app.channels.VideoListFragment;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.VideoHash;
import app.videos.Video;

import de.talbelor.R;
import de.talbelor.Start;

import program.list.ProgramListFragment;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {

    static final String PROGRAM = "{\"sections\":[{\"title\":\"Friday\",\"entries\":["
            + "{\"id\":\"e1\",\"title\":\"Opening\",\"videos\":[\"hash-a\",\"hash-b\"]},{\"id\":\"e2\",\"title\":\"Talk\"}]},"
            + "{\"title\":\"Saturday\",\"entries\":[{\"id\":\"e3\",\"title\":\"Concert\"}]}]}";

    public static Venue channel(String tag, String program) {
        return new Venue("Harbour Fest", tag, "music", new ArrayList(), new ArrayList(), true, 1, new Date(),
                "By the water", "Maps:https://maps.example/harbour,Web:https://harbour.example,Radio:https://radio.example", false, program, 10, 2, new Date(), new Date(),
                false, "", "", 0, "", "", null);
    }

    @Test
    public void channelPagerShowsProgramPagesStarsAnEntryAndOpensItsVideos() {
        new VidemicDatabase(RuntimeEnvironment.getApplication()).saveChannel(channel("harbour", PROGRAM));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra("extra_channel", "harbour");
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        ChannelActivity activity = controller.get();

        // Without a "Buy Ticket" link the ticket row tells that the sale has not started.
        activity.findViewById(R.id.channel_ticket).performClick();
        assertEquals(activity.getString(R.string.videmic_ticket_sale_not_started_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ViewPager channelPager = activity.findViewById(R.id.channel_pager);
        assertEquals(3, channelPager.getAdapter().getCount());
        channelPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ChannelProgramFragment program = (ChannelProgramFragment) activity.getSupportFragmentManager().getFragments().get(1);
        ViewPager pages = (ViewPager) program.findViewCached(R.id.pager);
        assertEquals(2, pages.getAdapter().getCount());

        ProgramListFragment friday = (ProgramListFragment) ((FragmentStatePagerAdapter) pages.getAdapter()).instantiateItem(pages, 0);
        friday.adapter.getView(1, null, friday.getListView()).findViewById(R.id.favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(activity.getString(R.string.videmic_program_favorites), pages.getAdapter().getPageTitle(0));

        friday.onListItemClick(friday.getListView(), null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getStringArrayListExtra("videolist").size());

        // Turned: Android re-creates the screen and its pages from their saved state.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        program = (ChannelProgramFragment) activity.getSupportFragmentManager().getFragments().get(1);
        pages = (ViewPager) program.findViewCached(R.id.pager);
        friday = (ProgramListFragment) ((FragmentStatePagerAdapter) pages.getAdapter()).instantiateItem(pages, 1);
        friday.onListItemClick(friday.getListView(), null, 0, 0);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("videolist").size());
        VideoListFragment videos = (VideoListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertNotNull(videos.getListView().findViewById(R.id.sort_items));
        channelPager = activity.findViewById(R.id.channel_pager);

        channelPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio", ((TextView) activity.findViewById(R.id.channel_social_1)).getText().toString());
    }

    @Test
    public void videosTabSortsByTheHeaderChoiceAndSelectsAll() throws Exception {
        VidemicDatabase database = new VidemicDatabase(RuntimeEnvironment.getApplication());
        database.saveChannel(channel("harbour", ""));
        database.insertVideo(new Video(new VideoHash("hash-b"), new Date(), 9, new Date(), "Ann", "ann", "Beta", "harbour", "music", 1), false, false);
        database.insertVideo(new Video(new VideoHash("hash-a"), new Date(), 1, new Date(), "Ann", "ann", "Alpha", "harbour", "music", 1), false, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra("extra_channel", "harbour");
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        Start.settle();
        VideoListFragment videos = (VideoListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Spinner sort = videos.getListView().findViewById(R.id.sort_items);

        for (int position : new int[]{0, 1}) {
            sort.setSelection(position);
            Start.settle();
            assertEquals(position == 0 ? "Alpha" : "Beta", videos.videoAdapter.getVideoAt(0).title);
        }
        ListView list = videos.getListView();
        list.setItemChecked(list.getHeaderViewsCount(), true);
        AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        actions.onActionItemClicked(ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(R.id.select_all));
        assertEquals(2, list.getCheckedItemCount());
    }
}
