/*
 * Screen where the user either consents to business mode or cancels, and picks a location from a
 * spinner. onCreate wires the next, previous and privacy buttons to their listeners. It then reads
 * every row of the location table ordered by title and keeps those whose channel tag is among the
 * advertiser tags. Those rows go into the spinner after a leading placeholder entry.
 * findCachedView memoizes findViewById lookups in viewCache, so repeated lookups of one id hit the
 * map.
 */
package de.talbelor.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatSpinner;

import app.db.LocationInfo;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import kotlin.collections.CollectionsKt;
import app.ui.AdvertiserStartListener;
import app.ui.BusinessModeDisableListener;
import app.ui.PrivacyPolicyListener;
import app.ui.ResetSessionActivity;

import de.talbelor.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BusinessModeNicknameActivity extends ResetSessionActivity {
    /**
     * Holds the placeholder at position 0, followed by the filtered locations in title order.
     */
    public ArrayAdapter<LocationInfo> locationsAdapter;

    public BusinessModeNicknameActivity() {
        super(R.layout.activity_advertiser_nickname);
    }

    @Override
    public final void onCreate(Bundle ob) {
        super.onCreate(ob);

        ((Button) findCachedView(R.id.next)).setText(getString(R.string.videmic_consent));
        ((Button) findCachedView(R.id.next)).setOnClickListener(new AdvertiserStartListener(this));

        ((Button) findCachedView(R.id.previous)).setText(getString(R.string.videmic_cancel));
        ((Button) findCachedView(R.id.previous)).setOnClickListener(new BusinessModeDisableListener(this));

        ((Button) findCachedView(R.id.privacy_link)).setOnClickListener(new PrivacyPolicyListener(this));

        final VidemicDatabase db = new VidemicDatabase(this);
        List<LocationInfo> locations = new ArrayList<>();

        // Placeholder row with an empty channel tag, added first so that the spinner's default
        // selection at index 0 means no location.
        locations.add(new LocationInfo("no_location", getString(R.string.videmic_no_location_selected), ""));

        SQLiteDatabase readableDatabase = db.helper.getReadableDatabase();
        List<LocationInfo> allLocations = new ArrayList<>();
        // The query already sorts by title in SQL, and the list is sorted again below by the same
        // title with compareValues, which places null titles first.
        Cursor cursor = readableDatabase.query("location", new String[]{"location_id", "title", "channel_tag"}, null,
                null, null, null, "title");
        while (cursor.moveToNext()) {
            String locationId = cursor.getString(cursor.getColumnIndex("location_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String channelTag = cursor.getString(cursor.getColumnIndex("channel_tag"));
            allLocations.add(new LocationInfo(locationId, title, channelTag));
        }
        cursor.close();

        // Only locations belonging to the advertiser's channels are offered
        Iterable<?> sortedLocations = CollectionsKt.sortedWith(allLocations, new TitleComparator<>());
        List<LocationInfo> advertiserLocations = new ArrayList<>();
        for (Object item : sortedLocations) {
            LocationInfo location = (LocationInfo) item;
            // getAdvertiserTags is fetched again for each location, and a location whose tag is
            // absent from it is dropped. With no advertiser tags, the spinner holds just the
            // placeholder.
            if (AppPrefs.getAdvertiserTags().contains(location.channelTag)) {
                advertiserLocations.add(location);
            }
        }
        locations.addAll(advertiserLocations);

        locationsAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_location);
        locationsAdapter.addAll(locations);
        locationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((AppCompatSpinner) findCachedView(R.id.location_selection)).setAdapter(locationsAdapter);
        ((AppCompatSpinner) findCachedView(R.id.location_selection)).setSelection(0);
    }

    public static final int UNUSED_INDEX;

    static {
        UNUSED_INDEX = 0;
    }

    public final LinkedHashMap viewCache = new LinkedHashMap<>();

    public final View findCachedView(int id) {
        LinkedHashMap map = viewCache;
        // Keys are boxed Integer ids. A miss falls back to findViewById, and a null result is not
        // stored, so a missing view is looked up again on the next call.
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
