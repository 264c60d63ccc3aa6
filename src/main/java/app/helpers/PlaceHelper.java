package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import app.db.Category;
import app.db.City;
import app.db.Place;
import app.db.VidemicDatabase;
import de.talbelor.firebase.VidemicFCMService;
import de.talbelor.fragments.ProposalFragment;
import de.talbelor.view.ProposalTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class PlaceHelper {

    /**
     * Maps category keys to a sort flag: only 0 is sorted by title, and -1 keeps query order.
     * refreshProposals visits only these keys, in HashMap order, so the order between categories
     * is not fixed.
     */
    public static final HashMap<String, Integer> categoryOrder;

    static {
        categoryOrder = new HashMap<>();
        categoryOrder.put("quarters", 0);
        categoryOrder.put("universities", -1);
    }

    /**
     * Adds a new place to the database.
     *
     * @param newPlace The place to add.
     * @param category The key of the category to which to add the place.
     */
    public static void addPlace(Context context, VidemicDatabase db, int id, String newPlace, String category) {

        // The readable handle is used only to look up the category; the insert goes through
        // db.insertPlace.
        SQLiteDatabase database = db.helper.getReadableDatabase();

        Category cat = null;
        Cursor c;
        String whereClause = "key=?";
        String[] whereArgs = {category};
        c = database.query("places_categories", null, whereClause, whereArgs, null, null, null);
        if (c.getCount() == 0) {
            // no such category
        } else {
            c.moveToFirst();
            cat = new Category(c.getInt(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("extendable")),
                    c.getString(c.getColumnIndex("key")), c.getString(c.getColumnIndex("title")));
        }
        c.close();
        // An unknown category key throws before anything is inserted or flagged.
        if (cat == null) {
            throw new IllegalArgumentException("Cannot add place to non-existing category.");
        }

        // The key is the lower-cased name with spaces turned into underscores, e.g. "Old Town"
        // becomes "old_town". It is passed in two constructor slots.
        String newPlaceKey = toKey(newPlace);
        // New places start out active.
        Place place = new Place(id, cat.id, newPlaceKey, newPlace, newPlaceKey, true);
        // A failed insert only shows a toast and is not rethrown, so the teaser flag is still set
        // below.
        try {
            db.insertPlace(place);
        } catch (IllegalArgumentException e) {
            Toast.makeText(context, "'" + newPlace + "' existiert bereits.", Toast.LENGTH_SHORT).show();
        }

        AppPrefs.INSTANCE.getClass();
        // Every change to places flags the teaser for a reset.
        AppPrefs.setResetTeaser(true);
    }

    /**
     * Changes the city which is currently supported by the app.
     * <p>
     * The old city's FCM topic is unsubscribed and the new one subscribed.
     *
     * @param context The context in which the method is called.
     * @param cityId  The new city which to set.
     */
    public static void setCity(Context context, int cityId) {
        // -1 means no city has been stored yet.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int oldCityId = prefs.getInt("city", -1);
        // Choosing the same city again changes nothing and leaves the topic subscriptions alone.
        if (cityId == oldCityId) return;

        VidemicDatabase db = new VidemicDatabase(context);

        // The old city's places are deactivated only if a city was stored.
        if (oldCityId != -1) {
            db.deactivatePlacesInCity(oldCityId);
        }

        // The new city's places are deactivated too, so after a switch no place in either city is
        // selected.
        db.deactivatePlacesInCity(cityId);

        City oldCity = db.getCityById(oldCityId);
        City newCity = db.getCityById(cityId);

        try {
            // A null city, e.g. the -1 lookup, skips its topic step. Unsubscribing is queued
            // before subscribing.
            if (oldCity != null) {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                String topic = VidemicFCMService.sanitize(oldCity.key);
                // The unsubscribe runs in the background. This method does not wait for its
                // result.
                messaging.unsubscribeFromTopic(topic);
            }
            // The subscribe step follows the same pattern for the new city's sanitized key.
            if (newCity != null) {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                String topic = VidemicFCMService.sanitize(newCity.key);
                messaging.subscribeToTopic(topic);
            }
        } catch (IllegalArgumentException ignored) {
        }

        // An IllegalArgumentException from either topic step is swallowed, so the new city is
        // stored anyway. apply() writes to disk in the background.
        prefs.edit().putInt("city", cityId).apply();

        AppPrefs.INSTANCE.getClass();
        AppPrefs.setResetTeaser(true);
    }

    /**
     * Re-reads all places in the database and replaces the proposals
     *
     * @param database Database to read the places from
     * @param fragMap  Map of available proposal fragments
     * @param cityId   Id of currently selected city
     * @param listener Click listener to use for proposals
     */
    public static void refreshProposals(VidemicDatabase database, HashMap<String, ProposalFragment> fragMap, int cityId, View.OnClickListener listener) {

        // Fragments for categories missing from categoryOrder are never refreshed here.
        for (String repType : categoryOrder.keySet()) {
            ProposalFragment currFragment = fragMap.get(repType);

            // Categories without a fragment are skipped
            if (currFragment == null) continue;

            currFragment.clearProposals();

            int typeId = database.getCategoryIdByKey(repType);
            SQLiteDatabase readableDatabase = database.helper.getReadableDatabase();
            ArrayList<String> allArgs = new ArrayList<>();
            allArgs.add(Integer.toString(typeId));
            // There is one placeholder for the single category id. The argument order must match
            // the clause: category id first, then city id.
            String typeIdIn = VidemicDatabase.makePlaceholders(1);
            allArgs.add(Integer.toString(cityId));
            String[] args = allArgs.toArray(new String[allArgs.size()]);
            String whereClause = "category_id IN (" + typeIdIn + ") AND city_id=?";
            Cursor cursor = readableDatabase.query("places", null, whereClause, args, null, null, null);

            ArrayList<Place> placeList = new ArrayList<>();
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                while (cursor.moveToNext()) {
                    placeList.add(Place.fromCursor(cursor));
                }
            }
            cursor.close();

            // Only categories with order 0 are sorted by title
            if (categoryOrder.get(repType).equals(0)) {
                // Only "quarters" (order 0) is sorted by title. "universities" keeps the order the
                // query returned.
                Collections.sort(placeList, new PlaceComparator());
            }

            for (Place p : placeList) {
                ProposalTextView proposalTextView = currFragment.addProposal(
                        p.key, p.title);
                proposalTextView.setOnClickListener(listener);
                // The selection state mirrors the stored active flag.
                proposalTextView.setSelected(p.active);
            }

            // This runs once per category, after all of its proposals are added.
            currFragment.refreshLastProposal();
        }
    }

    /**
     * Toggle the selection of a view.
     *
     * @param db     The database holding the places.
     * @param v      The view which is to be switched.
     * @param cityId Id of currently selected city.
     */
    public static void toggleProposal(VidemicDatabase db, View v, int cityId) {
        // v must be a ProposalTextView, or the cast throws ClassCastException.
        ProposalTextView ptv = (ProposalTextView) v;
        int typeId = db.getCategoryIdByKey(ptv.getFragmentKey());
        String placeKey = ptv.getKey();

        SQLiteDatabase database = db.helper.getReadableDatabase();
        // A place is identified by city, category and key together.
        String whereClause = "city_id=? AND category_id=? AND key=?";
        String[] whereArgs = {Integer.toString(cityId), Integer.toString(typeId), placeKey};

        Cursor c = database.query("places", null, whereClause, whereArgs, null, null, null);

        Place place = null;
        if (c.getCount() == 0) {
            c.close();
        } else {
            c.moveToFirst();
            place = Place.fromCursor(c);
            c.close();
        }

        // Without a matching place, neither the view nor the database changes.
        if (place == null) {
            ptv.getKey();
            return;
        }

        // The view is toggled first and the stored flag is then copied from it, so the database
        // follows the view's state.
        ptv.setSelected(!ptv.isSelected());
        db.setPlaceActive(place.id, ptv.isSelected());

        AppPrefs.INSTANCE.getClass();
        AppPrefs.setResetTeaser(true);
    }

    public static String toKey(String str) {
        // toLowerCase() uses the default locale, so the key can differ between locales. Only
        // spaces are replaced.
        return str.toLowerCase().replace(" ", "_");
    }
}
