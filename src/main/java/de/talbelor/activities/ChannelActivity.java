/*
 * Shows one channel: a header with name, icon and counts, a subscribe toggle, optional ticket and
 * map links, and a tabbed ViewPager filled by ChannelPagerAdapter. onCreate takes the channel tag
 * from the extra_channel string, or else from the id query parameter of the intent's data URI. It
 * loads the channel through VidemicDatabase.getChannelByTag and tints the toolbar, tabs and icons
 * with the channel's dominant color. If no channel is found, the views keep their layout defaults
 * and no pager adapter is set.
 */
package de.talbelor.activities;

import app.collections.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.db.Venue;
import app.db.VidemicDatabase;
import app.ui.ChannelLinkListener;
import app.ui.SubscribeToggleListener;
import app.ui.UrlOpenListener;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.talbelor.R;

import java.util.LinkedHashMap;

public final class ChannelActivity extends AppCompatActivity {
    public ChannelPagerAdapter pagerAdapter;

    public ChannelActivity() {
        super(R.layout.activity_channel);
    }

    @Override
    public final void onCreate(Bundle ob) {
        // The toolbar in the layout is the action bar, so the window must not supply one.
        setTheme(R.style.NoActionBar);
        super.onCreate(ob);

        Toolbar toolbar = (Toolbar) findCachedView(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Fails fast if setSupportActionBar left no action bar, since the up arrow is enabled on
        // it next.
        Intrinsics.checkNotNull(actionBar);

        actionBar.setDisplayHomeAsUpEnabled(true);

        ((TabLayout) findCachedView(R.id.channel_tabs)).setupWithViewPager((ViewPager) findCachedView(R.id.channel_pager), false);

        final VidemicDatabase db = new VidemicDatabase(this);
        // Held in a Ref so the same mutable holder can go to ChannelPagerAdapter, which reads its
        // element when it builds the video page.
        final Ref.ObjectRef<String> channelVariableKey = new Ref.ObjectRef<>();
        channelVariableKey.element = getIntent() != null ? getIntent().getStringExtra("extra_channel") : null;

        if (channelVariableKey.element == null) {
            // Deep-link fallback: a data URI with the query id=abc yields the tag abc.
            channelVariableKey.element = getIntent() != null && getIntent().getData() != null ? getIntent().getData().getQueryParameter("id") : null;
        }

        Venue channel = db.getChannelByTag(channelVariableKey.element);

        if (channel != null) {
            setTitle(channel.title);

            ((TextView) findCachedView(R.id.channel_name)).setText(channel.title);
            ((ImageView) findCachedView(R.id.channel_image)).setImageURI(Uri.fromFile(channel.getIconFile()));
            ((TextView) findCachedView(R.id.subscribe_stats))
                    .setText(channel.getSocialString(this, 2) + ", " + getString(R.string.videmic_video_group, channel.countVideos()));
            ((TextView) findCachedView(R.id.stats)).setText(channel.getSocialString(this, 1));

            // Sets the label from the venue's current featured flag before the toggle listener is
            // attached.
            updateSubscribeButton((TextView) findCachedView(R.id.subscribe), channel);

            ((TextView) findCachedView(R.id.subscribe)).setOnClickListener(new SubscribeToggleListener(channel, this, db));

            // The ticket link appears only for channels with status 1 and a ticket URL; in every
            // other case the row is hidden rather than left without a handler.
            if (channel.status == 1 && channel.ticketUrl != null) {
                ((TextView) findCachedView(R.id.channel_ticket)).setOnClickListener(new ChannelLinkListener(this, channel, channel.ticketUrl));
            } else {
                ((TextView) findCachedView(R.id.channel_ticket)).setVisibility(View.GONE);
            }

            if (channel.mapsUrl != null) {
                ((TextView) findCachedView(R.id.channel_map)).setOnClickListener(new UrlOpenListener(channel.mapsUrl, this));
            } else {
                ((TextView) findCachedView(R.id.channel_map)).setVisibility(View.GONE);
            }

            // One color drives the toolbar background, the tab strip and both link icons. The
            // value -1 is opaque white, used for the title, the tab text and the indicator.
            int dominantColor = channel.getDominantColor();

            ((Toolbar) findCachedView(R.id.toolbar)).setBackground(new ColorDrawable(dominantColor));
            ((Toolbar) findCachedView(R.id.toolbar)).setTitleTextColor(-1);

            ((TabLayout) findCachedView(R.id.channel_tabs)).setSelectedTabIndicatorColor(-1);
            ((TabLayout) findCachedView(R.id.channel_tabs)).setBackgroundColor(dominantColor);

            TabLayout tabs = (TabLayout) findCachedView(R.id.channel_tabs);
            tabs.getClass();
            // The same white is used for normal and selected tabs, so the selected tab stands out
            // only through its indicator.
            tabs.setTabTextColors(-1, -1);

            ((ImageView) findCachedView(R.id.channel_iticket_icon)).setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);
            ((ImageView) findCachedView(R.id.channel_map_icon)).setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);

            Drawable icon = ((Toolbar) findCachedView(R.id.toolbar)).getNavigationIcon();

            // The toolbar may have no navigation icon. When it has one, the icon is tinted white
            // so it shows on the colored background.
            if (icon != null) {
                icon.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
            }

            // The tabs are bound again after the adapter is set so that they take their titles
            // from it; the earlier setup call ran before any adapter existed.
            pagerAdapter = new ChannelPagerAdapter(channel, channelVariableKey, this, getSupportFragmentManager());
            ((ViewPager) findCachedView(R.id.channel_pager)).setAdapter(pagerAdapter);
            ((TabLayout) findCachedView(R.id.channel_tabs)).setupWithViewPager((ViewPager) findCachedView(R.id.channel_pager));
        }
    }

    /**
     * A featured venue shows the unsubscribe label in gray; any other venue shows subscribe in the
     * light_blue color resource.
     */
    public final void updateSubscribeButton(final TextView button, final Venue venue) {
        if (venue.featured) {
            button.setText(R.string.videmic_unsubscribe);
            button.setTextColor(Color.GRAY);
        } else {
            button.setText(R.string.videmic_subscribe);

            button.setTextColor(ContextCompat.getColor(this, R.color.light_blue));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Other menu items return false without consulting the superclass.
        return false;
    }

    public static final int UNUSED_INDEX;

    static {
        UNUSED_INDEX = 0;
    }

    public final LinkedHashMap viewCache = new LinkedHashMap<>();

    /**
     * Memoizes findViewById by id in viewCache. A lookup that returns null is not cached.
     */
    public final View findCachedView(int id) {
        LinkedHashMap map = viewCache;
        View view = (View) map.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                map.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }
}
