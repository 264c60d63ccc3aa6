/*
 * Shows one program group as a list and opens the video list when an entry is tapped. The pager
 * sets group and source directly. When Android re-creates the fragment those fields are null, so
 * onCreate rebuilds them from the channel tag and page index in the arguments. A local receiver
 * registered in onCreate and removed in onDestroy redraws the list when favorites change.
 */
package program.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.db.Venue;
import app.db.VidemicDatabase;
import de.talbelor.activities.VideoListActivity;
import app.videos.Video;

import java.util.ArrayList;

public class ProgramListFragment extends ListFragment {

    public BroadcastReceiver updateReceiver;
    public Venue source;

    public ProgramAdapter adapter;
    public ProgramGroup group;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        getListView();
        getListView().setHapticFeedbackEnabled(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Nested scrolling lets the list cooperate with a scrolling parent layout.
        ViewCompat.setNestedScrollingEnabled(getListView(), true);
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        ProgramEntry entry = adapter.getItem(position);
        // Guards a position that no longer maps to an entry.
        if (entry == null)
            return;

        // Entries with their own videos pass those hashes. A live entry without videos instead
        // collects every channel video whose title contains the entry title. For example,
        // "Keynote" matches "Keynote (live)". Other entries do nothing.
        if (entry.videos.size() > 0) {
            Intent intent = new Intent(requireActivity(), VideoListActivity.class);

            // The hashes are passed as a new ArrayList because putStringArrayListExtra needs an
            // ArrayList.
            intent.putStringArrayListExtra("videolist", new ArrayList(entry.videos));
            intent.putExtra("tag", source.tag);
            intent.putExtra("ticket_url", entry.url);
            intent.putExtra("title", entry.title);

            startActivity(intent);
        } else if (entry.live) {
            VidemicDatabase repository = new VidemicDatabase(requireContext());
            ArrayList videos = repository.readVideos(repository.queryVideosByTag(source.tag, null), false);

            ArrayList liveVideoIds = new ArrayList();

            for (Video video : (ArrayList<Video>) videos) {
                if (video.title.contains(entry.title))
                    liveVideoIds.add(video.fingerprint.hash);
            }

            Intent intent = new Intent(requireActivity(), VideoListActivity.class);

            intent.putStringArrayListExtra("videolist", liveVideoIds);

            // Only the live path sends a group name, since its list is built by title match.
            intent.putExtra("videolist_group", entry.title);
            intent.putExtra("tag", source.tag);
            intent.putExtra("ticket_url", entry.url);
            intent.putExtra("title", entry.title);

            startActivity(intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (group == null) {
            // Re-created by Android: the same page of the channel's program, as the pager builds it.
            source = new VidemicDatabase(requireContext()).getChannelByTag(requireArguments().getString("extra_channel"));
            // The page index refers to the order rebuildPages produces now, with favorites first
            // when any exist.
            group = (ProgramGroup) new ProgramPagerAdapter(source, source.programSections, requireActivity()).pages.get(requireArguments().getInt("page"));
        }
        // Each creation makes a new adapter, which also opens its own database instance.
        adapter = new ProgramAdapter(group, requireActivity());
        setListAdapter(adapter);

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registers only this action, so other actions never arrive here.
                switch (intent.getAction()) {
                    case "videmic_program_update":
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("videmic_program_update");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate. Both calls must stay paired so the receiver does
        // not outlive the fragment.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(updateReceiver);
    }

}
