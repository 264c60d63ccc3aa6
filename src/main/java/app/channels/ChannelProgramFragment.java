/*
 * Shows the program of one channel as tabbed pages and rebuilds them when a program update is
 * broadcast. The channel tag comes from the "extra_channel" argument and is looked up in the
 * database. A ProgramPagerAdapter is built and attached to the pager only when the channel has a
 * program. A ProgramUpdateReceiver is registered on each view creation and unregistered in
 * onDestroyView, so the registration lasts as long as the view.
 */
package app.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.collections.Intrinsics;
import app.db.VidemicDatabase;
import app.db.Venue;
import com.google.android.material.tabs.TabLayout;
import de.talbelor.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import program.list.ProgramData;
import program.list.ProgramPagerAdapter;

import java.util.LinkedHashMap;

public class ChannelProgramFragment extends Fragment {
    /**
     * Maps view ids to views found in the current view; cleared in onDestroyView.
     */
    public final LinkedHashMap viewCache = new LinkedHashMap<Integer, View>();

    public ChannelProgramFragment() {
        super(R.layout.fragment_channel_program);
    }

    public static final int UNUSED_INDEX = 0;
    /**
     * Kept in a field so onDestroyView can unregister the same instance that onViewCreated
     * registered.
     */
    public BroadcastReceiver receiver;
    /**
     * Shared with ProgramUpdateReceiver, which calls rebuildPages on it; it stays null when the
     * channel has no program.
     */
    public ProgramPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter("inflater", inflater);
        // The layout id passed to the constructor makes the superclass inflate
        // fragment_channel_program here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter("view", view);
        Context context = requireContext();
        VidemicDatabase database = new VidemicDatabase(context);
        BaseBundle r = getArguments();
        // Without arguments the tag is null, and the result then depends on how getChannelByTag
        // handles a null tag.
        String channel = r != null ? r.getString("extra_channel") : null;
        Venue venue = database.getChannelByTag(channel);

        // A missing channel or one without a program leaves the pager and tabs untouched.
        if (venue != null && venue.hasProgram) {
            FragmentActivity host = requireActivity();
            ProgramData programData = venue.programSections;
            adapter = new ProgramPagerAdapter(venue, programData, host);
            ViewPager pager = (ViewPager)(findViewCached(R.id.pager));
            ProgramPagerAdapter adapter = this.adapter;
            if (adapter != null) {
                pager.setAdapter(adapter);
                TabLayout tabs = (TabLayout) findViewCached(R.id.tabs);
                // The first color is used for unselected tabs and the second for the selected tab.
                int color1 = getResources().getColor(R.color.dark_blue);
                int color2 = getResources().getColor(R.color.light_blue);
                tabs.getClass();
                tabs.setTabTextColors(color1, color2);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            }
        }

        receiver = new ProgramUpdateReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        // Only the "videmic_program_update" action is delivered, through the app-local broadcast
        // manager rather than a system-wide broadcast.
        intentFilter.addAction("videmic_program_update");
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(requireContext());
        BroadcastReceiver broadcastReceiver = receiver;
        if (broadcastReceiver != null) {
            localBroadcast.registerReceiver(broadcastReceiver, intentFilter);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("broadcastReceiver");
            throw null;
        }
    }

    /**
     * Same caching rule as ChannelInfoFragment: only views that are found are stored, and null is
     * returned while there is no view.
     */
    public final View findViewCached(int i) {
        LinkedHashMap viewCache = this.viewCache;
        View cached_view = (View)viewCache.get(i);
        if (cached_view == null) {
            View c_view = getView();
            if (c_view == null) {
                cached_view = null;
            } else {
                cached_view = c_view.findViewById(i);
                if (cached_view == null) {
                    cached_view = null;
                } else {
                    viewCache.put(i, cached_view);
                }
            }
        }

        return cached_view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache makes later lookups search the new view again.
        viewCache.clear();
        // Each view creation registers its own receiver, so it goes with the view.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        }
    }
}
