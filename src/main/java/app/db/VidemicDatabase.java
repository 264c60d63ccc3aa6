/*
 * Stores and reads the app's local data in SQLite: videos with their tags, metadata and rankings,
 * peers and which videos they hold, cities, friends and their followed tags and places, places and
 * their categories, channels, video services, cached appliance lists, social upload likes, P2P
 * requests and a fingerprint blacklist. Every instance shares one DatabaseHelper singleton, so
 * opening and closing connections is left to that helper. A video row is keyed by its fingerprint
 * together with its is_offline type, and getVideoId turns that pair into the row id that the tag,
 * meta, priority, peer and upload tables point to. Video lists come from raw queries whose result
 * columns readVideo maps back onto Video objects, and these queries take their ORDER BY from the
 * shared preferences through getOrderClause. Write paths that change video data end in
 * notifyDataChanged, which asks the running service to refresh and, in ad mode, schedules an
 * appliance cache upload.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.analytics.EventLogger;
import de.norlalor.VidemicService;
import de.talbelor.VidemicApplication;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.tracking.ApplianceCacheUploader;
import app.tracking.TrackingController;
import app.videos.Video;

import java.io.Closeable;

import kotlin.text.StringsKt;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class VidemicDatabase implements Closeable {
    public final Context context;
    /**
     * Shared process-wide helper, taken from DatabaseHelper.instance in the constructor; all
     * readable and writable handles in this class come from it.
     */
    public final DatabaseHelper helper;

    public VidemicDatabase(final Context context) {
        this.context = context;
        final DatabaseHelper instance;
        // Creates the singleton helper the first time any instance is built, under the class lock
        // so two threads can't both create one. It is built from the application context rather
        // than the caller's context, so the long-lived helper does not keep an Activity alive.
        synchronized (DatabaseHelper.class) {
            if (DatabaseHelper.instance == null) {
                DatabaseHelper.instance = new DatabaseHelper(context.getApplicationContext());
            }
            instance = DatabaseHelper.instance;
        }
        helper = instance;
    }

    /**
     * Builds a Video from the current row of a cursor, which must expose the column names read
     * below (the video queries in this class all alias their columns to match). The cursor is
     * neither moved nor closed here. When get_meta is true, one more query per row loads the
     * key/value attributes from videos_meta.
     */
    public final Video readVideo(final Cursor cursor, final boolean get_meta) {
        final long video_id = cursor.getLong(cursor.getColumnIndex("_id"));
        final VideoHash fp = new VideoHash(cursor.getString(cursor.getColumnIndex("fingerprint")));
        // The last_played_time column holds what the Video calls its added time; insertVideo and
        // updateVideo write addedTime back into this same column.
        final long added_time = cursor.getLong(cursor.getColumnIndex("last_played_time"));
        final int views = cursor.getInt(cursor.getColumnIndex("views"));
        final long creation_time = cursor.getLong(cursor.getColumnIndex("global_creation_time"));
        final String owner = cursor.getString(cursor.getColumnIndex("owner"));
        final String owner_id = cursor.getString(cursor.getColumnIndex("owner_id"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        // The is_offline column stores the video's type, not a boolean: the code here uses the
        // values 0, 1, 2, 3, 4 and 10, and this value is part of the key getVideoId uses to find
        // the row.
        final int type = cursor.getInt(cursor.getColumnIndex("is_offline"));
        final Date addedDate = new Date(added_time);
        final Date importDate = new Date(cursor.getLong(cursor.getColumnIndex("download_time")));
        final int adId = cursor.getInt(cursor.getColumnIndex("ad_views"));
        final int adUrlClicked = cursor.getInt(cursor.getColumnIndex("ad_url_clicked"));
        final boolean published = cursor.getInt(cursor.getColumnIndex("on_server")) > 0;
        final String tags = cursor.getString(cursor.getColumnIndex("tag"));
        final String category = cursor.getString(cursor.getColumnIndex("category"));

        final Video entry = new Video(fp, addedDate, views, new Date(creation_time), owner, owner_id, title, tags, category, type,
                importDate, adId, adUrlClicked);
        entry.published = published;
        final String COLUMN_RANKING = "priority";
        // Tag queries join priorities and return a priority column, which is used when present and
        // non-null. For any other cursor, or when the left join found no priority, loadPriority
        // runs a separate lookup, so reading a list of videos without that column costs one extra
        // query per row.
        if (cursor.getColumnIndex(COLUMN_RANKING) > -1 && !cursor.isNull(cursor.getColumnIndex(COLUMN_RANKING)))
            entry.ranking = cursor.getInt(cursor.getColumnIndex(COLUMN_RANKING));
        else
            loadPriority(entry);
        if (get_meta)
            loadVideoMeta(entry, video_id);

        return entry;
    }

    /**
     * Sets v.ranking from the priorities row of the video's row id, and only if that row has not
     * yet expired. When no unexpired row exists, ranking keeps whatever value the Video already
     * had. getVideoId is looked up from fingerprint and type, so a type that has no row gives -1
     * and finds nothing.
     */
    public final void loadPriority(final Video v) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        // Expiry is compared in epoch milliseconds against the current time, so a row whose
        // expires equals new Date(Long.MAX_VALUE).getTime(), as written by insertVideo,
        // updateVideo and syncVideos, never expires.
        final Cursor cursor = db.query("priorities", new String[] {"priority"}, "video_id = ? AND expires > ?",
                new String[]{Long.toString(getVideoId(v.fingerprint, v.type)), Long.toString(new Date().getTime())}, null, null, null);
        if (cursor.moveToNext())
            v.ranking = cursor.getInt(0);
        cursor.close();
    }

    /**
     * Uses replace, so if the priorities table has a unique key on video_id, the stored priority
     * and expiry are overwritten rather than duplicated. The row id comes from the video's current
     * fingerprint and type, so this has to run after the video row exists with that type.
     */
    public final void insertPriority(final Video v, final Date expires) {
        final ContentValues values = new ContentValues();
        values.put("video_id", getVideoId(v.fingerprint, v.type));
        values.put("priority", v.ranking);
        values.put("expires", expires.getTime());
        helper.getWritableDatabase().replace("priorities", null, values);
    }

    /**
     * Copies every meta_key/meta_value pair stored for the given row id into the video through
     * setAttribute; a key that appears twice is passed to setAttribute twice, in cursor order.
     */
    public final void loadVideoMeta(final Video video, final long video_id) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query("videos_meta", new String[]{"meta_key", "meta_value"}, "video_id=?",
                new String[]{Long.toString(video_id)}, null, null, null);

        while (cursor.moveToNext()) {
            video.setAttribute(
                    cursor.getString(cursor.getColumnIndex("meta_key")),
                    cursor.getString(cursor.getColumnIndex("meta_value"))
            );
        }
        cursor.close();
    }

    /**
     * Writes each entry of video.attributes as one videos_meta row for video_id using replace, and
     * returns false if any single write returned -1. An empty attribute map writes nothing and
     * returns true. Keys that are no longer in the map are not deleted.
     */
    public final boolean insertVideoMeta(final Video video, final long video_id) {
        boolean ok = true;
        for (final String key : video.attributes.keySet()) {
            final String value = video.attributes.get(key);

            final ContentValues values = new ContentValues();
            values.put("video_id", video_id);
            values.put("meta_key", key);
            values.put("meta_value", value);

            // Each replace result is folded into ok, so one failed write makes the result false
            // while the remaining keys are still written.
            ok &= helper.getWritableDatabase().replace("videos_meta", null, values) >= 0;
        }
        return ok;
    }

    /**
     * Adds server-supplied videos whose fingerprint is not yet stored under any type and is not
     * blacklisted. The list is raw and every element is cast to Video, so any other element type
     * throws ClassCastException before the transaction is ended.
     */
    public final void insertVideos(final ArrayList videos) {
        final SQLiteDatabase db = helper.getWritableDatabase();

        // The existence checks and inserts below all run inside one non-exclusive transaction, so
        // readers on other connections are not blocked while the batch is written.
        db.beginTransactionNonExclusive();
        final ArrayList<Video> insertSet = new ArrayList<>();
        for (final Object videoObj : videos) {
            final Video video = (Video) videoObj;
            // videoExists is called with checkStatus false, so a fingerprint already stored under
            // any is_offline type is skipped. Accepted videos are flagged published before they
            // are inserted.
            if (!videoExists(video.fingerprint, false, 1) && !isBlacklisted(video.fingerprint)) {
                video.published = true;
                insertSet.add(video);
            }
        }
        // insertVideo is called with insertMeta false, which suppresses its per-video
        // notification; a single notifyDataChanged follows the whole batch instead. An exception
        // stops the loop and is only logged, and the rows inserted before it are still committed
        // below.
        try {
            for (final Object videoObj : insertSet) {
                final Video video = (Video) videoObj;
                insertVideo(video, false, false);
            }
        } catch (final Exception e) {
            Log.e("Database", "failed to load videmic info: " + e);
        }
        // The transaction is always marked successful, including after a logged exception, so
        // whatever was inserted is kept.
        db.setTransactionSuccessful();
        db.endTransaction();

        if (insertSet.size() > 0) {
            // NewVideosNotifier is posted to the main looper, so the code that announces new
            // videos runs on the UI thread, and only when at least one video was inserted.
            new Handler(context.getMainLooper()).post(new NewVideosNotifier(this, insertSet));
        }
        // Called even when nothing was inserted, so the service is asked to refresh after every
        // call.
        notifyDataChanged();

        insertSet.size();
    }

    /**
     * Counts the rows with this fingerprint. With checkStatus true the count is limited to rows
     * whose is_offline equals type; with false, type is ignored and a row of any type counts.
     */
    public final boolean videoExists(final VideoHash fingerprint, final boolean checkStatus, final int type) {
        final SQLiteDatabase helperdb = helper.getReadableDatabase();
        Cursor cursor;
        final ArrayList<String> args = new ArrayList<>();
        args.add(fingerprint.hash);
        String where;
        if (checkStatus) {
            where = "SELECT COUNT(*) FROM videos WHERE fingerprint = ? AND is_offline = ?";
            args.add(Integer.toString(type));
        } else
            where = "SELECT COUNT(*) FROM videos WHERE fingerprint = ? ";

        cursor = helperdb.rawQuery(where, args.toArray(new String[0]));
        // A COUNT(*) query returns one row even when nothing matches, so this exception is raised
        // only if the cursor has no row at all; the result is true whenever the count is not 0.
        if (!cursor.moveToFirst())
            throw new RuntimeException("Error querying wether video \'" + fingerprint + " exists: Got an empty result.");
        final int count = cursor.getInt(0);
        cursor.close();
        return (count != 0);
    }

    /**
     * Reconciles local rows with a complete server list. Listed videos that already exist as type
     * 1 are updated in place, the rest are inserted (or updated if they exist under their own
     * type), stored videos of type 0, 3 or 4 that did not go through the insert set are deleted,
     * and type 1 rows missing from the list are marked unpublished. All of this runs in one
     * non-exclusive transaction.
     */
    public final void syncVideos(final ArrayList videos) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        final HashSet<Video> insertSet = new HashSet<>();
        final HashSet<String> fingerprints = new HashSet<>();
        int updateCounter = 0;
        // Blacklisted fingerprints are skipped completely: they are not added to fingerprints, so
        // a stored type 1 copy of one is marked unpublished in the final pass.
        for (int i = 0; i < videos.size(); ++i) {
            final Video video = (Video) videos.get(i);
            if (isBlacklisted(video.fingerprint)) continue;
            video.published = true;
            fingerprints.add(video.fingerprint.hash);

            // The existence check always uses type 1, whatever the incoming video's own type is; a
            // fingerprint held only under another type goes to insertSet and is resolved in the
            // second phase.
            if (!videoExists(video.fingerprint, true, 1)) {
                insertSet.add(video);
            } else {
                final ContentValues values = new ContentValues();
                values.put("views", video.views);
                values.put("global_creation_time", video.creationTime.getTime());
                values.put("owner", video.owner);
                values.put("owner_id", video.ownerId);
                values.put("title", video.title);
                values.put("on_server", video.published);
                // The update matches on fingerprint alone, so every row with this fingerprint gets
                // the server fields, not only the type 1 row that was found.
                db.update("videos", values, "fingerprint = ?", new String[] {video.fingerprint.hash});

                values.clear();
                values.put("tag", video.tags);
                // Tags, meta and priority are written only against the type 1 row id; rows of
                // other types with the same fingerprint keep their tags and meta.
                final long videoid = getVideoId(video.fingerprint, 1);
                db.update("video_tags2", values, "video_id = ?", new String[] { Long.toString(videoid) });
                insertVideoMeta(video, videoid);

                final ContentValues priorityValues = new ContentValues();
                priorityValues.put("video_id", getVideoId(video.fingerprint, 1));
                priorityValues.put("priority", video.ranking);
                // The priority gets the largest possible expiry, so loadPriority always accepts
                // it.
                priorityValues.put("expires", new Date(Long.MAX_VALUE).getTime());
                db.replace("priorities", null, priorityValues);
            }
            // updateCounter is shared by both loops. After every 51 operations (when it passes
            // 50), yieldIfContendedSafely lets another thread waiting on the database run in
            // between; it then starts counting again from 0.
            if (++updateCounter > 50) {
                db.yieldIfContendedSafely();
                updateCounter = 0;
            }
        }


        // Insert new videos
        final ArrayList<Video> new_videos = new ArrayList<>();
        // Second phase: checks each insertSet video against its own type. An existing row of that
        // type is updated through updateVideo with no notification, otherwise the video is
        // inserted and remembered in new_videos. An exception ends the phase, is logged, and the
        // remaining steps still run.
        try {
            for (final Object videoObj : insertSet) {
                final Video video = (Video) videoObj;
                if (videoExists(video.fingerprint, true, video.type)) {
                    updateVideo(video, false);
                } else {
                    insertVideo(video, false, false);
                    new_videos.add(video);
                }

                if (++updateCounter > 50) {
                    db.yieldIfContendedSafely();
                    updateCounter = 0;
                }
            }

        } catch (final Exception e) {
            final String message = "failed to load videmic info: " + e;
            Log.e("Database", message);
        }

        // Delete old videos
        final ArrayList allEntries = readVideos(queryAllVideos(), false);

        // readVideos(queryAllVideos(), false) reads every stored video that has a video_tags2 row,
        // in the current display order, without meta. Rows without a tag row are not seen by this
        // pass and are never deleted or unpublished here.
        for (Object allEntry : allEntries) {
            final Video video = (Video) allEntry;
            // A stored type 0, 3 or 4 video is deleted unless insertSet contains it, a check that
            // goes through the equality Video defines. notifyDataChanged fires once for every
            // deleted row and once more at the end.
            if ((video.type == 3 || video.type == 0 || video.type == 4) && !insertSet.contains(video)) {
                db.delete("videos", "fingerprint=? AND is_offline=?",
                        new String[]{video.fingerprint.hash, Integer.toString(video.type)});
                notifyDataChanged();
            }
            // A type 1 video whose fingerprint is missing from the server list is kept, but with
            // published set to false, written back through updateVideo.
            if (video.type == 1 && !fingerprints.contains(video.fingerprint.hash)) {
                video.published = false;
                updateVideo(video, false);
            }
        }

        // The transaction is committed only here. A runtime exception thrown earlier, outside the
        // guarded insert loop, skips both calls and leaves the transaction open.
        db.setTransactionSuccessful();
        db.endTransaction();

        if (new_videos.size() > 0) {
            new Handler(context.getMainLooper()).post(new NewVideosNotifier(this, new_videos));
        }
        notifyDataChanged();
    }

    /**
     * Deletes every row with this fingerprint, whatever its type, and then notifies; rows in other
     * tables that point to those ids are not removed here.
     */
    public final void deleteVideo(final VideoHash fingerprint) {
        helper.getWritableDatabase().delete("videos", "fingerprint=?", new String[]{fingerprint.hash});
        notifyDataChanged();
    }

    /**
     * Returns the _id of the first row matching fingerprint and type, or -1 when there is none.
     * Many methods pass this value straight into their WHERE arguments, where -1 selects whatever
     * rows, if any, carry that id.
     */
    public final long getVideoId(final VideoHash fingerprint, final int type) {
        final Cursor cursor = helper.getReadableDatabase().query("videos", new String[]{"_id"}, "fingerprint=? AND is_offline=?",
                new String[]{fingerprint.hash, Integer.toString(type)}, null, null, null);
        cursor.moveToFirst();
        final long id;
        // moveToFirst was already called; getCount is what actually picks between the stored id
        // and -1, so the result is right even when the move failed.
        if (cursor.getCount() > 0) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        } else {
            id = -1;
        }
        cursor.close();

        return id;
    }

    /**
     * True when the blacklist table holds at least one row with this fingerprint; title is not
     * compared.
     */
    public final boolean isBlacklisted(final VideoHash fp) {
        return 0 != DatabaseUtils.queryNumEntries(helper.getReadableDatabase(),
                "blacklist", "fingerprint=?", new String[]{fp.hash});
    }

    /**
     * Only the type 1 row is checked, so a fingerprint that is queued only under another type
     * gives false.
     */
    public final boolean isVideoInConfirmQueue(final VideoHash fp) {
        return 0 != DatabaseUtils.queryNumEntries(helper.getReadableDatabase(),
                "videos", "_id=? AND in_confirm_queue=1", new String[]{Long.toString(getVideoId(fp, 1))});
    }

    /**
     * Inserts one video row, then its tag row, its meta rows when the tag insert worked, and a
     * never-expiring priority. in_confirm_queue is stored as 1 or 0. insertMeta only controls
     * whether notifyDataChanged runs at the end; meta is written either way.
     */
    public final void insertVideo(final Video video, final boolean in_confirm_queue, final boolean insertMeta) {

        final SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("last_played_time", video.addedTime.getTime());
        values.put("views", video.views);
        values.put("global_creation_time", video.creationTime.getTime());
        values.put("owner", video.owner);
        values.put("owner_id", video.ownerId);
        values.put("in_confirm_queue", in_confirm_queue ? 1 : 0);
        values.put("download_time", video.importTime.getTime());
        values.put("fingerprint", video.fingerprint.hash);
        values.put("title", video.title);
        values.put("is_offline", video.type);
        values.put("category", video.category);
        values.put("on_server", video.published);
        // db.insert returns -1 on failure instead of throwing, for example when a constraint
        // rejects the row.
        final long videoid = db.insert("videos", null, values);

        // On a failed insert nothing else is written and no notification fires, so no tag, meta or
        // priority rows are ever left pointing at a missing video.
        if (videoid == -1) {
            return;
        }

        values.clear();
        values.put("video_id", videoid);
        values.put("tag", video.tags);
        // Meta is written only when the tag row went in. The priority below does not depend on
        // either result.
        final boolean tagsSuccess = db.insert("video_tags2", null, values) >= 0;

        if (tagsSuccess) {
            insertVideoMeta(video, videoid);
        }

        // insertPriority looks the row id up again through getVideoId(fingerprint, type), which
        // finds the row just inserted because video.type was stored as is_offline.
        insertPriority(video, new Date(Long.MAX_VALUE));

        // Batch callers pass false here and notify once when the batch ends.
        if (insertMeta) notifyDataChanged();
    }

    /**
     * Turns the video's type 0, type 4 and type 10 rows into type 1 rows, then deletes every row
     * with this fingerprint that is still not type 1. The passed Video object's type is left
     * unchanged; saveVideo sets it afterwards.
     */
    public final void markVideoOffline(final Video video) {

        final ContentValues values = new ContentValues();
        values.put("is_offline", 1);
        // Each update uses the id that getVideoId finds for that type. A type with no row gives
        // -1, and that update changes no stored video row.
        helper.getWritableDatabase().update("videos", values, "_id=?",
                new String[]{Long.toString(getVideoId(video.fingerprint, 0))});
        helper.getWritableDatabase().update("videos", values, "_id=?",
                new String[]{Long.toString(getVideoId(video.fingerprint, 4))});
        // If more than one of these rows existed, each becomes type 1, and all of them survive the
        // clean-up, which removes only non-type-1 rows.
        helper.getWritableDatabase().update("videos", values, "_id=?",
                new String[]{Long.toString(getVideoId(video.fingerprint, 10))});

        // clean up
        helper.getWritableDatabase().delete("videos", "fingerprint = ? AND is_offline != ?",
                new String[]{video.fingerprint.hash, String.valueOf(1)});
    }

    /**
     * Saves a finished import: the video takes the place of the row the import inserted for it
     * (type 10) and becomes the user's own local video (type 1), as markVideoOffline does.
     */
    public final void saveVideo(final Video video) {
        // updateVideo must run while video.type still holds the import's type, because it finds
        // the row through getVideoId(fingerprint, video.type). Only after markVideoOffline has
        // converted the row to type 1 does the in-memory type change, so later calls with this
        // object find the same row.
        updateVideo(video, false);
        markVideoOffline(video);
        video.type = 1;
        notifyDataChanged();
    }


    /**
     * Writes the Video's fields onto the row found by fingerprint and its current type.
     * in_confirm_queue, download_time, fingerprint and is_offline are not changed. fire_meta only
     * controls the final notification.
     */
    public final void updateVideo(final Video video, final boolean fire_meta) {
        final ContentValues values = new ContentValues();
        values.put("last_played_time", video.addedTime.getTime());
        values.put("views", video.views);
        values.put("global_creation_time", video.creationTime.getTime());
        values.put("owner", video.owner);
        values.put("owner_id", video.ownerId);
        values.put("title", video.title);
        values.put("category", video.category);
        values.put("on_server", video.published);
        // updated is true when at least one row changed. A video with no row of its type gives id
        // -1, so updated is false and the tag and meta steps are skipped.
        final boolean updated = helper.getWritableDatabase().update("videos", values, "_id=?",
                new String[]{Long.toString(getVideoId(video.fingerprint, video.type))}) != 0;

        values.clear();
        values.put("tag", video.tags);
        final long videoid = getVideoId(video.fingerprint, video.type);

        // tags are only updated when the video row itself was updated
        if (updated && helper.getWritableDatabase().update("video_tags2", values, "video_id=?",
                new String[]{Long.toString(videoid)}) != 0) {
            insertVideoMeta(video, videoid);
        }
        // The priority is written whether or not any row was updated, always with a never-expiring
        // date, against the id getVideoId returns for the current type.
        insertPriority(video, new Date(Long.MAX_VALUE));

        // Callers inside a batch pass false and notify once themselves.
        if (fire_meta) notifyDataChanged();
    }


    // ---- ACTIVE USERS

    public final void insertOrUpdatePeer(final User peer) {
        // Looks the peer up by id first. A known peer gets only its last_seen refreshed to now,
        // and the stored user_name is kept even if peer.name changed; an unknown peer is inserted
        // with name, id and the current time.
        final SQLiteDatabase db = helper.getWritableDatabase();
        final Cursor cursor = db.query("peers", new String[]{"user_id"}, "user_id = ?", new String[]{peer.id}, null, null, null);
        final boolean exists = cursor.getCount() > 0;
        cursor.close();

        if (exists) {
            final ContentValues values = new ContentValues();
            values.put("last_seen", new Date().getTime());
            db.update("peers", values, "user_id = ?", new String[]{peer.id});
        } else {
            final ContentValues values = new ContentValues();
            values.put("user_name", peer.name);
            values.put("user_id", peer.id);
            values.put("last_seen", new Date().getTime());
            db.insert("peers", null, values);
        }
    }

    /**
     * Returns every stored peer built from name, id and last_seen, in the table's natural order.
     * With exclude_generated true, ids with the User.PREFIX_PADDED prefix are dropped, compared
     * case-sensitively because startsWith is called with ignoreCase false.
     */
    public final ArrayList<User> getPeers(final boolean exclude_generated) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query("peers", new String[]{"user_name", "user_id", "last_seen"}, null, null, null, null, null);

        final ArrayList<User> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Projection order is user_name, user_id, last_seen, so the cursor is read by
            // position; the fourth User argument is always null here.
            final User peer = new User(cursor.getString(0), cursor.getString(1), new Date(cursor.getLong(2)), null);
            // Null ids are always kept. Only non-null ids that start with User.PREFIX_PADDED are
            // filtered out.
            if (exclude_generated && peer.id != null && StringsKt.startsWith(peer.id, User.PREFIX_PADDED, false))
                continue;

            result.add(peer);
        }
        cursor.close();

        return result;
    }


    /**
     * This is the complement of getPeers(true) for non-null ids: it keeps only ids that start with
     * User.PREFIX_PADDED.
     */
    public final ArrayList<User> getOtherPeers() {
        final ArrayList<User> result = new ArrayList<>();
        for (final User peer : getPeers(false))
            if (peer.id != null && StringsKt.startsWith(peer.id, User.PREFIX_PADDED, false)) result.add(peer);
        return result;
    }

    /**
     * Returns how many peers rows were deleted. The peer's video_peers links are not touched;
     * deleteVideoPeers removes those.
     */
    public final int deletePeer(final User peer) {
        return helper.getWritableDatabase().delete("peers", "user_id=?", new String[]{peer.id});
    }


    // ---- VIDEO PEERS

    public final ArrayList<User> getPeersForVideo(final String fingerprint) {
        // Joins videos, peers and video_peers to list the users linked to the type 2 row with this
        // fingerprint, leaving out rows still in the confirm queue. A peer linked without a
        // matching peers row does not appear.
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT peers.user_name, peers.user_id, peers.last_seen FROM videos, peers, video_peers " +
                "WHERE videos._id=video_peers.video_id AND peers.user_id=video_peers.user_id AND in_confirm_queue=0 AND videos.fingerprint=? AND is_offline=2", new String[]{fingerprint});

        final ArrayList<User> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(new User(cursor.getString(0), cursor.getString(1), new Date(cursor.getLong(2)), null));
        }
        cursor.close();

        return result;
    }

    /**
     * Links the peer to the type 2 row of the video, adding the link only if this exact user/video
     * pair is not stored yet. An SQLException anywhere in the lookup or insert is dropped without
     * a log, and the method returns normally.
     */
    public final void insertVideoPeer(final User peer, final Video video) {
        try {
            final ContentValues values = new ContentValues();
            // When the video has no type 2 row this id is -1, and the link is stored against -1.
            final long video_id = getVideoId(video.fingerprint, 2);

            values.put("user_id", peer.id);
            values.put("video_id", video_id);

            final Cursor cursor = helper.getReadableDatabase().query("video_peers", new String[]{"user_id", "video_id"},
                    "user_id=? AND video_id=?", new String[]{peer.id, Long.toString(video_id)}, null, null, null);
            final boolean row_exists = cursor.getCount() > 0;
            cursor.close();

            // This check and the insert are separate statements with no transaction around them,
            // so two callers running at once can both find no row and both insert.
            if (!row_exists) helper.getWritableDatabase().insert("video_peers", null, values);

        } catch (final SQLException e) {
            return;
        }
    }

    /**
     * Removes all video links of this peer and returns the number of rows deleted.
     */
    public final int deleteVideoPeers(final User peer) {
        return helper.getWritableDatabase().delete("video_peers", "user_id=?", new String[]{peer.id});
    }


    // ---- LOCATIONS

    public final ArrayList<City> getCities() {
        final SQLiteDatabase db = helper.getReadableDatabase();
        // A null projection returns all columns, so the positional reads below depend on the
        // cities table's column order: column 0 as an int, 1 and 2 as strings.
        final Cursor cursor = db.query("cities", null, null, null, null, null, null);

        final ArrayList<City> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            final City city = new City(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
            result.add(city);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the first city whose title matches exactly, or null when none does; City(Cursor)
     * reads the row that the cursor has been moved to.
     */
    public final City getCityByTitle(final String title) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query("cities", null, "title=?", new String[]{title}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        final City result = new City(cursor);
        cursor.close();
        return result;
    }

    /**
     * Same lookup as getCityByTitle, but on the id column; a missing id gives null, and getFriends
     * passes that null on to User.
     */
    public final City getCityById(final long id) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query("cities", null, "id=?", new String[]{Long.toString(id)}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        final City result = new City(cursor);
        cursor.close();
        return result;
    }

    /**
     * Inserts key and title with CONFLICT_FAIL. When the insert is rejected, for example by a
     * unique constraint, the city is not stored and the user sees a long Toast that starts with
     * the city title.
     */
    public final void insertCity(final City city) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("key", city.key);
        values.put("title", city.title);
        // insertWithOnConflict returns -1 instead of throwing when the conflict rule rejects the
        // row, which is why the result is compared with -1.
        final long rec_id = db.insertWithOnConflict("cities", null, values, SQLiteDatabase.CONFLICT_FAIL);
        if (rec_id == -1) {
            Toast.makeText(context, city.title + " existiert bereits.", Toast.LENGTH_LONG).show();
        }
    }

    // ---- FRIENDS

    public final ArrayList<User> getFriends() {
        // Only rows with a NULL intermediary_friend count as friends. Each row costs an extra
        // getCityById query, and a city_id that is NULL reads as 0 and usually finds no city.
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query("friends", new String[]{"user_name", "user_id", "following_since", "city_id"},
                "intermediary_friend IS NULL", null, null, null, null);

        final ArrayList<User> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            final User user = new User(cursor, getCityById(cursor.getLong(cursor.getColumnIndex("city_id"))));
            result.add(user);
        }
        cursor.close();
        return result;
    }

    /**
     * True when at least one direct friend row (intermediary_friend NULL) has this user id.
     */
    public final boolean isFriend(final String user_id) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query("friends", new String[]{"_id"}, "user_id=? AND intermediary_friend IS NULL",
                new String[]{user_id}, null, null, null);
        final boolean is_friend = cursor.moveToFirst();
        cursor.close();
        return is_friend;
    }

    /**
     * Replaces the tag and place lists stored for the friends row with this user id: old rows are
     * deleted and one row is inserted per list entry. Unlike isFriend, the lookup does not filter
     * on intermediary_friend, and it takes the first matching row.
     */
    public final void updateFollowing(final User user, final ArrayList<String> tags, final List<String> places) {

        // find the following entry using user id
        final SQLiteDatabase db = helper.getReadableDatabase();
        // A readable handle is enough for this lookup; all writes below go through
        // getWritableDatabase.
        final Cursor cursor = db.query("friends", new String[]{"_id"}, "user_id=?",
                new String[]{user.id}, null, null, null);

        // Stays -1 when no friends row exists, and the deletes and inserts below then run against
        // following_id -1.
        long following_id = -1;
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            following_id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();


        final ContentValues values = new ContentValues();

        // replace the old tag entries with the new ones
        helper.getWritableDatabase().delete("following_tags2", "following_id=?",
                new String[]{Long.toString(following_id)});

        // Duplicate entries in tags are each inserted as a separate row. The inserts are not
        // wrapped in a transaction, so a failure part way leaves the old rows deleted and only
        // part of the new list stored.
        for (final String tag : tags) {
            values.clear();
            values.put("following_id", following_id);
            values.put("tag", tag);
            helper.getWritableDatabase().insert("following_tags2", null, values);
        }

        // replace the old place entries with the new ones
        helper.getWritableDatabase().delete("following_places", "following_id=?",
                new String[]{Long.toString(following_id)});
        // Places are stored by title; getFollowing later turns each title back into a Place row.
        for (final String title : places) {
            values.clear();
            values.put("following_id", following_id);
            values.put("place_title", title);
            helper.getWritableDatabase().insert("following_places", null, values);
        }
    }

    // ---- ASSOCIATIONS
    public final UserProfile getFollowing(final String user_id) {
        // Builds a profile from the first friends row with this user id (intermediary or not)
        // together with its followed tags and places. With no such row, user is null and fr_id is
        // -1, and the tag and place queries run against following_id -1.
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query("friends", new String[]{"_id", "user_name", "user_id", "following_since", "city_id"},
                "user_id=?", new String[]{user_id}, null, null, null);

        User user = null;
        if (cursor.moveToFirst())
            user = new User(cursor, getCityById(cursor.getLong(cursor.getColumnIndex("city_id"))));
        // Read before cursor.close(), since the _id comes from the same row that User was built
        // from.
        final long fr_id = user != null ? cursor.getLong(cursor.getColumnIndex("_id")) : -1;
        cursor.close();


        // Get the channels
        final Cursor cursor_tags = db.rawQuery("SELECT tag FROM following_tags2 WHERE following_tags2.following_id=?", new String[]{Long.toString(fr_id)});
        // The list is sized to the cursor's row count up front; each following_tags2 row becomes
        // one Tag, including duplicates.
        final ArrayList<Tag> tags = new ArrayList<>(cursor_tags.getCount());
        while (cursor_tags.moveToNext()) {
            final Tag tag = new Tag(cursor_tags.getString(cursor_tags.getColumnIndex("tag")));
            tags.add(tag);
        }
        cursor_tags.close();

        // Get the places
        final Cursor cursor_places = db.query("following_places", new String[]{"place_title"},
                "following_id=?", new String[]{Long.toString(fr_id)}, null, null, null);
        final ArrayList<Place> places = new ArrayList<>(cursor_places.getCount());
        while (cursor_places.moveToNext()) {
            final String title = cursor_places.getString(cursor_places.getColumnIndex("place_title"));

            // translate title to places and collect them.
            final Cursor cursor_place = db.query("places", null, "title=?", new String[]{title}, null, null, null);
            Place place = null;
            // A followed title with no row in places is skipped, so the profile can hold fewer
            // places than following_places stores. With several matching places only the first row
            // is used.
            if (cursor_place.getCount() == 0) {
                place = null;
                cursor_place.close();
            } else {
                cursor_place.moveToFirst();
                place = Place.fromCursor(cursor_place);
                cursor_place.close();
            }

            if (place != null) places.add(place);
        }
        cursor_places.close();

        final UserProfile profile = new UserProfile(user, tags, places);
        return profile;
    }


    // ---- POSITIONS (SUBPLACES)

    public final ArrayList<Place> getActivePlaces() {
        // Only active places are read, with the limit argument "10", so at most ten rows come back
        // in the table's natural order.
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query("places", new String[]{"id", "title", "city_id", "category_id", "key", "active", "hashtag"},
                "active=" + 1, null, null, null, null, Integer.toString(10));

        final ArrayList<Place> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            final Place position = Place.fromCursor(cursor);
            result.add(position);
        }
        cursor.close();
        return result;
    }

    /**
     * Sets the active flag of one place, then logs the change through the application's metrics:
     * activating logs ACTION_DOWNLOAD and deactivating logs ACTION_SELECT. getPlaceInfo may return
     * null, and that null is what gets passed to the logger.
     */
    public final void setPlaceActive(final int place_id, final boolean is_active) {

        final ContentValues values = new ContentValues();
        values.put("active", is_active ? 1 : 0);
        final String where = "id=?";
        final String[] whereArgs = new String[]{Integer.toString(place_id)};

        final SQLiteDatabase db = helper.getWritableDatabase();
        db.update("places", values, where, whereArgs);

        final VidemicApplication app = (VidemicApplication) context.getApplicationContext();
        app.metrics.logPlaceAction(getPlaceInfo(place_id), is_active ? EventLogger.ACTION_DOWNLOAD : EventLogger.ACTION_SELECT);
    }

    /**
     * Deactivates every place in the city and then logs ACTION_SELECT once for each place in that
     * city. The second query uses the same city filter, so places that were already inactive are
     * logged too.
     */
    public final void deactivatePlacesInCity(final int city_id) {
        final ContentValues values = new ContentValues();
        values.put("active", 0);
        final String where = "city_id=?";
        final String[] whereArgs = new String[]{Integer.toString(city_id)};

        final SQLiteDatabase db = helper.getWritableDatabase();
        db.update("places", values, where, whereArgs);

        // Runs on the writable handle right after the update, so it sees the updated rows.
        final Cursor places = db.query("places", new String[] {"id"}, where, whereArgs, null, null, null);
        final EventLogger metrics =
                ((VidemicApplication) context.getApplicationContext()).metrics;
        while (places.moveToNext()) {
            metrics.logPlaceAction(getPlaceInfo(places.getInt(0)), EventLogger.ACTION_SELECT);
        }
        places.close();
    }

    /**
     * Joins a place with its category and returns Title, Key, CategoryTitle and CategoryKey. It
     * returns null when the id is unknown or when the place's category_id matches no category row,
     * since the inner join then yields nothing.
     */
    public final HashMap<String, String> getPlaceInfo(final int placeId) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        // key is written in quotes and given explicit aliases so the cursor columns can be fetched
        // by the names key and category_key.
        final String query =
                "SELECT p.title title, p.'key' AS 'key', pc.title category_title, pc.'key' category_key"
                        + " FROM places p, places_categories pc"
                        + " WHERE pc.id = p.category_id AND p.id = ?";
        final Cursor cursor = db.rawQuery(query, new String[] {Integer.toString(placeId)});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        final HashMap<String, String> info = new HashMap<>();
        info.put("Title", cursor.getString(cursor.getColumnIndex("title")));
        info.put("Key", cursor.getString(cursor.getColumnIndex("key")));
        info.put("CategoryTitle", cursor.getString(cursor.getColumnIndex("category_title")));
        info.put("CategoryKey", cursor.getString(cursor.getColumnIndex("category_key")));
        cursor.close();
        return info;
    }

    /**
     * Returns the id of the first category with this key, or -1 when none matches.
     */
    public final int getCategoryIdByKey(final String categoryKey) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor =
                db.query("places_categories", new String[]{"id"}, "key=?", new String[]{categoryKey}, null, null, null);
        int catId = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            catId = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return catId;
    }

    /**
     * Inserts a place with CONFLICT_FAIL and logs it as ACTION_VIEW. Every place inserted here
     * gets show_by_default 1, whatever the Place holds.
     */
    public final void insertPlace(final Place position) {
        final ContentValues values = new ContentValues();
        values.put("city_id", position.cityId);
        values.put("category_id", position.categoryId);
        values.put("key", position.key);
        values.put("title", position.title);
        values.put("active", position.active);
        values.put("hashtag", position.hashtag);
        values.put("show_by_default", 1);

        final long id = helper.getWritableDatabase()
                .insertWithOnConflict("places", null, values, SQLiteDatabase.CONFLICT_FAIL);
        // A rejected insert is raised as IllegalArgumentException, so callers have to catch it to
        // go on after a duplicate; nothing is logged in that case.
        if (id == -1) {
            throw new IllegalArgumentException("Place '" + position.title + "' already exists.");
        }
        final VidemicApplication app = (VidemicApplication) context.getApplicationContext();
        // The SQLite row id is a long and is narrowed to int for getPlaceInfo.
        app.metrics.logPlaceAction(getPlaceInfo((int)id), EventLogger.ACTION_VIEW);
    }

    /**
     * Returns active places whose category key is one of categoryKeys. For example, maxCount 5
     * with keys {"a","b"} builds "pc.key IN (?,?)" plus " LIMIT 5" and binds the two keys. A
     * maxCount of 0 or less adds no LIMIT, and an empty array makes makePlaceholders throw.
     */
    public final ArrayList<Place> getPlacesByCategoryKeys(final int maxCount, final String[] categoryKeys) {
        final String limit = (maxCount < 1 ? "" : (" LIMIT " + Integer.toString(maxCount)));
        final String query = "SELECT p.*"
                + " FROM places p, places_categories pc"
                + " WHERE p.active = 1"
                + " AND pc.key IN (" + makePlaceholders(categoryKeys.length) + ")"
                + " AND p.category_id = pc.id"
                + limit;

        final SQLiteDatabase db = helper.getReadableDatabase();
        // The keys are bound as the query's only arguments, so their count must match the
        // placeholders built above.
        final Cursor cursor = db.rawQuery(query, categoryKeys);
        final ArrayList<Place> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            final Place place = Place.fromCursor(cursor);
            places.add(place);
        }
        cursor.close();
        return places;
    }

    // ---- CHANNELS
    public final Venue getChannelByTag(final String tag) {
        // Reads one channel by tag. Columns are selected explicitly and read by name, so the Venue
        // constructor's argument order below must match the column meanings that saveChannel
        // writes.
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(
                "SELECT c.title, c.category, c.places, c.languages, c.tag, c.active, c.channeltime," +
                        "c.channeltype, c.description, c.social_links, c.always_visible, c.program," +
                        "c.subscriptions, c.ranking, c.last_activity, c.last_event, c.promoted, " +
                        "c.promo_title, c.promo_text, c.ad_counter, c.ad_display_rules, c.ads, c.secret " +
                        "FROM channels2 c " +
                        "WHERE c.tag = ?", new String[]{tag});

        Venue result = null;
        // A tag with no row leaves the result null.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            JSONArray places = new JSONArray();
            JSONArray languages = new JSONArray();
            // places and languages are stored as JSON array strings. Both are parsed in one try:
            // if places fails, both stay empty; if only languages fails, places is kept. Parse
            // errors are dropped without a log.
            try {
                places = new JSONArray(cursor.getString(cursor.getColumnIndex("places")));
                languages = new JSONArray(cursor.getString(cursor.getColumnIndex("languages")));
            } catch (final JSONException e) {
            }
            // A NULL channeltime gives a Date at epoch 0 here, while getChannels gives null for
            // the same case; last_activity and last_event give null in both.
            final Date channeltime = new Date(0), last_activity, last_event;
            if (!cursor.isNull(cursor.getColumnIndex("channeltime")))
                channeltime.setTime(cursor.getLong(cursor.getColumnIndex("channeltime")));
            if (!cursor.isNull(cursor.getColumnIndex("last_activity")))
                last_activity = new Date(cursor.getLong(cursor.getColumnIndex("last_activity")));
            else
                last_activity = null;
            if (!cursor.isNull(cursor.getColumnIndex("last_event")))
                last_event = new Date(cursor.getLong(cursor.getColumnIndex("last_event")));
            else
                last_event = null;

            // The Venue is built with empty place and language lists, which addPlaces and
            // addLanguages fill from the parsed JSON afterwards.
            result = new Venue(cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("tag")),
                    cursor.getString(cursor.getColumnIndex("category")),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    cursor.getInt(cursor.getColumnIndex("active")) > 0,
                    cursor.getInt(cursor.getColumnIndex("channeltype")),
                    channeltime,
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("social_links")),
                    cursor.getInt(cursor.getColumnIndex("always_visible")) > 0,
                    cursor.getString(cursor.getColumnIndex("program")),
                    cursor.getInt(cursor.getColumnIndex("subscriptions")),
                    cursor.getInt(cursor.getColumnIndex("ranking")),
                    last_activity,
                    last_event,
                    cursor.getInt(cursor.getColumnIndex("promoted")) > 0,
                    cursor.getString(cursor.getColumnIndex("promo_title")),
                    cursor.getString(cursor.getColumnIndex("promo_text")),
                    cursor.getInt(cursor.getColumnIndex("ad_counter")),
                    cursor.getString(cursor.getColumnIndex("ad_display_rules")),
                    cursor.getString(cursor.getColumnIndex("ads")),
                    cursor.getString(cursor.getColumnIndex("secret")));

            result.addPlaces(places);
            result.addLanguages(languages);
        }
        cursor.close();
        return result;
    }

    /**
     * Reads every channel, or with a non-null state only the channels whose active column is 1
     * (true) or 0 (false). The Boolean is turned into a literal 1 or 0, so no SQL arguments are
     * bound.
     */
    public final ArrayList<Venue> getChannels(final Boolean state) {
        final SQLiteDatabase db = helper.getReadableDatabase();

        final StringBuilder query = new StringBuilder("SELECT c.title, c.category, c.places, c.languages, c.tag, c.active, c.channeltime, c.channeltype, c.description, c.social_links, c.always_visible, c.program, c.subscriptions, c.ranking, c.last_activity, c.last_event, c.promoted, c.promo_title, c.promo_text, c.ad_counter, c.ad_display_rules, c.ads, c.secret FROM channels2 c ");

        if (state != null) {
            query.append(" WHERE c.active = ");
            query.append(state ? "1" : "0");
        }

        final Cursor cursor = db.rawQuery(query.toString(), null);

        final ArrayList<Venue> result = new ArrayList<Venue>(cursor.getCount());
        while (cursor.moveToNext()) {
            JSONArray places = new JSONArray();
            JSONArray languages = new JSONArray();
            try {
                places = new JSONArray(cursor.getString(cursor.getColumnIndex("places")));
                languages = new JSONArray(cursor.getString(cursor.getColumnIndex("languages")));
            } catch (final JSONException e) {
            }
            // Unlike getChannelByTag, a NULL channeltime stays null here.
            Date channeltime = null, last_activity, last_event;
            if (!cursor.isNull(cursor.getColumnIndex("channeltime")))
                channeltime = new Date(cursor.getLong(cursor.getColumnIndex("channeltime")));
            if (!cursor.isNull(cursor.getColumnIndex("last_activity")))
                last_activity = new Date(cursor.getLong(cursor.getColumnIndex("last_activity")));
            else
                last_activity = null;
            if (!cursor.isNull(cursor.getColumnIndex("last_event")))
                last_event = new Date(cursor.getLong(cursor.getColumnIndex("last_event")));
            else
                last_event = null;

            final Venue current = new Venue(cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("tag")),
                    cursor.getString(cursor.getColumnIndex("category")),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    cursor.getInt(cursor.getColumnIndex("active")) > 0,
                    cursor.getInt(cursor.getColumnIndex("channeltype")),
                    channeltime,
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("social_links")),
                    cursor.getInt(cursor.getColumnIndex("always_visible")) > 0,
                    cursor.getString(cursor.getColumnIndex("program")),
                    cursor.getInt(cursor.getColumnIndex("subscriptions")),
                    cursor.getInt(cursor.getColumnIndex("ranking")),
                    last_activity,
                    last_event,
                    cursor.getInt(cursor.getColumnIndex("promoted")) > 0,
                    cursor.getString(cursor.getColumnIndex("promo_title")),
                    cursor.getString(cursor.getColumnIndex("promo_text")),
                    cursor.getInt(cursor.getColumnIndex("ad_counter")),
                    cursor.getString(cursor.getColumnIndex("ad_display_rules")),
                    cursor.getString(cursor.getColumnIndex("ads")),
                    cursor.getString(cursor.getColumnIndex("secret")));
            current.addPlaces(places);
            current.addLanguages(languages);
            result.add(current);
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts the channel, or updates the existing row with the same tag when the insert throws,
     * and returns whether a row was written. Field to column mapping: featured to active, active
     * to always_visible, status to channeltype, createdDate to channeltime, videoCount to ranking
     * and sponsored to promoted; last_activity, last_event and secret are left alone.
     */
    public final boolean saveChannel(final Venue channel) {
        final ContentValues values = new ContentValues();
        values.put("title", channel.title);
        values.put("tag", channel.tag);
        values.put("category", channel.category);
        final JSONArray places = new JSONArray();
        for (final String place : channel.places) places.put(place);
        values.put("places", places.toString());
        final JSONArray languages = new JSONArray();
        for (final String language : channel.languages) languages.put(language);
        values.put("languages", languages.toString());
        // The active column first takes channel.featured; the block below may overwrite it with
        // true.
        values.put("active", channel.featured);
        values.put("channeltype", channel.status);
        values.put("channeltime", channel.createdDate.getTime());
        values.put("description", channel.description);
        values.put("social_links", channel.socialLinks);
        values.put("always_visible", channel.active);
        values.put("program", channel.program);
        values.put("subscriptions", channel.subscriptionCount);
        values.put("ranking", channel.videoCount);
        values.put("promoted", channel.sponsored);
        values.put("promo_title", channel.promoTitle);
        values.put("promo_text", channel.promoText);
        values.put("ad_counter", 0);
        values.put("ad_display_rules", channel.adDisplayRules);
        values.put("ads", channel.adListText);

        boolean reset_active = false;
        final SQLiteDatabase db = helper.getWritableDatabase();
        // The first save of a channel whose active field is true forces the active column to true
        // and records a subscribe_promoted_channel event for the tag. Later saves then find a
        // count above zero and skip this, so the forcing happens once per tag.
        if (channel.active && getEventCount("subscribe_promoted_channel", channel.tag) == 0L) {
            reset_active = true;
            values.put("active", true);

            final ContentValues event_values = new ContentValues();
            event_values.put("event", "subscribe_promoted_channel");
            event_values.put("object_id", channel.tag);
            helper.getWritableDatabase().insert("event_counter", null, event_values);
        }

        // A rejected insert (for example an existing tag) throws SQLException and falls through to
        // the update.
        try {
            db.insertOrThrow("channels2", null, values);
        } catch (final SQLException e) {
            values.remove("tag");
            values.remove("ad_counter");
            if (!reset_active) {
                values.remove("active");
            }
            // On update, tag (the match key) and ad_counter are kept as stored, and active is also
            // kept unless it was forced above, so a normal re-save does not overwrite the stored
            // active state or ad counter.
            return db.update("channels2", values, "tag = ?", new String[]{channel.tag}) > 0;
        }
        return true;
    }

    /**
     * Writes only active (from featured) and subscriptions for the channel's tag; an SQLException
     * is dropped without a log.
     */
    public final void updateChannelActive(final Venue channel) {
        final ContentValues values = new ContentValues();
        values.put("active", channel.featured);
        values.put("subscriptions", channel.subscriptionCount);
        final SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.update("channels2", values, "tag = ?", new String[]{channel.tag});
        } catch (final SQLException e) {
        }
    }

    /**
     * Writes subscriptions, then priority into ad_counter and note into secret, matched by tag.
     * Unlike updateChannelActive, an SQLException is not caught here.
     */
    public final void updateChannelAds(final Venue channel) {
        final ContentValues values = new ContentValues();
        values.put("subscriptions", channel.subscriptionCount);
        values.put("ad_counter", channel.priority);
        values.put("secret", channel.note);
        helper.getWritableDatabase().update("channels2", values, "tag = ?", new String[]{channel.tag});
    }

    /**
     * last_activity is stored in epoch milliseconds, which the channel readers turn back into a
     * Date; a null date throws before any update.
     */
    public final void updateChannelActivity(final String tag, final Date last_activity) {
        final ContentValues values = new ContentValues();
        values.put("last_activity", last_activity.getTime());
        final SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.update("channels2", values, "tag = ?", new String[]{tag});
        } catch (final SQLException e) {
        }
    }

    /**
     * Matches on title, not tag, so every channel with the same title is deleted.
     */
    public final void deleteChannel(final Venue channel) {
        helper.getWritableDatabase().delete("channels2", "title = ?", new String[]{channel.title});
    }

    /**
     * Plain insert with no conflict check; saving the same sponsor twice can store two rows unless
     * the table forbids it.
     */
    public final void insertChannelSponsor(final ChannelSponsor sponsor) {
        final ContentValues values = new ContentValues();
        values.put("title", sponsor.title);
        values.put("url", sponsor.url);
        values.put("sponsor_type", sponsor.type);
        values.put("channel_tag", sponsor.channelTag);
        helper.getWritableDatabase().insert("channel_sponsor", null, values);
    }

    /**
     * True when at least one program_favorites row has this entry id.
     */
    public final boolean isProgramFavorite(final String entry_id) {
        return DatabaseUtils.queryNumEntries(helper.getWritableDatabase(), "program_favorites", "entry_id = ?",
                new String[]{entry_id}) > 0L;
    }


    /* TAGS */
    public final int getTagViews(final String tag_title) {
        // Sums views over the rows tagged tag_title whose is_offline is 1 or 0; rows of other
        // types do not count.
        final String query = "SELECT sum(views) FROM videos v, video_tags2 t " +
                "WHERE v._id = t.video_id " +
                "AND t.tag = ? AND (v.is_offline = ? OR v.is_offline = ?)";
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(query, new String[]{tag_title, Integer.toString(1),
                Integer.toString(0)});
        final int views;
        // An aggregate query returns one row, so the first branch is the normal path; the else
        // branch only covers a cursor with no row.
        if (cursor.moveToFirst()) {
            views = cursor.getInt(0);
        } else views = 0;
        cursor.close();
        return views;
    }


    /**
     * Same insert-or-update pattern as saveChannel: insertOrThrow first, and on SQLException the
     * row with the same short_name is updated with the five URL columns. Returns false only when
     * that update changes no row.
     */
    public final boolean insertVideoService(final VideoService service) {
        final ContentValues values = new ContentValues();
        values.put("short_name", service.name);
        values.put("phrase_en", service.defaultUrl);
        values.put("phrase_de", service.deUrl);
        values.put("phrase_ru", service.ruUrl);
        values.put("phrase_fr", service.frUrl);
        values.put("phrase_es", service.esUrl);

        final SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.insertOrThrow("video_services", null, values);
        } catch (final SQLException e) {
            values.remove("short_name");
            return db.update("video_services", values, "short_name = ?", new String[]{service.name}) > 0;
        }
        return true;
    }

    /**
     * Returns the service stored under this short_name with its default and per-language URLs, or
     * null when none exists.
     */
    public final VideoService getVideoService(final String name) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT short_name, phrase_en, phrase_de, phrase_ru, phrase_fr, phrase_es " +
                "FROM video_services " +
                "WHERE short_name = ?", new String[]{name});

        VideoService result = null;
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            result = new VideoService(cursor.getString(cursor.getColumnIndex("short_name")),
                    cursor.getString(cursor.getColumnIndex("phrase_en")),
                    cursor.getString(cursor.getColumnIndex("phrase_de")),
                    cursor.getString(cursor.getColumnIndex("phrase_ru")),
                    cursor.getString(cursor.getColumnIndex("phrase_fr")),
                    cursor.getString(cursor.getColumnIndex("phrase_es")));
        }
        cursor.close();

        return result;
    }


    /* META INFO */
    public final void insertApplianceCache(final String appliance, final String videos) {
        // Always inserts a new row; updateApplianceCache is the variant that rewrites an existing
        // one, and the caller picks which to use.
        final SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("appliance", appliance);
        values.put("video_list", videos);
        db.insert("appliance_cache", null, values);
    }

    /**
     * Rewrites video_list for the rows with this appliance; when no such row exists nothing is
     * stored.
     */
    public final void updateApplianceCache(final String appliance, final String videos) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("appliance", appliance);
        values.put("video_list", videos);
        db.update("appliance_cache", values, "appliance = ?", new String[]{appliance});
    }

    /**
     * Maps each stored post id to its like count for every row with this fingerprint, of any type;
     * a post id that appears more than once keeps the count of the last row read.
     */
    public final HashMap<String, Integer> getFacebookLikes(final Video v) {
        final String query = "SELECT f.post_id, f.likes FROM videos v, facebook_uploads f WHERE v._id = f.video_id AND v.fingerprint = ?";
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(query, new String[]{v.fingerprint.hash});

        final HashMap<String, Integer> likes = new HashMap<>();
        while (cursor.moveToNext()) {
            likes.put(cursor.getString(cursor.getColumnIndex("post_id")), cursor.getInt(cursor.getColumnIndex("likes")));
        }
        cursor.close();


        return likes;
    }

    /**
     * Only the row of the video's current type is matched, so likes recorded against another
     * type's row are not changed.
     */
    public final void updateFacebookLikes(final int likecount, final Video v, final String fb_post_id) {
        final ContentValues values = new ContentValues();
        values.put("likes", likecount);
        final SQLiteDatabase db = helper.getWritableDatabase();

        db.update("facebook_uploads", values, "post_id=? AND video_id=?", new String[]{fb_post_id, Long.toString(getVideoId(v.fingerprint, v.type))});
    }

    /**
     * Replaces any upload row with the same post and video by a fresh one whose like count starts
     * at 1, so a repeated upload of the same post resets its likes.
     */
    public final void insertFacebookUpload(final Video v, final String fb_post_id) {

        final SQLiteDatabase db = helper.getWritableDatabase();
        // getVideoId is called for the delete and again for the insert; both give the same id as
        // long as nothing changes the row in between.
        db.delete("facebook_uploads", "post_id = ? AND video_id = ?",
                new String[]{fb_post_id, Long.toString(getVideoId(v.fingerprint, v.type))});

        final ContentValues values = new ContentValues();
        values.put("post_id", fb_post_id);
        values.put("video_id", getVideoId(v.fingerprint, v.type));
        values.put("likes", 1);
        db.insert("facebook_uploads", null, values);
    }


    /* P2P requests */
    public final void insertP2pRequest(final int request_type, final String fingerprint) {
        // Records a P2P request for the fingerprint with its mode; an SQLException is dropped
        // without a log.
        try {
            final ContentValues values = new ContentValues();
            values.put("fingerprint", fingerprint);
            values.put("mode", request_type);
            helper.getWritableDatabase().insert("p2p_requests", null, values);
        } catch (final SQLException e) {
            return;
        }
    }

    /**
     * Removes every request for this fingerprint; an SQLException is dropped and the method
     * returns normally.
     */
    public final void deleteP2pRequest(final String fingerprint) {
        try {
            helper.getWritableDatabase().delete("p2p_requests", "fingerprint = ?", new String[]{fingerprint});
        } catch (final SQLException e) {
            return;
        }
    }

    /**
     * True when at least one request exists; a database error is reported as false.
     */
    public final boolean hasP2pRequest(final String fingerprint) {
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            final Cursor cursor = db.query("p2p_requests", new String[]{"fingerprint"},
                    "fingerprint = ?", new String[]{fingerprint}, null, null, null);
            final boolean has_request = cursor.getCount() > 0;
            cursor.close();
            return has_request;
        } catch (final SQLException e) {
            return false;
        }
    }

    /**
     * Returns the fingerprints of P2P requests whose video is held by peers (type 2, not in the
     * confirm queue, with a tag row and a video_peers link). Only the fingerprint column is read.
     * DISTINCT applies to the whole selected row, so a fingerprint can show up more than once when
     * its video has several tag rows.
     */
    public final LinkedList getP2pRequestFingerprints() {
        final LinkedList requests = new LinkedList();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            // The long column list follows the shape of the other video queries, and
            // p2p_requests.fingerprint is read back under the plain name fingerprint. An
            // SQLException returns the list collected so far.
            final String query = "SELECT DISTINCT videos._id AS _id, last_played_time, views, global_creation_time,"
                    + " owner, owner_id, p2p_requests.fingerprint, title, is_offline, download_time,"
                    + " ad_views, ad_url_clicked, video_tags2.tag AS tag, category, on_server"
                    + " FROM videos, video_tags2, video_peers, p2p_requests"
                    + " WHERE videos._id=video_tags2.video_id AND videos._id=video_peers.video_id"
                    + " AND videos.fingerprint=p2p_requests.fingerprint AND in_confirm_queue=0 AND is_offline=2";
            final Cursor cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                requests.add(cursor.getString(cursor.getColumnIndex("fingerprint")));
            }
            cursor.close();
        } catch (final SQLException e) {
        }
        return requests;
    }

    /**
     * Ranks peers by how many requested fingerprints they are linked to, most first, and returns
     * their ids as strings. On an SQLException the error is logged and the ids collected so far
     * are returned.
     */
    public final ArrayList getPreferredP2pUsers() {
        final ArrayList user_ids = new ArrayList();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            // Each video_peers row counts once for every request row that joins it, so one user
            // linked to three requested videos gets nr_requests 3 and comes before a user with 1.
            final String query = "SELECT vp.user_id, COUNT(rq.fingerprint)"
                    + " AS nr_requests FROM video_peers vp, p2p_requests rq, videos v"
                    + " WHERE vp.video_id = v._id AND v.fingerprint = rq.fingerprint"
                    + " GROUP BY vp.user_id ORDER BY nr_requests DESC";

            final Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                user_ids.add(cursor.getString(0));
            }
            cursor.close();
        } catch (final SQLException e) {
            Log.e("Database", "error fetching next preferred p2p user", e);
        }
        return user_ids;
    }


    /* Blacklist */
    public final void insertBlacklist(final Video video) {
        // Uses replace, so if the blacklist has a unique key on fingerprint, blacklisting again
        // updates the stored title instead of adding a row.
        final ContentValues values = new ContentValues();
        values.put("title", video.title);
        values.put("fingerprint", video.fingerprint.hash);
        helper.getWritableDatabase().replace("blacklist", null, values);
    }


    /* Called when the video data in the database changes. */
    public final void notifyDataChanged() {
        // Asks the running service to refresh and then sends it message 14, both on the service
        // reached through cloudHelper. When the application has no service yet, this step is
        // skipped.
        final VidemicApplication global = (VidemicApplication) context.getApplicationContext();
        final VidemicService service = global.service;
        if (service != null) {
            final VidemicService target = service.cloudHelper.service;
            target.requestRefresh("AdaptiveSearch: DataChanged");
            target.sendMessage(14);
        }

        // In ad mode, a new TrackingController is built on every call and an
        // ApplianceCacheUploader is posted to its handler.
        if (AppPrefs.isAdMode()) {
            final TrackingController controller = new TrackingController(global);
            controller.handler.post(new ApplianceCacheUploader(controller));
        }
    }


    /**
     * Does nothing: the helper is a shared singleton, so closing one instance leaves the database
     * open for every other instance.
     */
    @Override
    public final void close() {
    }


    /* Utils */
    public final String getOrderClause() {
        // Builds the ORDER BY text from two preferences. For example, with owner_ranking
        // "own_first" and display_ranking "sort_views" the result is "owner_id='abc' DESC,views
        // DESC, title ASC", where 'abc' stands for the quoted tag name.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String owner_modifier;
        // sqlEscapeString quotes the name and doubles any single quote inside it, so it can be put
        // directly into the SQL as a literal.
        final String tag_name = DatabaseUtils.sqlEscapeString(AppPrefs.getTagName());
        // owner_id equal to the tag name is a 1/0 expression, so DESC puts the matching owner's
        // videos first and ASC puts them last; "mixed" and unknown values add no owner key.
        switch (sharedPref.getString("owner_ranking", "own_first")) {
            case "mixed":
                owner_modifier = "";
                break;
            case "own_first":
                owner_modifier = "owner_id=" + tag_name + " DESC,";
                break;
            case "others_first":
                owner_modifier = "owner_id=" + tag_name + " ASC,";
                break;
            default:
                owner_modifier = "";
                break;
        }

        String clause;
        // Every option except sort_name ends with title ASC as a tie breaker; sort_name compares
        // titles ignoring case.
        switch (sharedPref.getString("display_ranking", "sort_name")) {
            case "sort_creation":
                clause = owner_modifier + "global_creation_time DESC, title ASC";
                break;
            case "sort_last_played":
                clause = owner_modifier + "last_played_time DESC, title ASC";
                break;
            case "sort_views":
                clause = owner_modifier + "views DESC, title ASC";
                break;
            case "sort_name":
                clause = owner_modifier + "title COLLATE NOCASE ASC";
                break;
            // Any stored display_ranking value other than the four listed throws here, and so does
            // every video query that builds its ORDER BY from this method.
            default:
                throw new InvalidParameterException("Unknown sort order");
        }
        return clause;
    }

    /**
     * Returns every video that has a tag row, of any type and any queue state, in the preference
     * order; the caller owns the cursor and must close it.
     */
    public final Cursor queryAllVideos() {
        return helper.getReadableDatabase().rawQuery("SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, video_tags2.tag AS tag, category, on_server FROM videos, video_tags2 WHERE videos._id=video_tags2.video_id ORDER BY " + getOrderClause(), null);
    }

    /**
     * Same columns as queryAllVideos, limited to type 1 rows.
     */
    public final Cursor queryOfflineVideos() {
        return helper.getReadableDatabase().rawQuery("SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, video_tags2.tag AS tag, category, on_server FROM videos, video_tags2 WHERE videos._id=video_tags2.video_id  AND is_offline=1 ORDER BY " + getOrderClause(), null);
    }

    /**
     * "recommended" ignores the category and returns all type 0 rows that are not in the confirm
     * queue. Any other value filters on category and returns type 1 rows when includeOffline is
     * true, and type 0 rows otherwise.
     */
    public final Cursor queryVideosByCategory(final String category, final boolean includeOffline) {
        final boolean recommended = category.equals("recommended");
        if (recommended) {
            final String query = "SELECT videos._id AS _id, last_played_time, views, "
                    + "global_creation_time, owner, owner_id, fingerprint, title, is_offline, "
                    + "download_time, ad_views, ad_url_clicked, video_tags2.tag AS tag, "
                    + "category, on_server"
                    + " FROM videos, video_tags2"
                    + " WHERE videos._id=video_tags2.video_id AND in_confirm_queue=0 AND is_offline=0"
                    + " order by " + getOrderClause();
            return helper.getReadableDatabase().rawQuery(query, null);
        } else {
            final String query;
            // Each branch selects a single is_offline value, so the leading is_offline DESC key
            // does not change the order; getOrderClause decides it.
            if (includeOffline) {
                query = "SELECT videos._id AS _id, last_played_time, views, owner, owner_id,"
                        + " global_creation_time, fingerprint, title, is_offline, download_time,"
                        + " ad_views, ad_url_clicked, video_tags2.tag AS tag, category, on_server"
                        + " FROM videos, video_tags2"
                        + " WHERE videos._id=video_tags2.video_id AND category=? AND in_confirm_queue=0 AND is_offline = 1 "
                        + "ORDER BY is_offline DESC, " + getOrderClause();
            } else {
                query = "SELECT videos._id AS _id, last_played_time, views, owner, owner_id,"
                        + " global_creation_time, fingerprint, title, is_offline, download_time,"
                        + " ad_views, ad_url_clicked, video_tags2.tag AS tag, category, on_server"
                        + " FROM videos, video_tags2"
                        + " WHERE videos._id=video_tags2.video_id AND category=? AND in_confirm_queue=0 AND is_offline = 0 "
                        + "ORDER BY is_offline DESC, " + getOrderClause();
            }
            return helper.getReadableDatabase().rawQuery(query, new String[] {category});
        }
    }

    /**
     * Videos waiting in the confirm queue, of any type, in the preference order.
     */
    public final Cursor queryConfirmQueueVideos() {
        return helper.getReadableDatabase().rawQuery("SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, video_tags2.tag AS tag, category, on_server FROM videos, video_tags2 WHERE videos._id=video_tags2.video_id AND in_confirm_queue=1 ORDER BY " + getOrderClause(), null);
    }

    /**
     * Tag lookup that also returns the priority column, so readVideo takes the ranking from this
     * cursor instead of querying again. filter_from_local null returns every type, true only type
     * 1, and false only type 0; confirm-queue rows are always left out.
     */
    public final Cursor queryVideosByTag(final String tag_title, final Boolean filter_from_local) {
        String status_prefix = "";
        // The joins are LEFT OUTER, but tag=? in WHERE still drops videos with no tag row.
        if (filter_from_local != null)
            if (filter_from_local)
                status_prefix = "SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, vt.tag AS tag, category, on_server, p.priority AS priority FROM videos LEFT OUTER JOIN video_tags2 vt ON vt.video_id = videos._id " +
                        "LEFT OUTER JOIN priorities p ON p.video_id = videos._id " +
                        "WHERE tag=? AND in_confirm_queue=0 AND is_offline = 1 ";
            else
                status_prefix = "SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, vt.tag AS tag, category, on_server, p.priority AS priority FROM videos LEFT OUTER JOIN video_tags2 vt ON vt.video_id = videos._id " +
                        "LEFT OUTER JOIN priorities p ON p.video_id = videos._id " +
                        "WHERE tag=? AND in_confirm_queue=0 AND is_offline = 0 ";

        else
            status_prefix = "SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, vt.tag AS tag, category, on_server, p.priority AS priority FROM videos LEFT OUTER JOIN video_tags2 vt ON vt.video_id = videos._id " +
                    "LEFT OUTER JOIN priorities p ON p.video_id = videos._id " +
                    "WHERE tag=? AND in_confirm_queue=0 ";

        final String tag_query = status_prefix + "ORDER BY " + getOrderClause();
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(tag_query, new String[]{tag_title});

        return cursor;
    }

    /**
     * Same query as queryVideosByTag, with the type given as an argument; the tag is bound first
     * and the type second.
     */
    public final Cursor queryVideosByTagAndOffline(final int is_offline_state, final String tag_title) {
        final String tag_query = "SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, vt.tag AS tag, category, on_server, p.priority AS priority FROM videos LEFT OUTER JOIN video_tags2 vt ON vt.video_id = videos._id " +
                "LEFT OUTER JOIN priorities p ON p.video_id = videos._id " +
                "WHERE tag=? AND in_confirm_queue=0 AND is_offline = ? " + "ORDER BY " + getOrderClause();
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(tag_query, new String[]{tag_title, Integer.toString(is_offline_state)});

        return cursor;
    }

    /**
     * Returns videos in playlist order by position. The columns are not aliased as in the other
     * queries, so readVideo depends on SQLite naming the result columns _id and tag.
     */
    public final Cursor queryPlaylistVideos() {
        return helper.getReadableDatabase().rawQuery("SELECT videos._id, fingerprint, title, last_played_time, views, owner, owner_id, global_creation_time, is_offline, download_time, ad_views, ad_url_clicked, video_tags2.tag, category, on_server FROM videos, playlist, video_tags2 WHERE videos._id=playlist.video_id AND videos._id=video_tags2.video_id ORDER BY position", null);
    }

    /**
     * Every type 2 video linked to at least one peer, not in the confirm queue; DISTINCT folds the
     * rows that several peer links would repeat.
     */
    public final Cursor queryVideosWithPeers() {
        String query = "SELECT DISTINCT videos._id AS _id, last_played_time, views, global_creation_time, "
                + "owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, "
                + "ad_url_clicked, video_tags2.tag AS tag, category, on_server "
                + "FROM videos, video_tags2, video_peers "
                + "WHERE videos._id=video_tags2.video_id AND videos._id=video_peers.video_id "
                + "AND in_confirm_queue=0 AND is_offline=2"
                + " order by ";

        query += getOrderClause();

        return helper.getReadableDatabase().rawQuery(query, null);
    }

    /**
     * Type 2 videos linked to the given peer id, not in the confirm queue.
     */
    public final Cursor queryVideosForPeer(final String name) {
        String query = "SELECT videos._id AS _id, last_played_time, views, global_creation_time, "
                + "owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, "
                + "ad_url_clicked, video_tags2.tag AS tag, category, on_server "
                + "FROM videos, video_tags2, video_peers "
                + "WHERE videos._id=video_tags2.video_id AND videos._id=video_peers.video_id "
                + "AND in_confirm_queue=0 AND video_peers.user_id=? "
                + "AND is_offline=2"
                + " order by ";

        query += getOrderClause();

        return helper.getReadableDatabase().rawQuery(query, new String[]{name});
    }

    /**
     * Type 2 videos held by peers whose id starts with User.PREFIX_PADDED, the same group that
     * getOtherPeers returns.
     */
    public final Cursor queryP2pPeerVideos() {
        String query = "SELECT DISTINCT videos._id AS _id, last_played_time, views, global_creation_time,"
                + " owner, owner_id, fingerprint, title, is_offline, download_time, ad_views,"
                + " ad_url_clicked, video_tags2.tag AS tag, category, on_server"
                + " FROM videos, video_tags2, video_peers"
                + " WHERE videos._id=video_tags2.video_id"
                + " AND videos._id=video_peers.video_id"
                + " AND in_confirm_queue=0 AND video_peers.user_id LIKE ?"
                + " AND is_offline=2"
                + " order by ";
        query += getOrderClause();
        // The prefix followed by % makes LIKE match every id that begins with it.
        return helper.getReadableDatabase().rawQuery(query, new String[]{User.PREFIX_PADDED + "%"});
    }

    /**
     * Returns the first video with this fingerprint, including its meta, or null when none
     * matches. A non-null is_offline limits the search to that type.
     */
    public final Video getVideo(final VideoHash fp, final Integer is_offline) {
        final ArrayList<String> args = new ArrayList<>();
        args.add(fp.hash);
        String query_string = "SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, video_tags2.tag AS tag, category, on_server FROM videos, video_tags2 WHERE videos._id=video_tags2.video_id AND fingerprint = ? ";

        if (is_offline != null) {
            query_string = query_string + "AND is_offline = ? ";
            args.add(Integer.toString(is_offline));
        }

        // With no type given, the lowest is_offline value comes first, so a type 0 row is returned
        // before a type 1 row with the same fingerprint.
        query_string = query_string + "ORDER BY is_offline ASC";

        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(query_string, args.toArray(new String[0]));

        Video result = null;
        //TODO: What if we have two videos with the same hash? Do they have different offline scores, too?
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = readVideo(cursor, true);
        }
        cursor.close();

        return result;
    }

    /**
     * Builds the comma-separated ? list for an IN clause; for len 3 it returns "?,?,?", whose 5
     * characters match the len * 2 - 1 capacity. len below 1 throws, because "IN ()" would not be
     * valid SQL.
     */
    public static String makePlaceholders(final int len) {
        if (len < 1) {
            throw new RuntimeException("Cannot create 0 placeholders");
        }
        final StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Counts the event_counter rows for this event and object; saveChannel uses a count of zero to
     * recognise a first save.
     */
    public final long getEventCount(final String event, final String object_id) {
        return DatabaseUtils.queryNumEntries(
                helper.getReadableDatabase(), "event_counter",
                "event = ? AND object_id = ?",
                new String[]{event, object_id});
    }

    /**
     * Reads every remaining row through readVideo and closes the cursor when it is done, so
     * callers must not use the cursor afterwards. It starts from the cursor's current position, so
     * a fresh cursor yields every row.
     */
    public final ArrayList<Video> readVideos(final Cursor cursor, final boolean get_meta) {
        final ArrayList<Video> uploadList = new ArrayList<>();
        while (cursor.moveToNext()) {
            uploadList.add(readVideo(cursor, get_meta));
        }
        cursor.close();

        return uploadList;
    }
}
