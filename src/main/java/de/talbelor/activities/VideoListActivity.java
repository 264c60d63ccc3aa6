/*
 * Shows videos for a channel tag or for a passed list inside one fragment, under a toolbar that
 * serves as the action bar. onCreate picks the title and, when the tag matches a stored channel,
 * colours the toolbar from it. It then copies the intent's extras into a VideoListFragment that is
 * added only once. onDestroy cancels that fragment's load task, and findCachedView memoizes view
 * lookups in the layout the constructor supplies.
 */
package de.talbelor.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.channels.VideoListFragment;
import app.db.VidemicDatabase;
import app.db.Venue;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.talbelor.R;

import java.util.LinkedHashMap;

public class VideoListActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;
    public final LinkedHashMap viewCache;

    @Override
    public final void onCreate(Bundle bundle) {
        // The toolbar in the layout is the action bar, so the window must not supply one.
        setTheme(R.style.NoActionBar);
        // The layout id passed to the constructor makes super.onCreate set the content view, so
        // the toolbar can be found only after this call.
        super.onCreate(bundle);

        Toolbar bar = (Toolbar) findCachedView(R.id.toolbar);
        getDelegate().setSupportActionBar(bar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because the toolbar was just installed; the home
        // button becomes the up arrow that onOptionsItemSelected handles.
        actionBar.setDisplayHomeAsUpEnabled(true);

        String tagName = getIntent().getStringExtra("tag");
        String title = getIntent().getStringExtra("title");
        if (tagName != null) {
            Venue venue = new VidemicDatabase(this).getChannelByTag(tagName);
            // An explicit title extra wins; otherwise the channel's title is used, or else "#"
            // plus the tag, so tag "cats" with no channel gives "#cats". Without a tag the title
            // extra is used as given.
            if (title == null) {
                if (venue != null) {
                    title = venue.title;
                } else {
                    title = "#" + tagName;
                }
            }
            if(venue != null) {
                // The channel's dominant colour fills the toolbar; -1 is opaque white as an ARGB
                // int, and SRC_IN recolours the navigation icon to that white.
                int color = venue.getDominantColor();
                ((Toolbar)this.findCachedView(R.id.toolbar)).setBackground(new ColorDrawable(color));
                ((Toolbar)this.findCachedView(R.id.toolbar)).setTitleTextColor(-1);
                Drawable drawable = ((Toolbar)this.findCachedView(R.id.toolbar)).getNavigationIcon();
                if(drawable != null) {
                    drawable.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        setTitle(title);

        VideoListFragment fragment = new VideoListFragment();

        Bundle args = new Bundle();
        args.putString("tag", tagName);
        args.putString("ticket_url", getIntent().getStringExtra("ticket_url"));
        args.putStringArrayList("videolist", getIntent().getStringArrayListExtra("videolist"));

        // Optional extras are copied only when present, so the fragment can tell a missing value
        // from a default; after the hasExtra check the -1 fallback is never used.
        if (getIntent().hasExtra("videolist_type")) {
            args.putInt("videolist_type", getIntent().getIntExtra("videolist_type", -1));
        }

        if (getIntent().hasExtra("category")) {
            args.putString("category", getIntent().getStringExtra("category"));
        }

        if (getIntent().hasExtra("videolist_group")) {
            args.putString("videolist_group", getIntent().getStringExtra("videolist_group"));
        }

        fragment.setArguments(args);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would create a duplicate; the commit then carries no operation.
        if (bundle == null) {
            beginTransaction.add(R.id.fragment_container, fragment, "videmic_list_fragment");
        }
        beginTransaction.commit();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        VideoListFragment fragment = (VideoListFragment)supportFragmentManager.findFragmentByTag("videmic_list_fragment");
        if (fragment != null) {
            AsyncTask<Void, Void, Void> task = fragment.loadTask;
            if (task != null) {
                // Passing true interrupts the load if it is already running.
                task.cancel(true);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            value = true;
        }

        // Other menu items return false without calling super.
        return value;
    }

    public VideoListActivity() {
        super(R.layout.activity_video_list);
        viewCache = new LinkedHashMap<>();
    }

    public final View findCachedView(int id) {
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            // Only views that are found are cached, so an id that returns null is looked up again
            // on the next call.
            if(view != null)
                viewCache.put(id, view);
        }

        return view;
    }
}
