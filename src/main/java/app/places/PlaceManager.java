package app.places;

import android.content.Context;
import android.database.Cursor;

import app.db.VidemicDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Source of place suggestions: the stored places of a category, and the sights of a city read
 * from the app's assets (one per line).
 */
public final class PlaceManager {
    public final Context context;

    public PlaceManager(Context context) {
        this.context = context;
    }

    /**
     * The titles of the stored places whose category has the given key, once each.
     */
    public List<ListItem> getItems(String category) {
        VidemicDatabase database = new VidemicDatabase(context);
        int categoryId = database.getCategoryIdByKey(category);
        Cursor cursor = database.helper.getReadableDatabase().query(true, "places", new String[]{"title"},
                "category_id=?", new String[]{Integer.toString(categoryId)}, null, null, "title", null);
        List<ListItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new PlaceItem(cursor.getString(0)));
        }
        cursor.close();
        return items;
    }

    public List<ListItem> loadItems(String category) {
        return getItems(category);
    }

    /**
     * An adapter over the lines of the asset at path. Lines that begin with the prefix (the city
     * name and "_") show without it; a missing asset gives an empty list.
     */
    public PlaceAdapter createAdapter(String path, String prefix) {
        List<ListItem> items = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(prefix)) {
                    line = line.substring(prefix.length());
                }
                if (!line.isEmpty()) {
                    items.add(new PlaceItem(line));
                }
            }
        } catch (IOException e) {
            // no sights are known for this city
        }
        return new PlaceAdapter(context, items, true);
    }

    public PlaceAdapter createSuggestionAdapter(String path, String prefix) {
        return createAdapter(path, prefix);
    }

    /**
     * A suggestion that is only a text.
     */
    public static final class PlaceItem implements ListItem {
        public final String title;

        public PlaceItem(String title) {
            this.title = title;
        }

        @Override
        public String getContent() {
            return title;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public int compareTo(Object other) {
            return title.compareTo(((ListItem) other).getContent());
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
