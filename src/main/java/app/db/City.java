/*
 * City entry used as a ListItem in place lists. It is built either from the current row of a
 * database cursor or from explicit values. Equality and hashing cover id, key and title, while
 * getContent shows the title.
 */
package app.db;

import android.database.Cursor;

import app.collections.Intrinsics;

import app.places.ListItem;

public final class City implements ListItem {
    public final int id;
    public final String key;
    public final String title;

    @Override
    public int hashCode() {
        // Same result as the usual ((id*31 + key)*31 + title) combination, so it stays consistent
        // with equals over those three fields.
        return this.title.hashCode() + (Integer.hashCode(this.id) * 31 + this.key.hashCode()) * 31;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must already be positioned on a
     * row that has id, key and title columns. A null key or title fails the checks below.
     */
    public City(Cursor cursor) {
        super();
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.key = cursor.getString(cursor.getColumnIndex("key"));
        Intrinsics.checkNotNullExpressionValue("cursor.getString(cursor.getColumnIndex(\"key\"))", this.key);
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        Intrinsics.checkNotNullExpressionValue("cursor.getString(cursor.getColumnIndex(\"title\"))", this.title);
    }

    public City(int id, String key, String title) {
        super();
        Intrinsics.checkNotNullParameter("key", key);
        Intrinsics.checkNotNullParameter("title", title);
        this.id = id;
        this.key = key;
        this.title = title;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof City)) {
            return false;
        }

        City city = (City) other;
        if(this.id != city.id) {
            return false;
        }

        if(!Intrinsics.areEqual(this.key, city.key)) {
            return false;
        }

        return Intrinsics.areEqual(this.title, city.title);
    }

    @Override
    public int compareTo(Object other) {
        // Every comparison returns 0, so any sort treats all cities as equal, and a stable sort
        // leaves their order unchanged. An argument that is not a ListItem fails the cast.
        Intrinsics.checkNotNullParameter("other", ((ListItem)other));
        return 0;
    }

    @Override
    public String getContent() {
        return this.title;
    }

    @Override
    public int getViewType() {
        // The constant 1 is the view type this item reports to the list.
        return 1;
    }

    @Override
    public String toString() {
        return "City(id=" + this.id + ", key=" + this.key + ", title=" + this.title + ')';
    }
}
