/*
 * User record built from explicit values, from a database row, or from a JSON object. Identity
 * rests on id alone: equals and hashCode ignore name, friendSince and city. The nested IdGenerator
 * produces random 18-character ids from the shared ALPHABET and prefix constants.
 */
package app.db;

import android.database.Cursor;

import app.collections.Intrinsics;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class User {
    public static final char[] ALPHABET;
    public static final long FIVE_MINUTES_MILLIS;
    public static final long ONE_YEAR_MILLIS;
    public static final String PREFIX_PADDED = "AAAAAA";
    public static final String PREFIX_ZERO = "0";
    public final City city;
    public final Date friendSince;
    /**
     * id and name are not final, so a user's hash changes if id is reassigned while it sits in a
     * hash-based collection.
     */
    public String id;
    public String name;

    public User(String name, String id, Date friendSince, City city) {
        super();
        Intrinsics.checkNotNullParameter("name", name);
        Intrinsics.checkNotNullParameter("id", id);
        this.name = name;
        this.id = id;
        this.friendSince = friendSince;
        this.city = city;
    }

    /**
     * Takes the city from the caller rather than the row. friendSince is read from following_since
     * as epoch milliseconds.
     */
    public User(Cursor cursor, City city) {
        super();
        String name = cursor.getString(cursor.getColumnIndex("user_name"));
        Intrinsics.checkNotNullExpressionValue("cursor.getString(cursor.\u2026ColumnIndex(\"user_name\"))", name);
        String id = cursor.getString(cursor.getColumnIndex("user_id"));
        Intrinsics.checkNotNullExpressionValue("cursor.getString(cursor.getColumnIndex(\"user_id\"))", id);
        this.name = name;
        this.id = id;
        this.friendSince = new Date(cursor.getLong(cursor.getColumnIndex("following_since")));
        this.city = city;
    }

    public final long getFriendDuration() {
        // With a null friendSince the subtraction uses 0, so the current time is returned
        // unchanged.
        long now = System.currentTimeMillis();
        Date since = this.friendSince;
        return now - (since != null ? since.getTime() : 0);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    static {
        // 365 days is 31,536,000,000 ms, and 5 minutes is 300,000 ms.
        ONE_YEAR_MILLIS = TimeUnit.DAYS.toMillis(365);
        FIVE_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(5);
        // The alphabet has 36 symbols: the digits followed by the uppercase letters.
        char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        Intrinsics.checkNotNullExpressionValue("this as java.lang.String).toCharArray()", alphabet);
        ALPHABET = alphabet;
    }

    public static User fromJson(JSONObject json, VidemicDatabase db) {
        User user;
        Intrinsics.checkNotNullParameter("json", json);
        // The city is looked up before parsing. optString gives an empty title when "city" is
        // absent.
        City city = db.getCityByTitle(json.optString("city"));
        try {
            String name = json.getString("displayName");
            Intrinsics.checkNotNullExpressionValue("json.getString(KeyName)", name);
            String id = json.getString("tagName");
            Intrinsics.checkNotNullExpressionValue("json.getString(KeyId)", id);
            // friendSince is set to the moment of parsing, not to any value from the JSON.
            user = new User(name, id, new Date(), city);
        } catch (JSONException e) {
            // If displayName or tagName is missing, the result is a placeholder user with empty
            // name and id and null date and city. The looked-up city is discarded in that case.
            user = new User("", "", null, null);
        }
        return user;
    }

    // Users are considered equal when their ids match
    @Override
    public boolean equals(Object other) {
        return other instanceof User && this.id.equals(((User) other).id);
    }

    @Override
    public String toString() {
        return "User(name=" + this.name + ", id=" + this.id + ", friendSince=" + this.friendSince + ", city=" + this.city + ")";
    }

    public final static class IdGenerator {
        // Builds an 18 character id: a fixed prefix followed by random characters from ALPHABET
        public static String generate(boolean padded) {
            Random random = new SecureRandom();
            StringBuilder builder = new StringBuilder(18);
            // The padded prefix is 6 characters, so 12 random characters follow. The unpadded
            // prefix is 1 character, so 17 random characters follow.
            if (padded) {
                builder.append(User.PREFIX_PADDED);
            } else {
                builder.append(User.PREFIX_ZERO);
            }
            while (builder.length() < 18) {
                // Each character is drawn uniformly from the 36 symbols of ALPHABET using
                // SecureRandom.
                builder.append(User.ALPHABET[random.nextInt(User.ALPHABET.length)]);
            }
            String id = builder.toString();
            Intrinsics.checkNotNullExpressionValue("sb.toString()", id);
            return id;
        }
    }
}
