/*
 * Mutable place record tied to a city and a category through their ids, with an active flag. A
 * place built by the constructor has id -1 until fromCursor sets the stored row id.
 */
package app.db;

import android.database.Cursor;

public final class Place {
    public int categoryId;
    public int cityId;
    public int id;
    public String key;
    public String title;
    public final boolean active;
    public String hashtag;

    public Place(int cityId, int categoryId, String key, String title, String hashtag, boolean active) {
        super();
        this.id = -1;
        this.cityId = cityId;
        this.categoryId = categoryId;
        this.key = key;
        this.title = title;
        this.active = active;
        this.hashtag = hashtag;
    }

    /**
     * Expects the cursor to be on a row with city_id, category_id, key, title, hashtag, active and
     * id columns.
     */
    public static Place fromCursor(Cursor cursor) {
        int cityId = cursor.getInt(cursor.getColumnIndex("city_id"));
        int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        String key = cursor.getString(cursor.getColumnIndex("key"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        // Only a stored value of exactly 1 counts as active. For example, 0 or 2 both give false.
        boolean active = cursor.getInt(cursor.getColumnIndex("active")) == 1;
        Place place = new Place(cityId, categoryId, key, title, cursor.getString(cursor.getColumnIndex("hashtag")
                ), active);
        // Set after construction because the constructor always resets id to -1.
        place.id = cursor.getInt(cursor.getColumnIndex("id"));
        return place;
    }
}
