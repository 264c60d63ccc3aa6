package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import de.talbelor.VidemicApplication;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final VidemicApplication app = VidemicApplication.instance;

    @Before
    public void dropOpenDatabase() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
        }
        DatabaseHelper.instance = null;
        app.deleteDatabase("database.db");
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new TreeSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new TreeSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** A database file at an older version, made of the given statements. */
    private void oldDatabase(int version, String... statements) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("database.db"), null);
        for (String sql : statements) {
            old.execSQL(sql);
        }
        old.setVersion(version);
        old.close();
    }

    @Test
    public void freshInstallCreatesTheSchemaAndUpgradeFrom26ReachesTheSameSchemaKeepingItsRows() {
        SQLiteDatabase fresh = new VidemicDatabase(app).helper.getReadableDatabase();
        assertEquals(55, fresh.getVersion());
        assertEquals(55, PreferenceManager.getDefaultSharedPreferences(app).getInt("database_version", 0));
        assertTrue(DatabaseUtils.queryNumEntries(fresh, "places") > 0);
        Set<String> freshTables = tables(fresh);
        java.util.Map<String, Set<String>> freshColumns = new java.util.HashMap<>();
        for (String table : freshTables) {
            freshColumns.put(table, columns(fresh, table));
        }
        dropOpenDatabase();

        // A version 26 file: tags kept by name in video_tags2, following_tags2 and channels2, whose
        // later columns the upgrade adds.
        oldDatabase(26,
                "CREATE TABLE videos ( _id INTEGER PRIMARY KEY, last_played_time INT, views INT, global_creation_time INT, owner TEXT, owner_id TEXT, in_confirm_queue INT, fingerprint TEXT, title TEXT, is_offline INT DEFAULT 1, category TEXT DEFAULT 'friends')",
                "CREATE TABLE video_tags2( _id INTEGER PRIMARY KEY, video_id INT, tag TEXT, FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE)",
                "CREATE TABLE following_tags2(_id INTEGER PRIMARY KEY, following_id INT, tag TEXT, FOREIGN KEY(following_id) REFERENCES friends(_id) ON DELETE CASCADE)",
                "CREATE TABLE channels2 (_id INTEGER PRIMARY KEY,title TEXT UNIQUE,tag TEXT UNIQUE,category TEXT,active INT DEFAULT 0,places TEXT DEFAULT('[]'),languages TEXT DEFAULT('[]'))",
                "CREATE TABLE videos_meta ( _id INTEGER PRIMARY KEY, video_id INT, meta_key TEXT,  meta_value TEXT, UNIQUE(video_id, meta_key) ON CONFLICT REPLACE)",
                "CREATE TABLE friends (_id INTEGER PRIMARY KEY, user_name TEXT, user_id TEXT, following_since INT, city_id INT, intermediary_friend TEXT, FOREIGN KEY(city_id) REFERENCES cities(id) ON DELETE CASCADE ON UPDATE CASCADE)",
                "CREATE TABLE following_places(_id INTEGER PRIMARY KEY, following_id INT, place_title INT, FOREIGN KEY(following_id) REFERENCES friends(_id) ON DELETE CASCADE)",
                "CREATE TABLE blacklist ( _id INTEGER PRIMARY KEY, title TEXT, fingerprint TEXT)",
                "CREATE TABLE playlist ( _id INTEGER PRIMARY KEY, video_id INT, position INT)",
                "CREATE TABLE import_blacklist (import_source TEXT PRIMARY KEY)",
                "CREATE TABLE places_categories(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, title TEXT NOT NULL, extendable INTEGER NOT NULL DEFAULT(1))",
                "CREATE TABLE cities(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, title TEXT NOT NULL)",
                "CREATE TABLE places(id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER NOT NULL, category_id INTEGER NOT NULL, key TEXT NOT NULL, title TEXT NOT NULL, active INTEGER NOT NULL DEFAULT(0), hashtag TEXT NOT NULL,show_by_default INT DEFAULT(0), FOREIGN KEY (city_id) REFERENCES cities(id) ON DELETE CASCADE ON UPDATE CASCADE, FOREIGN KEY (category_id) REFERENCES places_categories(id))",
                "CREATE TABLE facebook_uploads(id INTEGER PRIMARY KEY AUTOINCREMENT, post_id TEXT NOT NULL, video_id INT NOT NULL, likes INT NOT NULL)",
                "CREATE TABLE video_views (video_id INTEGER PRIMARY KEY, views INTEGER DEFAULT(1))",
                "CREATE TABLE friends_log (friend_id TEXT NOT NULL PRIMARY KEY, action TEXT NOT NULL, timestamp INTEGER NOT NULL)",
                "INSERT INTO videos (_id, fingerprint, title, owner_id, category) VALUES (7, 'fp7', 'Gig', 'me', 'channel')",
                "INSERT INTO video_tags2 (video_id, tag) VALUES (7, 'band')",
                "INSERT INTO channels2 (title, tag, category, active) VALUES ('Band', 'band', 'friends', 1)");

        SQLiteDatabase upgraded = new VidemicDatabase(app).helper.getReadableDatabase();
        assertEquals(55, upgraded.getVersion());
        assertEquals(freshTables, tables(upgraded));
        for (String table : freshTables) {
            assertEquals(table, freshColumns.get(table), columns(upgraded, table));
        }
        // The channel video and its channel are kept; the channel gains the later columns' defaults.
        try (Cursor c = upgraded.rawQuery("SELECT v.category, t.tag, c.title, c.active, c.always_visible FROM videos v, video_tags2 t, channels2 c WHERE v._id=7 AND t.video_id=7 AND c.tag=t.tag", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("channel", c.getString(0));
            assertEquals("band", c.getString(1));
            assertEquals("Band", c.getString(2));
            assertEquals(1, c.getInt(3));
            assertEquals(0, c.getInt(4));
        }
    }

    @Test
    public void upgradeFrom22KeepsTheFriendsPlacesFoldsTheOldTagTablesIntoChannels2AndReachesTheCurrentColumns() {
        SQLiteDatabase fresh = new VidemicDatabase(app).helper.getReadableDatabase();
        Set<String> channelColumns = columns(fresh, "channels2");
        Set<String> videoColumns = columns(fresh, "videos");
        dropOpenDatabase();

        // A version 22 file: tags kept by id in tags, video_tags, following_tags and channels, and
        // the friends and places tables that version 23 rebuilds.
        oldDatabase(22,
                "CREATE TABLE videos ( _id INTEGER PRIMARY KEY, last_played_time INT, views INT, global_creation_time INT, owner TEXT, owner_id TEXT, in_confirm_queue INT, fingerprint TEXT, title TEXT, is_offline INT DEFAULT 1)",
                "CREATE TABLE tags (_id INTEGER PRIMARY KEY, tag TEXT, category TEXT, is_active INT)",
                "CREATE TABLE video_tags (_id INTEGER PRIMARY KEY, video_id INT, tag_id INT)",
                "CREATE INDEX idx_video_tags ON video_tags (video_id, tag_id)",
                "CREATE TABLE following_tags (_id INTEGER PRIMARY KEY, following_id INT, tag_id INT)",
                "CREATE TABLE channels (_id INTEGER PRIMARY KEY, title TEXT, tag_id INT, category TEXT, places TEXT DEFAULT('[]'), languages TEXT DEFAULT('[]'))",
                "CREATE TABLE videos_meta ( _id INTEGER PRIMARY KEY, video_id INT, meta_key TEXT,  meta_value TEXT, UNIQUE(video_id, meta_key) ON CONFLICT REPLACE)",
                "CREATE TABLE friends (_id INTEGER PRIMARY KEY, user_name TEXT, user_id TEXT, following_since INT, city_id INT, intermediary_friend TEXT, FOREIGN KEY(city_id) REFERENCES cities(id) ON DELETE CASCADE ON UPDATE CASCADE)",
                "CREATE TABLE following_places(_id INTEGER PRIMARY KEY, following_id INT, place_title INT, FOREIGN KEY(following_id) REFERENCES friends(_id) ON DELETE CASCADE)",
                "CREATE TABLE places_categories(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, title TEXT NOT NULL, extendable INTEGER NOT NULL DEFAULT(1))",
                "CREATE TABLE cities(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, title TEXT NOT NULL)",
                "CREATE TABLE places(id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER NOT NULL, category_id INTEGER NOT NULL, key TEXT NOT NULL, title TEXT NOT NULL, active INTEGER NOT NULL DEFAULT(0), hashtag TEXT NOT NULL, show_by_default INT DEFAULT(0))",
                "INSERT INTO friends (_id, user_name, user_id) VALUES (5, 'Ann', 'ann')",
                "INSERT INTO following_places (following_id, place_title) VALUES (5, 'Harbour')",
                "INSERT INTO videos (_id, fingerprint, title, owner_id) VALUES (7, 'fp7', 'Gig', 'me')",
                "INSERT INTO tags (_id, tag, category, is_active) VALUES (3, 'band', 'friends', 1)",
                "INSERT INTO video_tags (video_id, tag_id) VALUES (7, 3)",
                "INSERT INTO channels (title, tag_id, category) VALUES ('Band', 3, 'friends')");

        SQLiteDatabase upgraded = new VidemicDatabase(app).helper.getReadableDatabase();
        assertEquals(55, upgraded.getVersion());
        assertEquals(channelColumns, columns(upgraded, "channels2"));
        assertEquals(videoColumns, columns(upgraded, "videos"));
        try (Cursor c = upgraded.rawQuery("SELECT v.category, c.title, c.active FROM videos v, video_tags2 t, channels2 c WHERE v._id=7 AND t.video_id=7 AND c.tag=t.tag", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("channel", c.getString(0));
            assertEquals("Band", c.getString(1));
            assertEquals(1, c.getInt(2));
        }
        // The friend's places outlive the rebuild of friends, and foreign keys are on once it is open.
        assertEquals(1, DatabaseUtils.queryNumEntries(upgraded, "following_places", "following_id=5"));
        assertEquals(1, DatabaseUtils.longForQuery(upgraded, "PRAGMA foreign_keys", null));
    }
}
