/*
 * Moves videos between this device, nearby peers and the backend. Connecting to a peer fetches its
 * profile and file list, stores them in the local database, and queues requested videos on a
 * single-threaded download executor. Each DownloadTask checks wifi, existing copies, blacklist and
 * free storage, runs a VideoDownloadTask to completion by polling, then records the result in the
 * database and appends a metrics packet. Shared state lives on one instance: per-fingerprint
 * progress and retry maps, an active-download counter that enqueueDownload raises and each task
 * lowers in a finally block, and the connected peer and its URL. tryAcquireCheck and
 * onSyncFinished read and reset that state between sessions, while selectDownloadQueue ranks
 * candidates and spreads picks across tags up to a confirm-queue limit.
 */
package app.rest;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.EventLogger;
import app.analytics.VideoEntity;
import app.db.User;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.NotificationHelper;
import app.helpers.VideoRankComparator;
import app.net.ConnectionConfigurator;
import app.storage.StorageUtils;
import app.videos.Video;

import de.norlalor.VidemicService;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;
import de.talbelor.activities.NearbyActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronizes videos and metadata with peers and the backend, and selects
 * which videos to download first.
 */
public final class P2pSyncManager {

    public P2pSyncManager() {
    }

    /**
     * Window within which syncWithPeer treats a stored peer as recently seen, measured against its
     * friendSince time: 15 minutes, so 900,000 ms.
     */
    public static final long PEER_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Shared instance; the constructor is public and all state below is per instance, so code that
     * creates another instance will not see these maps, counters or peer fields.
     */
    public static final P2pSyncManager INSTANCE = new P2pSyncManager();

    /**
     * Keyed by fingerprint hash. A present key is what isDownloading tests, so pickNextVideo skips
     * that video; attachProgressBar creates entries for non-server downloads, and each finishing
     * branch of DownloadTask.run removes them.
     */
    public final ConcurrentHashMap<String, DownloadProgress> downloadStates = new ConcurrentHashMap<>();

    /**
     * On a failed download, a present entry for the fingerprint is removed and the videos_updated
     * broadcast is skipped; with no entry the broadcast is sent. One entry therefore suppresses
     * one refresh.
     */
    public final ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();
    // Downloads the user cancelled in a video list, by fingerprint.
    public final ConcurrentHashMap<String, Integer> cancelledDownloads = new ConcurrentHashMap<>();

    /**
     * One core and one maximum thread with an unbounded queue, so DownloadTasks run one at a time
     * in submission order and execute never rejects for lack of room.
     */
    public final ThreadPoolExecutor downloadExecutor = new ThreadPoolExecutor(
            1,
            1,
            1,
            TimeUnit.HOURS,
            new LinkedBlockingDeque<Runnable>()
    );

    /**
     * Two threads, so a FileRepairTask can run alongside the download that submitted it while
     * another sync job also runs.
     */
    public final ThreadPoolExecutor syncExecutor = new ThreadPoolExecutor(
            2,
            2,
            1,
            TimeUnit.HOURS,
            new LinkedBlockingDeque<Runnable>()
    );
    /**
     * Number of DownloadTasks enqueued and not yet finished: incremented in enqueueDownload before
     * the task is handed over, decremented in the finally block of DownloadTask.run.
     */
    public final AtomicInteger activeDownloads = new AtomicInteger(0);

    /**
     * Set by connectToPeer, together with peerUrl, once the peer's info was fetched;
     * downloadFromPeer refuses unless both are set, and tryAcquireCheck uses it to decide whether
     * to schedule another check.
     */
    public User connectedPeer = null;

    public URL peerUrl = null;

    /**
     * When set, tryAcquireCheck refuses.
     */
    public boolean busy;

    /**
     * Whether the idle queue check has run in this session; tryAcquireCheck sets it when downloads
     * reach zero and clears it while any are active, and connectToPeer resets it.
     */
    public boolean queueChecked = false;

    /**
     * Epoch milliseconds before which tryAcquireCheck still reports work after the queue was
     * checked; 0 means no further wait.
     */
    public long nextCheckTime = 0;

    /**
     * Counts syncWithPeer calls that qualified for the connected status; only the call that finds
     * 0 shows it, and onSyncFinished resets it to 0 for the next session.
     */
    public final AtomicInteger peerNotified = new AtomicInteger(0);

    /**
     * Download progress of a video and the progress bars that display it.
     */
    public static final class DownloadProgress {
        /**
         * Last known progress value; attachProgressBar casts it to int when seeding a newly
         * attached bar.
         */
        public long progress;
        /**
         * Keys act as a thread-safe set of the bars showing this download; attachProgressBar
         * removes a bar from every other entry, so each bar follows one video.
         */
        public final ConcurrentHashMap<ProgressBar,Integer> bars;
        public DownloadProgress() {
            progress = 0;
            bars = new ConcurrentHashMap<>();
        }
    }

    /**
     * Runnable that downloads one video from serverUrl, then updates database, metrics and UI. It
     * runs on downloadExecutor and must be created through enqueueDownload so that
     * activeDownloads, which its finally block decrements, was incremented first.
     */
    public final class DownloadTask implements Runnable {
        private final Context context;
        private final boolean requireWifi;
        private final Video video;
        private final URL serverUrl;
        private final boolean isServer;
        private final String senderName;
        private final boolean isP2p;

        @Override
        public void run() {
            // The finally block pairs with the increment in enqueueDownload, so the counter drops
            // even when the body throws.
            try {
            VidemicService service = VidemicApplication.instance.service;

            // With no running service the download proceeds without a wake lock.
            if (service != null) {
                service.acquireWakeLock();
            }

            VidemicDatabase db = new VidemicDatabase(context);
            // Skips the download when wifi is required but absent, when a copy with type 1 (the
            // type a successful download sets below) is stored, or when the video is blacklisted.
            if ((requireWifi && !ConnectivityUtils.isWifiConnected(context)) ||
                    db.videoExists(video.fingerprint, true, 1) ||
                    db.isBlacklisted(video.fingerprint)) {
                // Clearing the progress entry lets isDownloading return false again, and the
                // broadcast refreshes lists for the video's category and tag.
                downloadStates.remove(video.fingerprint.hash);
                Intent intent = new Intent("videos_updated");
                intent.putExtra("extra_category", video.category);
                intent.putExtra("extra_tag", video.tags);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                // Final and assigned in every branch below, so the compiler checks that no path
                // leaves the outcome undecided.
                final boolean success;
                final ServerClient client = new ServerClient(context, serverUrl);
                final long t0 = System.currentTimeMillis();
                EventLogger metrics = ((VidemicApplication)context.getApplicationContext()).metrics;
                if (AppPrefs.isSharingEnabled()) {
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("fingerprint", video.fingerprint.hash);
                    properties.put("title", video.title);
                    properties.put("tag", video.tags);
                }

                // Thumbnail and teaser repair run in parallel on syncExecutor; the Future is
                // awaited only on the success path, after the database updates.
                Future<?> fileCorruption = syncExecutor.submit(new FileRepairTask(client));

                // The storage check uses the estimated size, since the real file size is only
                // known once downloaded.
                if (!StorageUtils.isStorageFull(context, video.getEstimatedSize())) {
                    // Server-mode downloads proceed only while fewer than 7 videos sit in the
                    // confirm queue; with 7 rows having in_confirm_queue=1, success is false
                    // without opening a connection. Other downloads skip this count.
                    if (!isServer || (int) DatabaseUtils.queryNumEntries(new VidemicDatabase(context).helper.getReadableDatabase(),
                            "videos", "in_confirm_queue=1") < 7) {
                        NoOpListener listener = new NoOpListener();
                        VideoDownloadTask task;
                        HttpURLConnection conn;
                        try {
                            URL videoUrl = new URL(serverUrl + "/video/" + video.fingerprint.hash);
                            conn = (HttpURLConnection) videoUrl.openConnection();

                            ConnectionConfigurator.Companion.configure(conn, context);
                            videoUrl.toString();
                            // The blink flag stays on for the whole transfer and is switched off
                            // after the polling loop below.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("icon_blink_indefinitely", true).apply();
                            if (senderName != null) {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("blink_icon"));
                            }
                        } catch (IOException e) {
                            // On an I/O error the task still runs with a null connection, and its
                            // lastException or downloadedCount then decides success.
                            conn = null;
                        }
                        task = new VideoDownloadTask(context, video, conn, senderName, isServer, isP2p, listener);
                        // This thread blocks, polling every 500 ms until the task reports
                        // FINISHED; interrupts are swallowed and polling continues. With a single
                        // download thread, the next queued download waits for this one.
                        task.executeOnExecutor(VideoDownloadTask.executor);
                        while (task.getStatus() != AsyncTask.Status.FINISHED) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                //ignore
                            }
                        }
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("icon_blink_indefinitely", false).apply();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("invalidate_menu"));
                        // Success means no exception and at least one file downloaded; a task that
                        // finished cleanly with zero files counts as failure.
                        if (task.lastException != null) {
                            Log.e("BatchDownloader", "an exception occured", task.lastException);
                            success = false;
                        } else {
                            success = task.downloadedCount > 0;
                        }
                    } else {
                        success = false;
                    }
                }
                else {
                    //storage is full: notify the user
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Tapping the notification brings an existing MainActivity to the front
                    // instead of stacking a new one; FLAG_IMMUTABLE keeps the intent from being
                    // altered by the receiver.
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

                    Notification.Builder bgc = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.ic_videmic_white)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setContentTitle(context.getString(R.string.dialog_storage_full_title))
                            .setContentText(context.getString(R.string.dialog_storage_full_message))
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(context.getString(R.string.dialog_storage_full_message)));

                    int priority = Notification.PRIORITY_HIGH;
                    NotificationHelper.applyStyle(bgc, priority);
                    // A fixed id of 781 makes repeated storage-full notifications replace one
                    // another instead of piling up.
                    notificationManager.notify(781, bgc.build());

                    success = false;
                }

                if (success) {
                    try {
                        final long t1 = System.currentTimeMillis();
                        String fileName = video.getFileName();
                        String tag = video.tags;
                        String title = video.title;
                        long fileSize = video.getFileSize();
                        String owner = video.owner;
                        // Metrics packet recording the transfer window from t0, taken before the
                        // download started, to t1, taken now.
                        JSONObject packet = new JSONObject();
                        packet.put("Type", "FileDownload");
                        packet.put("Start", t0);
                        packet.put("End", t1);
                        packet.put("FileSize", fileSize);
                        String hash = video.fingerprint.hash;
                        packet.put("Hash", hash);
                        JSONObject videoJson = new JSONObject();
                        videoJson.put("FileName", fileName);
                        videoJson.put("Tag", tag);
                        videoJson.put("Title", title);
                        videoJson.put("Hash", hash);
                        // FileSize is written as a string in the nested video object but as a
                        // number at the top level of the packet.
                        videoJson.put("FileSize", String.valueOf(fileSize));
                        videoJson.put("Owner", owner);
                        packet.put("Video", videoJson);
                        metrics.appendToLog(packet);
                        if (AppPrefs.isSharingEnabled()) {
                            HashMap<String, String> properties = new HashMap<>();
                            properties.put("fingerprint", hash);
                            properties.put("title", title);
                            properties.put("tag", video.tags);
                        }
                    } catch (JSONException e) {
                        // The JSONException leaves run unchecked; the finally block still
                        // decrements activeDownloads.
                        throw rethrowUnchecked(e);
                    }
                    // Type 1 marks the video as downloaded, which videoExists(fingerprint, true,
                    // 1) checks elsewhere, so the video is not offered for download again.
                    video.type = 1;
                    video.importTime = new Date();
                    // Removing the peer request stops connectToPeer from enqueueing this video on
                    // later connections.
                    db.deleteP2pRequest(video.fingerprint.hash);
                    //downloads from the backend are only marked offline
                    if (serverUrl.toString().contains("api.backend.example")) {
                        // Downloads from the backend host keep their row and are only marked
                        // offline.
                        db.markVideoOffline(video);
                    } else {
                        // For peer sources the stored row is deleted by fingerprint and reinserted
                        // with the new type and import time.
                        db.deleteVideo(video.fingerprint);
                        db.insertVideo(video, isServer, true);
                    }
                    db.updateChannelActivity(video.tags, new Date());
                    downloadStates.remove(video.fingerprint.hash);
                    try {
                        // Waiting for the repair task before broadcasting lets the refreshed lists
                        // find the cached thumbnail and teaser; its failures are ignored.
                        fileCorruption.get();
                    } catch (Exception e) {
                        //FileRepair task may have crashed, ignore
                    }
                    Intent intent = new Intent("videos_updated");
                    intent.putExtra("extra_category", video.category);
                    intent.putExtra("extra_tag", video.tags);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    if (AppPrefs.isSharingEnabled()) {
                        HashMap<String, String> properties = new HashMap<>();
                        properties.put("fingerprint", video.fingerprint.hash);
                        properties.put("title", video.title);
                        properties.put("tag", video.tags);
                    }
                    downloadStates.remove(video.fingerprint.hash);
                    // A present retry entry is consumed and no refresh is sent; otherwise lists
                    // are refreshed so the failed video's state shows again.
                    if (retryCounts.containsKey(video.fingerprint.hash)) {
                        retryCounts.remove(video.fingerprint.hash);
                    } else {
                        Intent intent = new Intent("videos_updated");
                        intent.putExtra("extra_category", video.category);
                        intent.putExtra("extra_tag", video.tags);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
            } finally {
                activeDownloads.decrementAndGet();
            }
        }

        public DownloadTask(Context context, boolean requireWifi, Video video, URL serverURL, boolean isServer, String senderName, boolean isP2P) {
            this.context = context;
            this.requireWifi = requireWifi;
            this.video = video;
            this.serverUrl = serverURL;
            this.isServer = isServer;
            this.senderName = senderName;
            this.isP2p = isP2P;
        }

        /**
         * Fetches the cached thumbnail and teaser when missing, up to 3 attempts each. Every
         * exception is swallowed, so the Future that DownloadTask waits on completes normally and
         * a failed repair never fails the download.
         */
        public final class FileRepairTask implements Runnable {
            private final ServerClient client;

            public FileRepairTask(ServerClient client) {
                this.client = client;
            }

            @Override
            public void run() {
                try {
                    if (!video.getCacheThumbnailFile().exists()) {
                        int retryCount = 0;
                        boolean success = false;
                        String fingerprint;
                        // Stops at the first success or after 3 attempts; results false, false,
                        // true mean three calls, and three failures leave the file absent.
                        while (!success && retryCount < 3) {
                            fingerprint = video.fingerprint.hash;
                            success = client.downloadThumbnail(video.getCacheThumbnailFile(), fingerprint);
                            retryCount++;
                        }
                    }
                    if (!video.getCacheVideoFile().exists()) {
                        int retryCount = 0;
                        boolean success = false;
                        String fingerprint;
                        while (!success && retryCount < 3) {
                            fingerprint = video.fingerprint.hash;
                            success = client.downloadTeaser(video.getCacheVideoFile(), fingerprint);
                            retryCount++;
                        }
                    }
                } catch (Exception ignored) {
                    //ignore failures
                }
            }
        }
    }



    /**
     * Picks one video for each tag that is neither already picked nor present in the queue.
     * Picked videos are removed from the recommended list.
     * @param recommended List of recommended videos
     * @param queue Videos whose tags are excluded
     * @param ctx Service used for ranking the videos
     * @return The picked videos, sorted by rank
     */
    public static ArrayList<Video> selectNextByTag(ArrayList<Video> recommended, LinkedList<Video> queue, VidemicService ctx) {
        // Despite its name, keyed by tag; each list holds the single video picked for that tag.
        HashMap<String, LinkedList<Video>> videosByFingerprint = new HashMap<>();

        // Only key presence matters below: any tag with a video in queue is excluded from picking.
        HashMap<String, Integer> tagCounts = new HashMap<>();

        for (Video v: queue) {
            Integer count = tagCounts.get(v.tags);

            if (count == null) {
                count = 0;
            }

            tagCounts.put(v.tags, count +1);
        }

        VideoRankComparator videoRankComparator = new VideoRankComparator(ctx);

        // Walks recommended in its current order, so the first video of each unseen tag wins.
        // Removal goes through the iterator to avoid a ConcurrentModificationException. Example:
        // recommended [A(x), B(x), C(y)] with queue holding a y video yields [A] and leaves
        // recommended as [B, C].
        for (Iterator<Video> it = recommended.iterator(); it.hasNext();) {
            Video v = it.next();
            if (!videosByFingerprint.containsKey(v.tags) && !tagCounts.containsKey(v.tags)) {
                LinkedList<Video> l = new LinkedList<>();
                l.add(v);
                videosByFingerprint.put(v.tags, l);
                it.remove();
            }
        }

        ArrayList<Video> ret = new ArrayList<>();

        Set<String> keys = videosByFingerprint.keySet();
        // HashMap key order is arbitrary, so the final sort by rank is what orders the result.
        for (String key: keys) {
            LinkedList<Video> l = videosByFingerprint.get(key);
            if (!l.isEmpty()) {
                Video v = l.pollFirst();
                ret.add(v);
            }
        }

        Collections.sort(ret, videoRankComparator);

        return ret;
    }

    /**
     * Fetches a single thumbnail from the backend
     * @param ctx The context that can be used to access app storage
     * @param video The video for which the thumbnail is required
     */
    public static void fetchVideoFile(Context ctx, Video video) {
        try {
            // Port 443 with an empty path; ServerClient appends its own request paths.
            final URL serverURL = new URL("https", "api.backend.example", 443, "");
            ServerClient client = new ServerClient(ctx, serverURL);

            String hash = video.fingerprint.hash;
            // Any failure, from URL building to the download, is swallowed, leaving no cached
            // thumbnail and no signal to the caller.
            client.downloadThumbnail(video.getCacheThumbnailFile(), hash);
        } catch (Exception ignored) {
            //ignored
        }
    }

    /**
     * Retain only videos that are not already downloaded, or otherwise blacklisted
     * @param db The database to perform checks against
     * @param vids Unfiltered list of videos to check
     * @return All videos in vids that are not downloaded yet and not blacklisted
     */
    public static ArrayList<Video> filterDownloadable(VidemicDatabase db, ArrayList<Video> vids) {
        ArrayList<Video> ret = new ArrayList<>();
        for (final Video v: vids) {
            // Two database lookups per video; a video is dropped when stored with type 1 or
            // blacklisted.
            if (!db.videoExists(v.fingerprint, true, 1)
            && !db.isBlacklisted(v.fingerprint)) {
                ret.add(v);
            }
        }

        return ret;
    }


    /**
     * Store either a friend, or a friend of a friend in the local database
     * @param fo JSON value describing the user
     * @param db The database to store in
     * @param directFriendID The ID of the direct friend through whom this user is known,
     *                       or null if the user is a direct friend.
     * @throws JSONException if a required field is missing
     */
    public static void storeFriend(JSONObject fo, VidemicDatabase db, String directFriendID) throws JSONException {
        final User f = User.fromJson(fo, db);

        // Tags are split on a bare comma while places below are split on comma and space, so the
        // two fields use different separators.
        String stags = fo.getString("tags");
        String[] tags = stags.split(",");
        //ignore tags shorter than two characters
        ArrayList<String> atags = new ArrayList<>(tags.length);
        for (String tag: tags) {
            // Drops tags shorter than two characters: "a,news,tv" gives [news, tv].
            if (tag.length() >= 2)
                atags.add(tag);
        }

        String sapis = fo.getString("places");
        List<String> apis = new ArrayList<>();
        // Without this check, splitting an empty string would give one empty place instead of an
        // empty list.
        if (!sapis.isEmpty()) {
            String[] apids = sapis.split(", ");
            // Arrays.asList returns a fixed-size list, so updateFollowing must not add to or
            // remove from it.
            apis = Arrays.asList(apids);
        }

        // A null intermediary marks a direct friend, which only updates the following data.
        if (directFriendID == null) {
            db.updateFollowing(f, atags, apis);
        } else {
            // Friend-of-a-friend row: intermediary_friend records through whom the user is known,
            // which fetchPeerInfo uses to delete these rows when it refreshes that friend.
            ContentValues values = new ContentValues();
            values.put("user_name", f.name);
            values.put("user_id", f.id);
            values.put("following_since", f.friendSince.getTime());
            // A user without a city stores a SQL NULL city_id.
            values.put("city_id", f.city == null ? null : f.city.id);
            values.put("intermediary_friend", directFriendID);

            SQLiteDatabase conn = db.helper.getWritableDatabase();
            conn.insert("friends", null, values);

            // Runs after the friends row was inserted, so when the sharing modes lack "a" the
            // exception leaves that row in place but skips the log and the following update.
            if (!AppPrefs.sharingModes.contains("a")) {
                throw new IllegalArgumentException("Illegal friend action: a");
            }
            String[] bindArgs = new String[] {
                    "a",
                    Long.toString(System.currentTimeMillis()),
                    f.id
            };
            SQLiteDatabase db2 = db.helper.getWritableDatabase();
            // The update changes an existing log row for this friend; the insert then adds one
            // when none matched, and OR IGNORE skips it where a table constraint rejects a
            // duplicate.
            db2.execSQL("UPDATE OR IGNORE friends_log SET 'action' = ?, timestamp = ? WHERE friend_id=?",
                    bindArgs);
            db2.execSQL("INSERT OR IGNORE INTO friends_log ('action', timestamp, friend_id) VALUES (?, ?, ?)",
                    bindArgs);
            db.updateFollowing(f, atags, apis);
        }
    }

    /**
     * Retrieve a user's data, and possibly that of its friends, from the remote peer.
     * Stores received updates in the local database.
     * @param client Server client to fetch the data with
     * @param dbHelper Database to store the data in
     * @return Parsed JSON info about the remote peer. null if an error occurred.
     */
    public static User fetchPeerInfo(ServerClient client, VidemicDatabase dbHelper) {
        try {
            // A null reply means the peer could not be queried and yields null.
            JSONObject peerJSON = client.fetchUserInfo();

            if (peerJSON == null) {
                return null;
            }

            User peer = User.fromJson(peerJSON, dbHelper);

            // Data from peers that are not friends is not stored; the parsed user is still
            // returned.
            if (dbHelper.isFriend(peer.id)) {
                storeFriend(peerJSON, dbHelper, null);
                //Remove all previous friends who were known through this friend
                dbHelper.helper.getWritableDatabase().delete(
                        "friends",
                        "intermediary_friend=?",
                        new String[]{peer.id});
                //The remote peer is a direct friend: store his friends as well.
                //Allow for some chance that there are no friends
                if (peerJSON.has("friends")) {

                    JSONArray friendsJSON = peerJSON.getJSONArray("friends");

                    for (int i = 0; i < friendsJSON.length(); i++) {
                        JSONObject furi = friendsJSON.getJSONObject(i);
                        storeFriend(furi, dbHelper, peer.id);
                    }
                }

                //And persist the profile picture
                File picDir = AppPrefs.getProfilePicturesDir(false);
                // File name derived from the peer's id; isInsideDir rejects any id whose path
                // resolves outside the pictures directory, for example one containing "../".
                String pan = peer.id + ".png";
                File profilePicture = new File(picDir, pan);
                if (isInsideDir(picDir, profilePicture)) {
                    client.downloadProfilePicture(profilePicture);
                }
            }

            return peer;
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Builds the ordered list of videos to download. Candidates are available videos whose tag
     * belongs to a featured or recent channel, or that friend peers listed. Each pass sorts them
     * by rank, takes recent videos directly and otherwise spreads picks across tags, until the
     * confirm queue count plus picks reaches the limit or candidates run out.
     */
    public final ArrayList<Video> selectDownloadQueue(VidemicDatabase db,
                                                          ArrayList<Video> available,
                                                          VidemicService ctx) {
        ArrayList<Video> rq = new ArrayList<>();

        LinkedList<Video> batch = new LinkedList<>();

        ArrayList<Video> queue = new ArrayList<>();

        //videos queued by peers who are friends
        HashSet<Video> peerQueuedVideos = new HashSet<>();

        // Only peers that are friends contribute listed videos; others are ignored.
        ArrayList<User> peers = db.getPeers(true);
        for (User u: peers) {
            if (db.isFriend(u.id)) {
                Cursor qvp = db.queryVideosForPeer(u.id);
                peerQueuedVideos.addAll(db.readVideos(qvp, false));
            }
        }

        HashSet<String> channelTags = new HashSet<>();
        List<Venue> channels = db.getChannels(null);
        for (Venue c: channels) {
            if (c.featured || c.isRecent()) {
                channelTags.add(c.tag);
            }
        }

        ArrayList<String> tags = new ArrayList<>(channelTags);
        HashSet<String> tagsSet = new HashSet<>(tags);

        //videos from featured or recent channels, or queued by friends
        ArrayList<Video> newVideosByTag = new ArrayList<>();
        for (Video v: available) {
            if (tagsSet.contains(v.tags) || peerQueuedVideos.contains(v)) {
                newVideosByTag.add(v);
            }

        }
        queue.addAll(newVideosByTag);

        //determine the number of videos to queue
        int numberToQueue;
        // Ad mode removes the cap; otherwise at most 7 videos may be in or headed for the confirm
        // queue.
        if (AppPrefs.isAdMode()) {
            numberToQueue = Integer.MAX_VALUE;
        } else {
            numberToQueue = 7;
        }

        int numberOfFetchedVideos;
        while (true) {
            // Re-queried each pass. With 5 rows already in the confirm queue and a limit of 7, two
            // picks make 5 + 2 >= 7 and the list is returned.
            numberOfFetchedVideos = (int) DatabaseUtils.queryNumEntries(db.helper.getReadableDatabase(), "videos", "in_confirm_queue=1");

            if (numberOfFetchedVideos + rq.size() >= numberToQueue || queue.size() <= 0) {
                return rq;
            }

            // Sorted again each pass because queue gains the leftover per-tag picks at the end of
            // every pass.
            Collections.sort(queue, new VideoRankComparator(ctx));
            Video v = pickNextVideo(db, queue);

            // No remaining candidate is downloadable, so the loop ends and the picks so far are
            // returned.
            if (v == null) {
                break;
            }

            // Recent videos skip tag balancing and are taken as soon as they rank first.
            if (VideoRankComparator.RecencyCheck.isRecent(v)) {
                queue.remove(v);
                rq.add(v);
                continue;
            }

            // Takes the best video of each tag out of queue. Example: queue [v(x), w(x), u(y)]
            // yields [v, u] and leaves [w]; with v picked, u returns to queue, giving [w, u] and
            // rq [v].
            ArrayList<Video> nextVideos = selectNextByTag(queue, batch, ctx);

            if (nextVideos.isEmpty() && !batch.isEmpty()) {
                batch.clear();
                nextVideos = selectNextByTag(queue, batch, ctx);
            }

            // The best downloadable per-tag pick replaces v; if none qualifies, v itself is taken
            // and removed from queue.
            Video next = pickNextVideo(db, nextVideos);
            if (next != null) {
                v = next;
            } else {
                queue.remove(v);
            }

            //ensure it is not in the recommended set again
            nextVideos.remove(v);
            queue.addAll(nextVideos);

            rq.add(v);
        }

        return rq;
    }

    /**
     * Determines the next video from a set of recommended videos that has not been downloaded
     * yet. If all videos are downloaded, return null
     * @param db The database to query downloading status from
     * @param rq A list of videos, ordered by relevance
     * @return The most relevant video in the list that is not downloaded yet, or null if all items
     * have been downloaded
     */
    public final Video pickNextVideo(VidemicDatabase db, ArrayList<Video> rq) {
        // Returns the first match in list order, so the caller's sort decides which video wins; a
        // video already in downloadStates is skipped.
        Video v = null;
        for (Video rv: rq) {
            if (!db.videoExists(rv.fingerprint, true, 1)
                    && !db.isBlacklisted(rv.fingerprint)
                    && !isDownloading(rv.fingerprint.hash)) {
                v = rv;
                break;
            }
        }
        return v;
    }

    /**
     * Connects to a remote peer and launches download tasks for requested videos.
     * @param ip The remote peer's IP address
     * @return 2 if connected, 3 on failure
     */
    public final int connectToPeer(InetAddress ip, VidemicService ctx, boolean isP2P) {
        // 3 means failure; it becomes 2 only after peer info was fetched.
        int state = 3;
        final URL serverUrl;
        try {
            // Peers are reached over HTTPS on port 8080 at the given address.
            serverUrl = new URL("https", ip.getHostAddress(), 8080, "");
        } catch (MalformedURLException alwaysValid) {
            return state;
        }

        //record that we connected to a peer
        final int numberP2pConnections = AppPrefs.getPrefs(VidemicApplication.instance).getInt("number_p2p_connections", 8);
        AppPrefs.editPrefs().putInt("number_p2p_connections", numberP2pConnections + 1).apply();

        final VidemicDatabase db = new VidemicDatabase(ctx);

        final ServerClient client = new ServerClient(ctx, serverUrl);

        User peer = fetchPeerInfo(client, db);

        if (peer != null) {
            // Stores the peer and makes it the current session peer for downloadFromPeer and
            // tryAcquireCheck.
            db.insertOrUpdatePeer(peer);
            connectedPeer = peer;
            peerUrl = serverUrl;

            Intent strncintent = new Intent("show_p2p_status_connected");
            strncintent.putExtra("extra_peer", peer.name);
            strncintent.putExtra("extra_peer_id", peer.id);
            NearbyActivity.handleP2pStatus(ctx, strncintent);

            if (AppPrefs.isSharingEnabled()) {
                HashMap<String, String> properties = new HashMap<>();
                properties.put("peer", peer.id);
            }

            ArrayList<Video> availableFiles = client.fetchVideos(peer.id);

            Iterator<Video> fi = filterDownloadable(db, availableFiles).iterator();

            while (fi.hasNext()) {
                Video videoFile = fi.next();
                // Type 2 marks a video listed by a peer, the type that syncWithPeer also checks
                // for.
                videoFile.type = 2;
                // Only videos with a pending peer request are enqueued; other listed videos are
                // left for later selection.
                if (db.hasP2pRequest(videoFile.fingerprint.hash)) {
                    int dm = 0;

                    String fingerprint = videoFile.fingerprint.hash;
                    try {
                        // Reads the request's mode; a missing row or a database error leaves it at
                        // 0.
                        Cursor cursor = db.helper.getReadableDatabase().query("p2p_requests",
                                new String[]{"mode"},
                                "fingerprint = ?",
                                new String[]{fingerprint},
                                null,
                                null,
                                null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                dm = cursor.getInt(0);
                            }
                            cursor.close();
                        }
                    } catch (SQLException e) {
                        Log.e("Database", "could not get download mode from database", e);
                    }

                    // A nonzero mode selects a server download, which gets no progress entry and
                    // is limited by the confirm-queue count in DownloadTask.
                    boolean isServer = dm != 0;

                    // Peer downloads here require wifi and carry no progress bar.
                    enqueueDownload(videoFile, ctx, true, isServer, null, peer.name, serverUrl, isP2P);

                    // Removes the video only from the filtered copy, not from the list the client
                    // returned.
                    fi.remove();
                }
            }
            state = 2;
        }

        // Sent on success and failure alike, and the session flags are reset so the next
        // tryAcquireCheck starts a fresh check.
        MainActivity.sendLocalBroadcast(ctx, "videos_updated");
        MainActivity.sendLocalBroadcast(ctx, "blink_icon_on");
        queueChecked = false;
        nextCheckTime = 0;
        busy = false;
        return state;
    }

    /**
     * Syncs with a remote peer, and finds and queues appropriate videos.
     * @param ip The peer's address
     * @return 4 if the connected status was shown, 1 while indexing, 3 on failure
     */
    public final int syncWithPeer(InetAddress ip, VidemicService ctx) {
        final URL serverUrl;
        try {
            serverUrl = new URL("https", ip.getHostAddress(), 8080, "");
        } catch (MalformedURLException alwaysValid) {
            return 3;
        }

        final VidemicDatabase dbHelper = new VidemicDatabase(ctx);

        final ServerClient client = new ServerClient(ctx, serverUrl);

        EventLogger metrics = ((VidemicApplication)ctx.getApplicationContext()).metrics;

        User peer = fetchPeerInfo(client, dbHelper);

        if (peer == null) {
            return 3;
        }

        if (AppPrefs.isSharingEnabled()) {
            HashMap<String, String> properties = new HashMap<>();
            properties.put("peer", peer.id);
        }

        // Keeps only offered videos that are neither downloaded nor blacklisted.
        ArrayList<Video> availableFiles = filterDownloadable(dbHelper, client.fetchVideos(peer.id));

        // A metrics packet is logged only when there is something to report and the peer has a
        // non-empty id.
        if (!availableFiles.isEmpty() && !peer.id.isEmpty()) {
            try {
                // Build up list of videos to report to backend
                JSONArray videos = new JSONArray();

                for (Video video : availableFiles) {
                    videos.put(VideoEntity.Factory.fromVideo(metrics.context, video).toJson());
                }

                // Build JSON object describing FileList
                JSONObject packet = new JSONObject();
                packet.put("Type", "FileList");
                packet.put("Videos", videos);
                packet.put("Source", peer.id);
                packet.put("BatteryLevel", Float.valueOf(ConnectivityUtils.getBatteryLevel(metrics.context)));
                metrics.appendToLog(packet);
            } catch (JSONException e) {
                throw rethrowUnchecked(e);
            }
        }

        //decide whether the connected status is shown for this peer
        boolean showStatusDone = true;

        VidemicDatabase vdb = new VidemicDatabase(VidemicApplication.instance);
        ArrayList<User> peers = vdb.getPeers(true);
        ArrayList<User> recentlySeenPeers = new ArrayList<>();
        Date now = new Date();
        for (User u: peers) {
            // A peer counts as recently seen when its friendSince time lies under 15 minutes back;
            // 10 minutes ago qualifies, 20 does not.
            if (now.getTime() - u.friendSince.getTime() < PEER_TIMEOUT_MS) {
                recentlySeenPeers.add(u);
            }
        }
        // With other recent peers present, the status is shown unless this peer sorts first; a
        // peer that is alone or not recent keeps the default of true.
        if (recentlySeenPeers.contains(peer) && recentlySeenPeers.size() > 1) {
            Collections.sort(recentlySeenPeers, new LatestFirstComparator());
            showStatusDone = !recentlySeenPeers.get(0).equals(peer);
        }

        // Runs after the recency check, which therefore compared the values stored before this
        // visit.
        dbHelper.insertOrUpdatePeer(peer);

        //videos of this peer that are no longer available
        Cursor queuedVideos = dbHelper.queryVideosForPeer(peer.id);
        // Starts as every video linked to this peer; each still-offered video is removed from it
        // below, and what remains is unlinked.
        ArrayList<Video> obsolete = dbHelper.readVideos(queuedVideos, false);

        for (Video videoFile : availableFiles) {
            videoFile.type = 2;
            obsolete.remove(videoFile);

            String fingerprint = videoFile.fingerprint.hash;

            // Inserted only when no downloaded (type 1) or peer-listed (type 2) row exists, so
            // repeated syncs do not duplicate rows.
            if (!dbHelper.videoExists(videoFile.fingerprint, true, 1)
                    && !dbHelper.videoExists(videoFile.fingerprint, true, 2)) {
                dbHelper.insertVideo(videoFile, false, false);
            }
            //download the thumbnail of this video if necessary
            if (!videoFile.getCacheThumbnailFile().exists()) {
                boolean success = false;
                int retry = 0;
                // Up to three thumbnail attempts per video; failures leave the thumbnail missing
                // without stopping the sync.
                while (!success && retry < 3) {
                    success = client.downloadThumbnail(videoFile.getCacheThumbnailFile(), videoFile.fingerprint.hash);
                    retry++;
                }
            }

            dbHelper.insertVideoPeer(peer, videoFile);

            // A video the user requested from peers forces the connected status.
            if (dbHelper.hasP2pRequest(fingerprint)) {
                showStatusDone = true;
            }
        }

        //remove all obsolete videos associated with this peer from the DB
        SQLiteDatabase conn = dbHelper.helper.getWritableDatabase();
        for (Video v: obsolete) {
            String[] selectionArgs = new String[2];
            selectionArgs[0] = peer.id;
            // The link is removed by the id of the video's type 2 row.
            selectionArgs[1] = Long.toString(dbHelper.getVideoId(v.fingerprint, 2));
            conn.delete("video_peers",
                    "user_id = ? AND video_id = ?",
                    selectionArgs);
        }

        int state;
        // The && short-circuits, so the counter moves only when the status qualifies. The first
        // qualifying call sees 0 and returns 4; later ones in the same session get the indexing
        // status and return 1, until onSyncFinished resets it.
        if (showStatusDone && peerNotified.getAndAdd(1) == 0) {
            Intent strncintent = new Intent("show_p2p_status_connected");
            strncintent.putExtra("extra_peer", peer.name);
            strncintent.putExtra("extra_peer_id", peer.id);
            NearbyActivity.handleP2pStatus(ctx, strncintent);
            state = 4;
        } else {
            Intent strncintent = new Intent("show_p2p_status_indexing_new_peer");
            NearbyActivity.handleP2pStatus(ctx, strncintent);
            state = 1;
        }
        MainActivity.sendLocalBroadcast(VidemicApplication.instance, "videos_updated");
        return state;
    }

    public final void enqueueDownload(final Video v, final Context context, final boolean requireWifi,
                                 final boolean isServer, final ProgressBar progressBar, final String senderName, final URL serverUrl, final boolean isP2P) {
        // Server downloads get no progress entry, so isDownloading stays false for them.
        if (!isServer) {
            attachProgressBar(v.fingerprint.hash, progressBar);
        }

        activeDownloads.incrementAndGet(); //must be decremented when task ends

        DownloadTask task = new DownloadTask(context, requireWifi,
                v, serverUrl, isServer, senderName, isP2P);

        // Runs after every earlier task on the single download thread has finished.
        downloadExecutor.execute(task);
    }

    public final void onSyncFinished(VidemicService service) {
        VidemicDatabase db = new VidemicDatabase(service);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        //show the confirmqueue-is-full dialog if required
        int numberToQueue = (int) DatabaseUtils.queryNumEntries(db.helper.getReadableDatabase(), "videos", "in_confirm_queue=1");
        // The full dialog is forced once per fill: the flag stops repeats while the count stays at
        // 7 or more and is cleared once it drops below.
        if (numberToQueue >= 7) {
            if (prefs.getInt("confirm_queue_on_download_displayed", 0) == 0) {
                Intent i = new Intent("display_confirmqueue_full");
                i.putExtra("force", true);
                LocalBroadcastManager.getInstance(service).sendBroadcast(i);
                prefs.edit().putInt("confirm_queue_on_download_displayed", 1).apply();
            }
        } else {
            prefs.edit().putInt("confirm_queue_on_download_displayed", 0).apply();
        }

        // Stores the connected peer again at session end.
        if (connectedPeer != null) {
            db.insertOrUpdatePeer(connectedPeer);
        }
        // Allows the next session's first qualifying syncWithPeer call to show the connected
        // status.
        peerNotified.set(0);
        NearbyActivity.handleP2pStatus(service, new Intent("show_p2p_status_done"));
    }

    /**
     * Downloads a file from the connected peer, if the peer offers it.
     * @param vf The video file to download
     * @return true if a peer is connected, false otherwise
     */
    public final boolean downloadFromPeer(Video vf, Context context, ProgressBar progressBar) {
        // Without a connected peer nothing is enqueued and false tells the caller to fall back.
        if (peerUrl == null || connectedPeer == null) {
            return false;
        }
        final VidemicDatabase db = new VidemicDatabase(context);
        boolean peerHasP2PVideo = false;
        try {
            SQLiteDatabase conn = db.helper.getReadableDatabase();
            // Matches only when this peer is linked to the video, the video is not in the confirm
            // queue, and is_offline equals 2.
            Cursor videosOfUser = conn.rawQuery("SELECT fingerprint FROM videos, video_peers WHERE videos._id=video_peers.video_id AND in_confirm_queue=0 AND video_peers.user_id=? AND videos.fingerprint=? AND is_offline=2", new String[]{connectedPeer.id, vf.fingerprint.hash});
            peerHasP2PVideo = videosOfUser.getCount() > 0;
            videosOfUser.close();
        } catch (SQLException e) {
            Log.e("Database", "error retrieving p2p videos of user", e);
        }
        if (peerHasP2PVideo) {
            enqueueDownload(vf, context, false, false, progressBar, connectedPeer.name, peerUrl, false);
        }
        // True only means a peer is connected; the video may not have been enqueued.
        return true;
    }

    public final void attachProgressBar(String v, ProgressBar p) {
        // The get and put are separate steps, so two callers racing on a new key may each create
        // an entry and the later put wins.
        DownloadProgress progress = downloadStates.get(v);
        if (progress == null) {
            progress = new DownloadProgress();
            downloadStates.put(v, progress);
        }
        if (p != null) {
            // Seeds the bar with the known progress so it doesn't start at zero for a download
            // already under way.
            p.setProgress((int) progress.progress);
            progress.bars.put(p, 1);
            //Remove this progress bar from any other download
            for (Map.Entry<String, DownloadProgress> entry: downloadStates.entrySet()) {
                if (!entry.getKey().equals(v)) {
                    entry.getValue().bars.remove(p);
                }
            }
        }
    }

    /**
     * Checks whether a download is in progress or the queue still has to be checked, and updates
     * the state of the queue check.
     * @param ctx Context from which we can access the db
     * @return true while there is work for the session, false otherwise.
     */
    public final boolean tryAcquireCheck(VidemicService ctx, long checkInterval) {
        VidemicDatabase db = new VidemicDatabase(ctx);

        // Refuses when busy, or when idle with the queue checked and the check time passed.
        // Example: no downloads, queueChecked true, nextCheckTime 0 gives false.
        if (busy || (getActiveDownloads() <= 0 && queueChecked && nextCheckTime <= System.currentTimeMillis())) {
            return false;
        }
        int ad = getActiveDownloads();
        // Active downloads mean the queue needs checking again once they finish.
        if (ad > 0) {
            queueChecked = false;
        } else if (ad == 0 && !queueChecked) {
            // The first idle call marks the queue checked and still returns true; a connected peer
            // with linked videos then keeps returning true for checkInterval milliseconds,
            // otherwise the next call returns false.
            queueChecked = true;
            //Set the next check time if the connected peer still has videos
            if (connectedPeer != null) {
                Cursor vcName = db.queryVideosForPeer(connectedPeer.id);
                if (vcName.getCount() > 0) {
                    Date now = new Date();
                    nextCheckTime = now.getTime() + checkInterval;
                } else {
                    nextCheckTime = 0;
                }
                vcName.close();
            } else {
                nextCheckTime = 0;
            }
        }

        return true;
    }

    /**
     * Downloads a single video file from the backend
     * @param video The video to download
     * @param context The context that can be used to access app storage
     */
    public final void downloadFromServer(Video video, Context context, ProgressBar bar) {
        try {
            // Backend downloads need no wifi and have no sender, so no blink broadcast is sent.
            final URL serverURL = new URL("https", "api.backend.example", 443, "");
            enqueueDownload(video, context, false, false, bar, null, serverURL, false);
        } catch (MalformedURLException v) {
            //ignored
        }
    }

    public final int getActiveDownloads() {
        return activeDownloads.get();
    }

    public final boolean isDownloading(String v) {
        // True while a progress entry exists, from attachProgressBar until DownloadTask ends.
        return downloadStates.containsKey(v);
    }

    /**
     * Checks whether a file lies within the given directory.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // A null dir falls back to the canonical current working directory.
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            // Appending the separator keeps a sibling such as "/data/pics2/x" from matching the
            // base "/data/pics".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Canonical paths resolve "." and ".." segments and symbolic links before the prefix
            // test.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception passes unchanged; the
        // RuntimeException return type lets callers write throw rethrowUnchecked(e), which tells
        // the compiler the path ends there.
        throw (T) thrown;
    }
}
