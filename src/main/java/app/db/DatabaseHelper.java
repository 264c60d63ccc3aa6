/*
 * Manages the app's SQLite file "database.db" at schema version 55. On a fresh install it builds
 * the full schema and seeds place categories, cities and places from a language-specific XML
 * resource. Older databases are stepped forward by cumulative `oldVersion < N` blocks. onCreate
 * and onUpgrade both record 55 under "database_version" in the default shared preferences. onOpen
 * runs after either one and turns on foreign-key enforcement, which the many ON DELETE CASCADE
 * clauses rely on.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import app.helpers.AppPrefs;
import app.helpers.LanguageMapper;
import app.tracking.TrackingController;
import de.talbelor.R;

import java.io.IOException;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

/**
 * SQLiteOpenHelper calls onCreate when the file has no schema yet, onUpgrade when the stored
 * version is below 55, and then onOpen. The database is opened on the first getWritableDatabase or
 * getReadableDatabase call, not in the constructor.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used to reach the default shared preferences and the XML resources, and it is handed to
     * TrackingController during the version 21 upgrade.
     */
    public final Context context;
    public static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        // The 55 here must stay equal to the value written to preferences in onCreate and at the
        // end of onUpgrade. Raising it needs a new `oldVersion < 56` block, a matching change to
        // the CREATE statements in onCreate, and both preference writes. The null factory selects
        // the default cursor type.
        super(context, "database.db", null, 55);
        this.context = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign keys off on every new connection, and onOpen runs on every open
        // after onCreate or onUpgrade, whose transaction ignores this pragma. Without this,
        // deleting a video would leave its tags, meta, playlist, views and peer rows behind
        // instead of cascading.
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This is written before any table exists, and apply() stores it asynchronously. It is
        // kept even if the places XML later fails to parse and onCreate returns early.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("database_version", 55).apply();

        // Defaults apply to rows inserted without these columns: category starts as 'friends',
        // is_offline as 1, and the counters and download_time as 0.
        db.execSQL("CREATE TABLE videos ( _id INTEGER PRIMARY KEY, last_played_time INT, views INT, global_creation_time INT, owner TEXT, owner_id TEXT, in_confirm_queue INT, download_time INT DEFAULT 0, fingerprint TEXT, title TEXT, category TEXT DEFAULT 'friends', is_offline INT DEFAULT 1, ad_views INT DEFAULT 0, ad_url_clicked DEFAULT 0, on_server INT DEFAULT 0)");
        db.execSQL("CREATE INDEX 'idx_videos_owner' ON videos (owner ASC)");
        db.execSQL("CREATE INDEX 'idx_video_fingerprint' ON videos (fingerprint)");
        // Each row pairs one tag string with one video, so a video with three tags has three rows.
        // They are removed with the video once foreign keys are on.
        db.execSQL("CREATE TABLE video_tags2( _id INTEGER PRIMARY KEY, video_id INT, tag TEXT, FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE)");
        // ON CONFLICT REPLACE turns the table into a per-video key/value map. Inserting (5, 'k',
        // 'x') and then (5, 'k', 'y') leaves a single row whose value is 'y', because the first
        // row is deleted.
        db.execSQL("CREATE TABLE videos_meta ( _id INTEGER PRIMARY KEY, video_id INT, meta_key TEXT,  meta_value TEXT, FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE, UNIQUE(video_id, meta_key) ON CONFLICT REPLACE)");

        db.execSQL("CREATE INDEX 'idx_meta_video_id_meta_key' ON videos_meta (video_id, meta_key)");
        // The reference to cities is accepted although cities is created later in this method,
        // since SQLite only checks foreign keys when rows change. Deleting or renumbering a city
        // cascades to its friends.
        db.execSQL("CREATE TABLE friends (_id INTEGER PRIMARY KEY, user_name TEXT, user_id TEXT, following_since INT, city_id INT, intermediary_friend TEXT, FOREIGN KEY(city_id) REFERENCES cities(id) ON DELETE CASCADE ON UPDATE CASCADE)");
        db.execSQL("CREATE TABLE following_tags2(_id INTEGER PRIMARY KEY, following_id INT, tag TEXT, FOREIGN KEY(following_id) REFERENCES friends(_id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE following_places(_id INTEGER PRIMARY KEY, following_id INT, place_title INT, FOREIGN KEY(following_id) REFERENCES friends(_id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE blacklist ( _id INTEGER PRIMARY KEY, title TEXT, fingerprint TEXT)");
        db.execSQL("CREATE TABLE playlist ( _id INTEGER PRIMARY KEY, video_id INT, position INT, FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE import_blacklist (import_source TEXT PRIMARY KEY)");
        // extendable defaults to 1 when an insert leaves it out. The seed loop below always
        // supplies it from the parsed category.
        db.execSQL("CREATE TABLE places_categories(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, title TEXT NOT NULL, extendable INTEGER NOT NULL DEFAULT(1))");
        db.execSQL("CREATE TABLE cities(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, title TEXT NOT NULL)");
        // category_id has no ON DELETE action. With foreign keys on, a category that still has
        // places cannot be deleted. A city's places follow the city on delete and id change.
        db.execSQL("CREATE TABLE places(id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER NOT NULL, category_id INTEGER NOT NULL, key TEXT NOT NULL, title TEXT NOT NULL, active INTEGER NOT NULL DEFAULT(0), hashtag TEXT NOT NULL,show_by_default INT DEFAULT(0), FOREIGN KEY (city_id) REFERENCES cities(id) ON DELETE CASCADE ON UPDATE CASCADE, FOREIGN KEY (category_id) REFERENCES places_categories(id))");
        db.execSQL("CREATE TABLE facebook_uploads(id INTEGER PRIMARY KEY AUTOINCREMENT, post_id TEXT NOT NULL, video_id INT NOT NULL, likes INT NOT NULL, FOREIGN KEY (video_id) REFERENCES videos(_id) ON DELETE CASCADE)");

        // video_id is the primary key, so each video has at most one view-count row, and it starts
        // at 1 when views is omitted.
        db.execSQL("CREATE TABLE video_views (video_id INTEGER PRIMARY KEY, views INTEGER DEFAULT(1), FOREIGN KEY (video_id) REFERENCES videos(_id) ON DELETE CASCADE)");
        // The primary key keeps one log entry per friend id, and the CHECK rejects any action
        // other than 'r' or 'a'.
        db.execSQL("CREATE TABLE friends_log (friend_id TEXT NOT NULL PRIMARY KEY, action TEXT NOT NULL, timestamp INTEGER NOT NULL, CHECK (action IN('r', 'a')))");
        // Both title and tag are UNIQUE, so an insert that reuses either one fails. places and
        // languages default to the text '[]'.
        db.execSQL("CREATE TABLE channels2 (_id INTEGER PRIMARY KEY,title TEXT UNIQUE,tag TEXT UNIQUE,category TEXT,active INT DEFAULT 0,places TEXT DEFAULT('[]'),languages TEXT DEFAULT('[]'),channeltype INT DEFAULT 0,channeltime INT DEFAULT 0,description TEXT DEFAULT '',social_links TEXT DEFAULT '',always_visible INT DEFAULT 0,program TEXT DEFAULT '',subscriptions INT DEFAULT 0,ranking INT DEFAULT 0,last_activity INT,last_event INT,promoted INT DEFAULT 0,promo_title TEXT DEFAULT '',promo_text TEXT DEFAULT '',ads TEXT DEFAULT '', ad_counter INT DEFAULT 0,ad_display_rules TEXT DEFAULT '',secret TEXT DEFAULT NULL)");

        db.execSQL("CREATE INDEX 'idx_channel_tag' ON channels2 (tag)");
        db.execSQL("CREATE TABLE peers(user_id TEXT PRIMARY KEY, user_name TEXT,last_seen INT)");
        // The composite key allows each (video, peer) pair once. The row disappears when either
        // the video or the peer is deleted.
        db.execSQL("CREATE TABLE video_peers(video_id INTEGER,user_id TEXT,FOREIGN KEY (video_id) REFERENCES videos(_id) ON DELETE CASCADE ON UPDATE CASCADE,FOREIGN KEY (user_id) REFERENCES peers(user_id) ON DELETE CASCADE ON UPDATE CASCADE,PRIMARY KEY (video_id, user_id))");
        // fingerprint is UNIQUE, so one request row can exist per fingerprint. mode defaults to 0.
        db.execSQL("CREATE TABLE p2p_requests(_id INTEGER PRIMARY KEY AUTOINCREMENT,fingerprint TEXT UNIQUE,mode INT DEFAULT(0))");
        db.execSQL("CREATE TABLE priorities (video_id INTEGER PRIMARY KEY,priority INT NOT NULL,expires INT NOT NULL,FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE ON UPDATE CASCADE)");
        db.execSQL("CREATE TABLE recommendatations (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER,FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE ON UPDATE CASCADE)");
        db.execSQL("CREATE TABLE program_favorites (entry_id TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE event_counter (_id INTEGER PRIMARY KEY AUTOINCREMENT,event TEXT NOT NULL,object_id TEXT NOT NULL)");
        db.execSQL("CREATE TABLE video_services (short_name TEXT PRIMARY KEY,phrase_en TEXT,phrase_de TEXT,phrase_fr TEXT,phrase_es TEXT,phrase_ru TEXT)");
        db.execSQL("CREATE TABLE channel_sponsor (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, url TEXT NOT NULL, sponsor_type TEXT NOT NULL, channel_tag TEXT NOT NULL)");
        // id is free text rather than an integer key. The version 50 upgrade fills it with random
        // UUID strings.
        db.execSQL("CREATE TABLE location_log2 (location_id TEXT NOT NULL, enter_time INT NOT NULL, leave_time INT NOT NULL, id TEXT NOT NULL PRIMARY KEY)");
        db.execSQL("CREATE INDEX 'idx_location_log_location_id' ON location_log2 (location_id)");
        db.execSQL("CREATE TABLE location (location_id TEXT PRIMARY KEY, title TEXT NOT NULL, channel_tag TEXT NOT NULL)");
        db.execSQL("CREATE TABLE checked_infected_locations (id TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE appliance_cache ( appliance TEXT NOT NULL PRIMARY KEY,video_list TEXT NOT NULL)");
        // After parse() returns, the parser exposes the categories, cities and places lists that
        // are inserted below.
        PlacesConfigParser parser = new PlacesConfigParser();
        try {
            int xml;
            // Only "de" and "ru" have their own resource. Every other language code, for example
            // "fr", falls through to the English file.
            switch (LanguageMapper.getLanguageCode()) {
                case "de":
                    xml = R.xml.places_config_de;
                    break;
                case "ru":
                    xml = R.xml.places_config_ru;
                    break;
                default:
                    xml = R.xml.places_config_en;
            }
            XmlResourceParser xrp = context.getResources().getXml(xml);
            try {
                // skip the document start and move onto the root element
                xrp.next();
                xrp.next();
                parser.parse(xrp);
            } finally {
                xrp.close();
            }
        } catch (XmlPullParserException | IOException e) {
            // Returning here keeps the empty tables and the stored version 55. Because onCreate
            // returned normally, the database counts as created, and the places tables stay
            // unseeded because onCreate will not run again for this file.
            Log.e("DbHelper", "Failed to parse XML places data: " + e.getMessage());
            return;
        }
        // Categories and cities are inserted with the parser's own ids, so the city_id and
        // category_id values carried by places point at the right rows. Foreign keys are still off
        // at this point, so the insert order is not enforced by the database. db.insert reports a
        // failed row by returning -1 rather than throwing, so such a row is skipped without
        // notice.
        for (Category category : parser.categories) {
            ContentValues values = new ContentValues();
            values.put("id", category.id);
            values.put("key", category.key);
            values.put("title", category.title);
            values.put("extendable", category.extendable);
            db.insert("places_categories", null, values);
        }
        for (City city : parser.cities) {
            ContentValues values = new ContentValues();
            values.put("id", city.id);
            values.put("key", city.key);
            values.put("title", city.title);
            db.insert("cities", null, values);
        }
        // Places get their id from AUTOINCREMENT, and show_by_default takes its default of 0
        // because it is not set here.
        for (Place place : parser.places) {
            ContentValues values = new ContentValues();
            values.put("city_id", place.cityId);
            values.put("category_id", place.categoryId);
            values.put("key", place.key);
            values.put("title", place.title);
            values.put("active", place.active);
            values.put("hashtag", place.hashtag);
            db.insert("places", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Integer.toString(oldVersion);
        Integer.toString(newVersion);
        // Fetched up front and used only for the final version write.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String VIDEMIC_DIR = AppPrefs.videmicDir;

        // Version 21 adds category to the original channels table. The ignored SQLException covers
        // a column that already exists. Channels are then synced even if the ALTER failed.
        if (oldVersion < 21) {
            try {
                db.execSQL("ALTER TABLE channels ADD COLUMN category TEXT DEFAULT('')");
            } catch (SQLException ignored) {
            }
            // after upgrade we need to sync
            TrackingController trackingController = new TrackingController(context);
            trackingController.syncChannels();
        }
        if (oldVersion < 22) {
            try {
                db.execSQL("ALTER TABLE channels ADD COLUMN places TEXT DEFAULT('[]')");
            } catch (SQLException ignored) {
            }
            try {
                db.execSQL("ALTER TABLE channels ADD COLUMN languages TEXT DEFAULT('[]')");
            } catch (SQLException ignored) {
            }
        }
        // Version 23 rebuilds friends and places by renaming them away, creating them fresh and
        // copying every column by name before dropping the old copies. The new definitions match
        // those in onCreate. Nothing here is caught, so a failing statement aborts the whole
        // upgrade.
        if (oldVersion < 23) {
            db.execSQL("PRAGMA foreign_keys=OFF");
            db.beginTransaction();
            db.execSQL("alter table places RENAME TO _places");
            db.execSQL("alter table friends RENAME TO _friends");
            db.execSQL("CREATE TABLE friends (_id INTEGER PRIMARY KEY, user_name TEXT, user_id TEXT, following_since INT, city_id INT, intermediary_friend TEXT, FOREIGN KEY(city_id) REFERENCES cities(id) ON DELETE CASCADE ON UPDATE CASCADE)");
            db.execSQL("CREATE TABLE places(id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER NOT NULL, category_id INTEGER NOT NULL, key TEXT NOT NULL, title TEXT NOT NULL, active INTEGER NOT NULL DEFAULT(0), hashtag TEXT NOT NULL,show_by_default INT DEFAULT(0), FOREIGN KEY (city_id) REFERENCES cities(id) ON DELETE CASCADE ON UPDATE CASCADE, FOREIGN KEY (category_id) REFERENCES places_categories(id))");
            db.execSQL("INSERT INTO friends (_id, user_name, user_id, following_since, city_id, intermediary_friend) SELECT _id, user_name, user_id, following_since, city_id, intermediary_friend FROM _friends");
            db.execSQL("INSERT INTO places (id, city_id, category_id, key, title, active, hashtag, show_by_default) SELECT id, city_id, category_id, key, title, active, hashtag, show_by_default FROM _places");

            db.execSQL("DROP TABLE IF EXISTS _friends");
            db.execSQL("DROP TABLE IF EXISTS _places");
            db.setTransactionSuccessful();
            db.endTransaction();
            // Inside onUpgrade's transaction neither pragma takes effect: foreign keys are off
            // until onOpen turns them on after the upgrade.
            db.execSQL("PRAGMA foreign_keys=ON");
        }
        // rename friends and places away and back again
        if (oldVersion < 24) {
            // These renames are not wrapped in try/catch, so a missing friends or places table
            // makes the whole upgrade fail.
            db.execSQL("ALTER TABLE friends RENAME TO _friends");
            db.execSQL("ALTER TABLE _friends RENAME TO friends");
            db.execSQL("ALTER TABLE places RENAME TO _places");
            db.execSQL("ALTER TABLE _places RENAME TO places");
        }
        if (oldVersion < 25) {
            try {
                db.execSQL("ALTER TABLE videos ADD COLUMN is_offline INT DEFAULT 1");
            } catch (SQLException ignored) {
            }
        }
        // Version 26 replaces the tag-id join model (video_tags, following_tags, tags, channels)
        // with tables that store the tag text directly: video_tags2, following_tags2 and
        // channels2. It runs inside its own nested transaction and savepoint.
        if (oldVersion < 26) {
            try {
                db.beginTransaction();
                try {
                    db.execSQL("SAVEPOINT upgrade26");

                    db.execSQL("CREATE TABLE video_tags2( _id INTEGER PRIMARY KEY, video_id INT, tag TEXT, FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE)");

                    db.execSQL("CREATE TABLE following_tags2(_id INTEGER PRIMARY KEY, following_id INT, tag TEXT, FOREIGN KEY(following_id) REFERENCES friends(_id) ON DELETE CASCADE)");
                    db.execSQL("CREATE TABLE channels2 (_id INTEGER PRIMARY KEY,title TEXT UNIQUE,tag TEXT UNIQUE,category TEXT,active INT DEFAULT 0,places TEXT DEFAULT('[]'),languages TEXT DEFAULT('[]'),channeltype INT DEFAULT 0,channeltime INT DEFAULT 0,description TEXT DEFAULT '',social_links TEXT DEFAULT '',always_visible INT DEFAULT 0,program TEXT DEFAULT '',subscriptions INT DEFAULT 0,ranking INT DEFAULT 0,last_activity INT,last_event INT,promoted INT DEFAULT 0,promo_title TEXT DEFAULT '',promo_text TEXT DEFAULT '',ads TEXT DEFAULT '', ad_counter INT DEFAULT 0,ad_display_rules TEXT DEFAULT '',secret TEXT DEFAULT NULL)");

                    // now structural changes are done

                    // add a new category column
                    db.execSQL("ALTER TABLE videos ADD COLUMN category TEXT DEFAULT 'friends'");

                    // fill in current video_tags into the new video_tags2 table
                    db.execSQL("INSERT INTO video_tags2 (video_id, tag) SELECT v._id, t.tag FROM videos v, video_tags vt, tags t WHERE v._id = vt.video_id AND t._id = vt.tag_id");

                    // copy channels to channels2, joining tags and channels
                    db.execSQL("INSERT INTO channels2 (title, tag, category, active, places, languages) SELECT c.title, t.tag, c.category, t.is_active, c.places, c.languages FROM channels c, tags t WHERE c.tag_id = t._id");

                    // adjust the category for videos to be the correct one
                    Cursor legacy = db.rawQuery("SELECT v._id, t.category, t.tag FROM videos v, video_tags vt, tags t WHERE v._id = vt.video_id AND t._id = vt.tag_id", null);
                    // Each legacy (video, tag) row rewrites that video's category. A tag found in
                    // channels2 forces "channel". A video with several tags is updated once per
                    // tag, so the row returned last wins. For example, if video 7 has tag 'a' with
                    // category 'friends' and then tag 'b', which is a channel, it ends up as
                    // "channel".
                    while (legacy != null && legacy.moveToNext()) {
                        int id = legacy.getInt(0);
                        String category = legacy.getString(1);
                        String tag = legacy.getString(2);
                        // This counts the channels2 rows whose tag equals this legacy tag. Any
                        // count above zero means the tag belongs to a channel.
                        if (DatabaseUtils.queryNumEntries(db, "channels2", "tag = ?", new String[]{tag}) > 0) {
                            category = "channel";
                        }
                        ContentValues updateCategory = new ContentValues();
                        updateCategory.put("category", category);
                        db.update("videos", updateCategory, "_id = ?", new String[]{Long.toString(id)});
                    }
                    // The cursor is closed before the old tables it read from are dropped.
                    if (legacy != null) {
                        legacy.close();
                    }

                    // move following tags
                    db.execSQL("INSERT INTO following_tags2 (following_id, tag) SELECT ft.following_id, t.tag FROM following_tags ft, tags t WHERE ft.tag_id = t._id");

                    // old indices
                    db.execSQL("DROP index idx_video_tags");

                    // clear out the old tables
                    db.execSQL("DROP TABLE video_tags");
                    db.execSQL("DROP TABLE following_tags");
                    db.execSQL("DROP TABLE channels");
                    // tags is dropped last because every copy statement above joins against it.
                    db.execSQL("DROP TABLE tags");

                    // This marks the nested transaction successful so that endTransaction in the
                    // finally block commits it into onUpgrade's outer transaction.
                    db.setTransactionSuccessful();

                } catch (SQLException e) {
                    Log.e("DbHelper", "database migration failed: " + e);
                    db.execSQL(";ROLLBACK TO upgrade26");
                    // This is marked successful after the rollback because, on Android, ending a
                    // nested transaction that is not marked successful makes the enclosing upgrade
                    // transaction roll back as well.
                    db.setTransactionSuccessful();
                } finally {
                    // If any statement above throws, the catch rolls back to the savepoint, so the
                    // whole version 26 migration is undone as one unit and the upgrade continues.
                    db.endTransaction();
                }
            } catch (SQLException ignored) {
            }
        }
        // Not caught: if priorities already exists, the upgrade aborts.
        if (oldVersion < 27) {
            db.execSQL("CREATE TABLE priorities (video_id INTEGER PRIMARY KEY,priority INT NOT NULL,expires INT NOT NULL,FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE ON UPDATE CASCADE)");
        }
        if (oldVersion < 28) {
            try {
                // channels2 already declares tag UNIQUE. A failure, such as the index already
                // existing or duplicate tags, is ignored.
                db.execSQL("CREATE UNIQUE INDEX ux_channel_tag on channels2(tag)");
            } catch (SQLException ignored) {
            }
        }
        if (oldVersion < 30) {
            try {
                // Created without the mode column. Databases that pass through this block get mode
                // from the version 33 block.
                db.execSQL("CREATE TABLE p2p_requests(_id INTEGER PRIMARY KEY AUTOINCREMENT,fingerprint TEXT UNIQUE)");
            } catch (SQLException ignored) {
            }
        }
        // Version 31 rebuilds peers and video_peers empty, discarding any old rows. Each statement
        // has its own catch, so a drop that fails because the table is absent does not stop the
        // create.
        if (oldVersion < 31) {
            try {
                db.execSQL("DROP TABLE video_peers");
            } catch (SQLException ignored) {
            }
            try {
                db.execSQL("DROP TABLE peers");
            } catch (SQLException ignored) {
            }
            try {
                db.execSQL("CREATE TABLE peers(user_id TEXT PRIMARY KEY, user_name TEXT,last_seen INT)");
            } catch (SQLException ignored) {
            }
            try {
                db.execSQL("CREATE TABLE video_peers(video_id INTEGER,user_id TEXT,FOREIGN KEY (video_id) REFERENCES videos(_id) ON DELETE CASCADE ON UPDATE CASCADE,FOREIGN KEY (user_id) REFERENCES peers(user_id) ON DELETE CASCADE ON UPDATE CASCADE,PRIMARY KEY (video_id, user_id))");
            } catch (SQLException ignored) {
            }
        }
        if (oldVersion < 32) {
            try {
                // Both ALTERs share one try. If the first throws, the second is skipped too.
                db.execSQL("ALTER TABLE channels2 ADD COLUMN channeltype INT DEFAULT 0");
                db.execSQL("ALTER TABLE channels2 ADD COLUMN channeltime INT DEFAULT 0");
            } catch (SQLException ignored) {
            }
        }
        if (oldVersion < 33) {
            // Not caught: if mode already exists, the whole upgrade aborts.
            db.execSQL("ALTER TABLE p2p_requests ADD COLUMN mode INT DEFAULT(0)");
        }
        if (oldVersion < 34) {
            try {
                db.execSQL("ALTER TABLE channels2 ADD COLUMN description TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE channels2 ADD COLUMN social_links TEXT DEFAULT ''");
            } catch (SQLException ignored) {
            }
        }
        if (oldVersion < 35) {
            // The table name is spelled the same way as in onCreate. Queries have to use this
            // exact name.
            db.execSQL("CREATE TABLE recommendatations (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER,FOREIGN KEY(video_id) REFERENCES videos(_id) ON DELETE CASCADE ON UPDATE CASCADE)");
        }
        if (oldVersion < 36) {
            // Not caught, unlike most column additions here. An existing download_time column
            // aborts the upgrade.
            db.execSQL("ALTER TABLE videos ADD COLUMN download_time INT DEFAULT 0");
        }
        if (oldVersion < 37) {
            try {
                db.execSQL("ALTER TABLE channels2 ADD COLUMN always_visible INT DEFAULT 0");
            } catch (SQLException ignored) {
            }
        }
        if (oldVersion < 38) {
            try {
                db.execSQL("ALTER TABLE channels2 ADD COLUMN program TEXT DEFAULT ''");
            } catch (SQLException ignored) {
            }
        }
        if (oldVersion < 39) {
            try {
                db.execSQL("ALTER TABLE channels2 ADD COLUMN subscriptions INT DEFAULT 0");
            } catch (SQLException ignored) {
            }
        }
        if (oldVersion < 40) {
            db.execSQL("CREATE TABLE program_favorites (entry_id TEXT PRIMARY KEY)");
        }
        if (oldVersion < 41) {
            db.execSQL("CREATE TABLE event_counter (_id INTEGER PRIMARY KEY AUTOINCREMENT,event TEXT NOT NULL,object_id TEXT NOT NULL)");
        }
        if (oldVersion < 42) {
            try {
                // This creates only the en, de and ru phrase columns. fr and es follow in the
                // version 43 block, so upgraded databases list them last while fresh installs list
                // them earlier. Inserts by column name are not affected.
                db.execSQL("CREATE TABLE video_services (short_name TEXT PRIMARY KEY,phrase_en TEXT,phrase_de TEXT,phrase_ru TEXT)");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to create service table during db upgrade", sqlException);
            }
        }
        if (oldVersion < 43) {
            try {
                db.execSQL("ALTER TABLE video_services ADD COLUMN phrase_fr TEXT");
                db.execSQL("ALTER TABLE video_services ADD COLUMN phrase_es TEXT");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to update service table during db upgrade", sqlException);
            }
        }
        if (oldVersion < 44) {
            try {
                db.execSQL("CREATE TABLE channel_sponsor (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, url TEXT NOT NULL, sponsor_type TEXT NOT NULL, channel_tag TEXT NOT NULL)");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to update channel sponsor table during db upgrade", sqlException);
            }
        }
        if (oldVersion < 45) {
            try {
                db.execSQL("ALTER TABLE channels2 ADD COLUMN ranking INT DEFAULT 0");
            } catch (SQLException ignored) {
            }
        }
        if (oldVersion < 46) {
            try {
                db.execSQL("ALTER TABLE channels2 ADD COLUMN last_activity INT");
            } catch (SQLException ignored) {
            }
        }
        // The six channels2 columns share one try. The first failure silently skips the rest. The
        // two videos columns below are handled separately and their failure is logged.
        if (oldVersion < 47) {
            try {
                db.execSQL("ALTER TABLE channels2 ADD COLUMN promoted INT DEFAULT 0");
                db.execSQL("ALTER TABLE channels2 ADD COLUMN promo_title TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE channels2 ADD COLUMN promo_text TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE channels2 ADD COLUMN ad_counter INT DEFAULT 0");
                db.execSQL("ALTER TABLE channels2 ADD COLUMN ad_display_rules TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE channels2 ADD COLUMN ads TEXT DEFAULT ''");
            } catch (SQLException ignored) {
            }
            try {
                db.execSQL("ALTER TABLE videos ADD COLUMN ad_views INT DEFAULT 0");
                db.execSQL("ALTER TABLE videos ADD COLUMN ad_url_clicked DEFAULT 0");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to update channels and videos regarding ad capabilities", sqlException);
            }
        }
        if (oldVersion < 48) {
            try {
                // This interim table has an integer _id. The version 50 block copies it into
                // location_log2 and drops it.
                db.execSQL("CREATE TABLE location_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, location_id TEXT NOT NULL, enter_time INT NOT NULL, leave_time INT NOT NULL)");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to add location log table", sqlException);
            }
        }
        if (oldVersion < 49) {
            try {
                // Created without channel_tag. The version 54 block adds that column.
                db.execSQL("CREATE TABLE location (location_id TEXT PRIMARY KEY, title TEXT NOT NULL)");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to add location table", sqlException);
            }
        }
        if (oldVersion < 50) {
            try {
                // Version 50 moves each location_log row into location_log2 under a new random
                // UUID id, dropping the old integer _id. For example, (_id 3, 'x', 100, 200)
                // becomes (uuid, 'x', '100', '200'). The times are read and stored as text, and
                // the INT affinity of the columns stores numeric text back as integers.
                db.execSQL("CREATE TABLE location_log2 (location_id TEXT NOT NULL, enter_time INT NOT NULL, leave_time INT NOT NULL, id TEXT NOT NULL PRIMARY KEY)");
                // Everything in this block shares one try. If location_log is missing, this query
                // throws, and checked_infected_locations and the three indexes below are skipped
                // as well.
                Cursor cursor = db.query("location_log", new String[]{"location_id", "enter_time", "leave_time"}, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("id", UUID.randomUUID().toString());
                    values.put("location_id", cursor.getString(cursor.getColumnIndex("location_id")));
                    values.put("enter_time", cursor.getString(cursor.getColumnIndex("enter_time")));
                    values.put("leave_time", cursor.getString(cursor.getColumnIndex("leave_time")));
                    db.insert("location_log2", null, values);
                }
                cursor.close();
                db.execSQL("DROP TABLE IF EXISTS location_log");
                // and the remaining features for this version
                db.execSQL("CREATE TABLE checked_infected_locations (id TEXT PRIMARY KEY)");
                // These indexes match the ones onCreate builds, so upgraded databases end up with
                // the same lookup indexes as fresh installs.
                db.execSQL("CREATE INDEX 'idx_video_fingerprint' ON videos (fingerprint)");
                db.execSQL("CREATE INDEX 'idx_location_log_location_id' ON location_log2 (location_id)");
                db.execSQL("CREATE INDEX 'idx_meta_video_id_meta_key' ON videos_meta (video_id, meta_key)");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to migrate to new location log table", sqlException);
            }
        }
        if (oldVersion < 51) {
            try {
                db.execSQL("CREATE TABLE appliance_cache ( appliance TEXT NOT NULL PRIMARY KEY,video_list TEXT NOT NULL)");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to migrate to new application cache table", sqlException);
            }
        }
        if (oldVersion < 52) {
            try {
                // No default other than NULL, so existing channels have no secret after this step.
                db.execSQL("ALTER TABLE channels2 ADD COLUMN secret TEXT DEFAULT NULL");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to migrate to new application cache table", sqlException);
            }
        }
        if (oldVersion < 53) {
            try {
                db.execSQL("ALTER TABLE videos ADD COLUMN on_server INT DEFAULT 0");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to migrate to new application cache table", sqlException);
            }
        }
        if (oldVersion < 54) {
            try {
                // If this index already exists, the exception also skips the channel_tag column
                // that follows in the same try.
                db.execSQL("CREATE INDEX 'idx_channel_tag' ON channels2 (tag)");
                // SQLite needs a non-null default to add a NOT NULL column
                db.execSQL("ALTER TABLE location ADD COLUMN channel_tag TEXT NOT NULL DEFAULT ''");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to migrate to new application cache table", sqlException);
            }
        }
        if (oldVersion < 55) {
            try {
                // Added without a default, so existing channels read NULL for last_event.
                db.execSQL("ALTER TABLE channels2 ADD COLUMN last_event INT");
            } catch (SQLException sqlException) {
                Log.e("DbHelper", "failed to migrate to new application cache table", sqlException);
            }
        }

        // This is reached only if no exception escaped the blocks above. apply() writes
        // asynchronously, after the SQLite version itself is updated by the caller.
        settings.edit().putInt("database_version", 55).apply();
    }
}
