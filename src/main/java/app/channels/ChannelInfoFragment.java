package app.channels;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.collections.Intrinsics;
import app.db.VidemicDatabase;
import app.db.Venue;
import de.talbelor.R;
import kotlin.Pair;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows a channel's description and its social links. The channel is looked up by the
 * "extra_channel" tag.
 */
public class ChannelInfoFragment extends Fragment {
    public final LinkedHashMap viewCache = new LinkedHashMap<Integer, View>();

    public ChannelInfoFragment() {
        super(R.layout.fragment_channel_info);
    }

    public static final int UNUSED_INDEX = 0;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter("view", view);
        VidemicDatabase database = new VidemicDatabase(requireContext());
        BaseBundle r = getArguments();
        String tag = r != null ? r.getString("extra_channel") : null;
        Venue channel = database.getChannelByTag(tag);
        if (channel != null) {
            TextView[] social_boxes = {
                (TextView) findViewCached(R.id.channel_social_0),
                (TextView) findViewCached(R.id.channel_social_1),
                (TextView) findViewCached(R.id.channel_social_2)
            };
            ((TextView) findViewCached(R.id.channel_description)).setText(channel.description);
            int element = UNUSED_INDEX;
            for (Pair<String, URL> link : (List<Pair<String, URL>>) channel.links) {
                String title = link.getFirst();
                URL url = link.getSecond();
                // Don't show link to buy ticket and maps
                if (Intrinsics.areEqual(title, "Buy Ticket") || Intrinsics.areEqual(title, "Maps")) {
                    continue;
                }

                // Links whose title names a video service are skipped. Each link that is shown
                // fills the next box in order, as long as a box is left.
                if (database.getVideoService(title) == null && element < social_boxes.length) {
                    social_boxes[element].setVisibility(View.VISIBLE);
                    // URL and title are HTML-escaped, so quotes or angle brackets in them cannot
                    // break the anchor markup.
                    social_boxes[element].setText(Html.fromHtml("<a href='" + TextUtils.htmlEncode(String.valueOf(url))
                            + "'><b>" + TextUtils.htmlEncode(String.valueOf(title)) + "</b></a>"));
                    // Without this the link inside the TextView does not respond to taps.
                    social_boxes[element].setMovementMethod(LinkMovementMethod.getInstance());
                    element++;
                }
            }
        }
    }

    /**
     * Only successful lookups are cached, so an id that was not found is searched again next time.
     * Returns null while there is no view.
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
        // Clearing the cache makes later lookups search the new view again instead of returning views cached
        // earlier.
        viewCache.clear();
    }
}
