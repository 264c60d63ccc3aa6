/*
 * Shows an onboarding screen for the venue named by the "videmic_extra_tag" intent extra: its
 * promo title, icon and message, a row of sponsor images read from the channel_sponsor table, and
 * a button that leads to the venue's channel. Views are fetched through findCachedView, which
 * memoizes findViewById by id. Without a tag or a matching venue, only the close button is wired
 * and the layout stays as inflated.
 */
package de.talbelor.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.EventOnboardingCloseClickListener;
import app.ui.EventOnboardingLinkClickListener;
import app.ui.EventChannelClickListener;

import app.db.ChannelSponsor;
import app.db.VidemicDatabase;
import app.db.Venue;

import com.google.android.material.button.MaterialButton;

import de.talbelor.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import androidx.appcompat.app.AppCompatActivity;

public final class EventOnboardingActivity extends AppCompatActivity {
    public static final int INITIAL_VALUE = 0;
    public VidemicDatabase database;
    /**
     * Raw map from view id, autoboxed to Integer, to the View found for it.
     */
    public final LinkedHashMap viewCache;
    public EventOnboardingActivity () {
        // Passing the layout to the AppCompatActivity constructor makes it inflate that layout
        // during onCreate, so no setContentView call is needed.
        super(R.layout.activity_event_onboarding);
        viewCache = new LinkedHashMap();
    }


    public final View findCachedView(int viewId) {
        LinkedHashMap cache = viewCache;
        View view = (View) cache.get(viewId);
        // Lookups that find nothing are not cached, so a later call tries findViewById again.
        if (view == null) {
            view = findViewById(viewId);
            if (view != null) {
                cache.put(viewId, view);
            } else {
                view = null;
            }
        }

        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new VidemicDatabase(this);
        String venueTag = this.getIntent().getStringExtra("videmic_extra_tag");
        Venue venue;
        if (venueTag != null) {
            VidemicDatabase database = this.database;
            venue = database.getChannelByTag(venueTag);
        } else {
            venue = null;
        }

        ((ImageView) this.findCachedView(R.id.close_button)).setOnClickListener(new EventOnboardingCloseClickListener(this));
        if (venue != null) {
            TextView titleView = (TextView) this.findCachedView(R.id.onboarding_title);
            CharSequence promoTitle = venue.promoTitle;
            CharSequence titleText;
            // An empty promo title falls back to a generic recommendation string; an empty promo
            // text below likewise falls back to a message formatted with the venue title.
            if (promoTitle.length() == 0) {
                titleText = getString(R.string.videmic_video_recommendation_to_you);
            } else {
                titleText = promoTitle;
            }

            titleView.setText(titleText);
            ((ImageView) this.findCachedView(R.id.onboarding_image)).setImageURI(Uri.fromFile(venue.getIconFile()));
            TextView messageView = (TextView) this.findCachedView(R.id.attend_event_message);
            CharSequence messageText = venue.promoText;
            if (messageText.length() == 0) {
                messageText = getString(R.string.videmic_onboarding_live_recordings, new Object[]{venue.title});
            }

            messageView.setText(messageText);
            VidemicDatabase database = this.database;

            SQLiteDatabase readableDatabase = database.helper.getReadableDatabase();
            ArrayList<ChannelSponsor> sponsors = new ArrayList<>();
            String[] columns = new String[]{"title", "url", "sponsor_type", "channel_tag"};
            String selection = "channel_tag = ?";
            String[] selectionArgs = new String[]{venue.tag};
            // The order of the columns fixes the ChannelSponsor constructor arguments by position:
            // title, url, sponsor_type, channel_tag.
            Cursor cursor = readableDatabase.query("channel_sponsor", columns, selection, selectionArgs, (String) null, (String) null, (String) null, (String) null);

            while (cursor.moveToNext()) {
                sponsors.add(new ChannelSponsor(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }

            cursor.close();
            int sponsorCount = 0;

            for (ChannelSponsor sponsor : sponsors) {
                ImageView sponsorImage = new ImageView(this);
                sponsorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                TypedValue.applyDimension(1, 100.0F, this.getResources().getDisplayMetrics());
                Bitmap bitmap = BitmapFactory.decodeFile(sponsor.getImageFile().getAbsolutePath());
                // A sponsor whose image file can't be decoded gets no view in the row and no click
                // handler.
                if (bitmap != null) {
                    sponsorImage.setImageBitmap(bitmap);
                    sponsorImage.setOnClickListener(new EventOnboardingLinkClickListener(sponsor, this));
                    ((LinearLayout) this.findCachedView(R.id.sponsor_images)).addView(sponsorImage);
                }

                // A width of zero with weight 1 gives each added image an equal share of the row
                // at full parent height, with a 20 dp start margin; applyDimension with unit 1
                // converts dp to pixels.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(1, 0.0F, this.getResources().getDisplayMetrics()), -1);
                layoutParams.setMarginStart((int) TypedValue.applyDimension(1, 20.0F, this.getResources().getDisplayMetrics()));
                layoutParams.weight = 1.0F;
                sponsorImage.setLayoutParams(layoutParams);
                // The count includes every sponsor row, even those whose image was not shown.
                ++sponsorCount;
            }

            // INVISIBLE hides the sponsor heading but keeps its space in the layout.
            if (sponsorCount > 0) {
                ((TextView) this.findCachedView(R.id.sponsor_title)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) this.findCachedView(R.id.sponsor_title)).setVisibility(View.INVISIBLE);
            }

            ((MaterialButton) this.findCachedView(R.id.next_button)).setText(R.string.videmic_learn_more);
            ((MaterialButton) this.findCachedView(R.id.next_button)).setOnClickListener(new EventChannelClickListener(this, venueTag));
        }
    }
}
