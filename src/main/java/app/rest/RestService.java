/*
 * Answers peer requests over HTTP(S) on port 8080 with NanoHTTPD, exposing the video list, video,
 * thumbnail and teaser files, profile data and the avatar. serve is the single entry point: it
 * drains the request body, checks the global sharing switch, takes the requester id from the
 * user_id header and dispatches on the URL path. The video branches gate each item through
 * canView, which combines a video's sharing setting with the friend tables, while the profile
 * branches use isFriend. The constructor prepares TLS and the database, and k must then be called
 * before any request is accepted.
 */
package app.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.db.City;
import app.db.Place;
import app.db.Tag;
import app.db.User;
import app.db.UserProfile;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.UsageTracker;
import app.helpers.VideoHash;
import app.sharing.SharingModeConverter;
import app.videos.Video;

import de.norlalor.VidemicService;
import de.talbelor.R;
import de.talbelor.VidemicApplication;

import velmevio.AvatarFiles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RestService extends NanoHTTPD {
    /**
     * Four prebuilt responses with empty bodies, created once in the static block and returned
     * as-is by every branch that needs that status.
     */
    public static final Response forbiddenResponse;
    public static final Response badRequestResponse;
    public static final Response internalErrorResponse;
    public static final Response notFoundResponse;

    /**
     * Kept for resources, shared preferences, usage tracking and the avatar file; the constructor
     * receives the service itself.
     */
    public final Context context;
    public final VidemicDatabase database;

    /**
     * If any keystore step throws, the failure is only logged and makeSecure is skipped, so the
     * server keeps listening on the same port without TLS.
     */
    public RestService(VidemicService context) {
        // Peers connect to port 8080.
        super(8080);
        // Load keystore for https
        try {
            // The keystore is read from a bundled raw resource, and the same password both unlocks
            // the store and initialises the key manager.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (java.io.InputStream keyStream = context.getResources().openRawResource(
                    R.raw.keystore)) {
                keyStore.load(keyStream, "videmic".toCharArray());
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, "videmic".toCharArray());
            // Passing null for the protocols leaves the choice of TLS versions to NanoHTTPD's
            // defaults.
            makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
        } catch (Exception e) {
            Log.e("RestService", "could not load keystore", e);
        }

        this.context = context;
        this.database = new VidemicDatabase(context);
    }

    /**
     * Scans the whole friend list on every call; a null requester id never matches, so a request
     * without the header is never treated as a friend.
     */
    public final boolean isFriend(String requesterTagName) {
        ArrayList<User> friends = this.database.getFriends();
        for (User iterating : friends) {
            if (iterating.id.equals(requesterTagName)) {
                return true;
            }
        }
        return false;
    }

    static {
        // All four shared responses use the empty string for both their body and their length of
        // 0, and have a null MIME type.
        String status = "";
        forbiddenResponse = newFixedLengthResponse(Response.Status.FORBIDDEN, null, new ByteArrayInputStream(status.getBytes()), (long) status.length());
        forbiddenResponse.setGzipEncoding(false);
        badRequestResponse = newFixedLengthResponse(Response.Status.BAD_REQUEST, null, new ByteArrayInputStream(status.getBytes()), (long) status.length());
        badRequestResponse.setGzipEncoding(false);
        internalErrorResponse = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, null, new ByteArrayInputStream(status.getBytes()), (long) status.length());
        internalErrorResponse.setGzipEncoding(false);
        notFoundResponse = newFixedLengthResponse(Response.Status.NOT_FOUND, null, new ByteArrayInputStream(status.getBytes()), (long) status.length());
        notFoundResponse.setGzipEncoding(false);
    }


    @Override
    public final Response serve(IHTTPSession session) {
        // A kept-alive connection carries the next request right after this one's body, so the
        // body (POST /videos/ sends one) is read off even where it is not used.
        try {
            // Failures while reading the body are ignored, since no branch depends on a parsed
            // body.
            session.parseBody(new java.util.HashMap<>());
        } catch (IOException | ResponseException ignored) {
        }
        // This switch is checked before any path is looked at, so while sharing is off every URL,
        // even an unknown one, gets 204 with a short text body.
        if (!AppPrefs.isSharingEnabled()) {
            Response response = newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "Service disabled.");
            response.setGzipEncoding(false);
            return response;
        }

        Response response;

        String url = session.getUri();
        Map<String, String> params = session.getParms();
        Map<String, String> headers = session.getHeaders();
        // Clients send user_id as a request header.
        String requesterTagName = headers.get("user_id");

        // Computed once here and reused by /user-info/ and /profile-picture/; the video branches
        // decide per video through canView instead.
        boolean allowedToSeeEverything = isFriend(requesterTagName);

        if (url.equals("/videos/")) {
            JSONArray jsonVideosJSONArray = new JSONArray();
            ArrayList<Video> videos = new ArrayList<>();

            // && binds tighter than ||, so videos are listed when the mode is 3, or when it is 2
            // and the requester is a friend; with mode 2 and a stranger, or any other mode, the
            // reply is the empty array "[]".
            if (SharingModeConverter.fromValue(Integer.parseInt(AppPrefs.getPrefs(VidemicApplication.instance).getString("app_sharing_mode", "0"))) == 3 || SharingModeConverter.fromValue(Integer.parseInt(AppPrefs.getPrefs(VidemicApplication.instance).getString("app_sharing_mode", "0"))) == 2 && database.isFriend(requesterTagName)) {
                videos.addAll(database.readVideos(database.queryOfflineVideos(), true));
            }

            // Each video must pass the sharing check, a creation time that is not in the future
            // and, in ad mode, the advertiser tag test before it is written out.
            for (Video video : videos) {
                if (!canView(video, requesterTagName)) {
                    continue;
                }
                if (video.creationTime.after(new Date())) {
                    continue; // Do not send videos with timestamps in the future.
                }
                if (AppPrefs.isAdMode() && !AppPrefs.getAdvertiserTags().contains(video.tags)) {
                    continue; // Do not send videos not tagged with the advertiser tag.
                }
                // Priority is loaded only for videos that survived the filters, just before
                // serialisation, so toJson sees the current value.
                database.loadPriority(video);
                // The relabelling changes only this in-memory copy.
                if (video.category.equals("my_videos")) {
                    video.category = "friends";
                }
                jsonVideosJSONArray.put(video.toJson());
            }
            response = newFixedLengthResponse(Response.Status.OK, "application/json", jsonVideosJSONArray.toString());

        } else if (url.startsWith("/video/")) {

            // replace removes every occurrence, so "/video/abc" yields the fingerprint "abc".
            VideoHash fingerprint = new VideoHash(url.replace("/video/", ""));

            Video video = database.getVideo(fingerprint, null);

            // The same sharing rule as the list applies, so a client that knows a fingerprint
            // still cannot fetch a video it could not list.
            if (!canView(video, requesterTagName)) {
                response = forbiddenResponse;
            } else {
                // Unlike /teaser/, this branch serves the full video file.
                File file = video.getVideoFile(true);
                if (file.exists()) {
                    // Only serve files whose name has a recognizable extension
                    try {

                        // getFileExtensionFromUrl returns an empty string when the path has no
                        // extension, and such files are refused with 400.
                        if (!TextUtils.isEmpty(MimeTypeMap.getFileExtensionFromUrl(file.toString()))) {
                            FileInputStream stream = new FileInputStream(file);
                            VideoHash id = video.fingerprint;

                            // Usage and metrics are recorded only here, for full video downloads,
                            // not for thumbnails or teasers.
                            UsageTracker tracker = new UsageTracker(context);
                            tracker.recordActivity(3);

                            ((VidemicApplication) context
                                    .getApplicationContext()).metrics.logFileSent(video);

                            // The body is streamed with the file's current length as
                            // Content-Length.
                            response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", stream, file.length());
                        } else {
                            response = badRequestResponse;
                        }
                    } catch (IOException e) {
                        // A FileNotFoundException from opening the stream also lands here and
                        // becomes 500.
                        response = internalErrorResponse;
                    }
                } else {
                    response = notFoundResponse;
                }
            }

        } else if (url.startsWith("/thumbnail/")) {
            // Same lookup and checks as /video/, but it returns the cached thumbnail and records
            // no usage.
            VideoHash fingerprint = new VideoHash(url.replace("/thumbnail/", ""));
            Video video = database.getVideo(fingerprint, null);

            if (!canView(video, requesterTagName)) {
                response = forbiddenResponse;
            } else {
                File file = video.getCacheThumbnailFile();

                if (file.exists()) {
                    // Only serve files whose name has a recognizable extension
                    try {

                        if (!TextUtils.isEmpty(MimeTypeMap.getFileExtensionFromUrl(file.toString()))) {
                            response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
                        } else {
                            response = badRequestResponse;
                        }
                    } catch (IOException e) {
                        response = internalErrorResponse;
                    }
                } else {
                    response = notFoundResponse;
                }
            }

        } else if (url.startsWith("/teaser/")) {
            // The path may carry extra segments: "/teaser/abc/720" keeps only "abc" as the
            // fingerprint.
            String videoIdWithParams = url.replace("/teaser/", "");
            String fingerprintString;

            if (videoIdWithParams.contains("/")) {
                fingerprintString = videoIdWithParams.substring(0, videoIdWithParams.indexOf("/"));
            } else {
                fingerprintString = videoIdWithParams;
            }

            VideoHash fingerprint = new VideoHash(fingerprintString);
            Video video = database.getVideo(fingerprint, null);

            // Anything after the fingerprint (e.g. a resolution) is ignored.
            if (!canView(video, requesterTagName)) {
                response = forbiddenResponse;
            } else {
                // The cached video file is what gets sent, not the full video file used by
                // /video/.
                File file = video.getCacheVideoFile();

                if (file.exists()) {
                    // Only serve files whose name has a recognizable extension
                    try {

                        if (!TextUtils.isEmpty(MimeTypeMap.getFileExtensionFromUrl(file.toString()))) {
                            FileInputStream stream = new FileInputStream(file);
                            VideoHash id = video.fingerprint;
                            response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", stream, file.length());
                        } else {
                            response = badRequestResponse;
                        }
                    } catch (IOException e) {
                        response = internalErrorResponse;
                    }
                } else {
                    response = notFoundResponse;
                }
            }

        } else if (url.equals("/user-info/")) {
            // Read again from the same header as requesterTagName, so the requester can be left
            // out of its own friend list below.
            String requestID = headers.get("user_id");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // With no stored city the lookup is done with -1.
            int cityID = preferences.getInt("city", -1);
            City userCity = database.getCityById(cityID);
            // The creation date of the served user is always the time of the request.
            User own = new User(AppPrefs.getDisplayName(), AppPrefs.getTagName(), new Date(), userCity);
            // In ad mode the first advertiser tag names the channel whose title replaces the
            // display name, when that channel exists.
            if (AppPrefs.isAdMode()) { // Use the advertiser's display name and tag name
                String advertiserTag = (String) AppPrefs.getAdvertiserTags().iterator().next();
                if (advertiserTag != null) {
                    Venue advertiserChannel = database.getChannelByTag(advertiserTag);
                    if (advertiserChannel != null) {
                        own.name = advertiserChannel.title;
                    }
                }
                // The id is replaced even when no channel was found for the tag.
                own.id = AppPrefs.getAdvertiserUserId();
            }

            try {
                // Get tags
                String rawQuery = "SELECT tag FROM videos, video_tags2 WHERE videos._id=video_tags2.video_id GROUP BY video_tags2.tag ORDER BY global_creation_time DESC LIMIT 10 ";
                List<Tag> collectedTags = new ArrayList<>();
                // The query groups by tag and keeps at most 10 rows ordered by creation time,
                // newest first.
                Cursor result = this.database.helper.getReadableDatabase().rawQuery(rawQuery, null);
                while (result.moveToNext()) {
                    Tag tempTag = new Tag(result.getString(result.getColumnIndex("tag")));
                    collectedTags.add(tempTag);
                }
                result.close();

                // The device's own entry carries its recent tags and the active places.
                JSONObject ownJSON = toJson(own, collectedTags, database.getActivePlaces());
                // Get info from friends
                JSONArray friendsJSON = new JSONArray();
                // Non-friends get an empty "friends" array, not a 403.
                ArrayList<User> friends = allowedToSeeEverything ? this.database.getFriends() : new ArrayList<User>();
                for (User iterating : friends) {
                    if (iterating.id.equals(requestID)) {
                        continue;
                    }
                    // Each friend's profile comes from the stored following data, not from that
                    // friend's device.
                    UserProfile friendProfile = database.getFollowing(iterating.id);
                    JSONObject jso = toJson(friendProfile.user, friendProfile.tags, friendProfile.places);
                    friendsJSON.put(jso);
                }

                ownJSON.put("friends", friendsJSON);
                response = newFixedLengthResponse(
                        Response.Status.OK, "application/json", ownJSON.toString());
                // This branch returns directly, so gzip is turned off here rather than at the
                // shared end of serve.
                response.setGzipEncoding(false);
                return response;
            } catch (JSONException ex) {
                response = newFixedLengthResponse(
                        Response.Status.INTERNAL_ERROR, "text/plain",
                        "");
                response.setGzipEncoding(false);
                return response;
            }
        } else if (url.equals("/profile-picture/")) {
            // Only friends may fetch the avatar; everyone else gets the shared 403.
            if (allowedToSeeEverything) {
                File avatarFile;
                try {
                    avatarFile = AvatarFiles.getAvatarFile(context);
                    if (avatarFile.exists()) {
                        // The avatar file is opened again through a second getAvatarFile call
                        // rather than through avatarFile.
                        response = newFixedLengthResponse(Response.Status.OK, "image/jpeg",
                                new FileInputStream(
                                        AvatarFiles.getAvatarFile(context)),
                                avatarFile.length());
                    } else {
                        // A new, uncached 404 is built here rather than using notFoundResponse.
                        response = newFixedLengthResponse(Response.Status.NOT_FOUND,
                                "text/plain", "");
                    }
                } catch (IOException e) {
                    response = internalErrorResponse;
                }
            } else {
                response = forbiddenResponse;
            }
        } else {
            // Any path outside the six handled ones gets 404 with a short text body.
            String resp = "Content not found";
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", resp);
        }

        // Shared static responses are modified here as well, each time setting the same value they
        // were created with.
        response.setGzipEncoding(false);
        return response;
    }

    /**
     * Returns true for "all", false for "private", and for "friends" checks two friend relations;
     * any other value throws, which leaves serve without a response.
     */
    public final boolean canView(Video video, String requesterTagName) {
        String sharingSetting = video.getSharedWith();
        switch (sharingSetting) {
            case "friends":
                // When the owner's tag name matches this device and the requester is a friend,
                // access is granted at once; otherwise the common-friend query still runs.
                if (video.ownerId.equals(AppPrefs.getTagName())) { // Check for own videos
                    if (isFriend(requesterTagName)) {
                        return true;
                    }
                }
                // Check for videos shared by a common friend.
                VidemicDatabase database = this.database;
                String ownerId = video.ownerId;
                // Selects the friends rows whose intermediary_friend is the video owner, and the
                // requester passes if it appears among those users.
                Cursor cursor = database.helper.getReadableDatabase()
                        .query("friends",
                                new String[]{
                                        "user_name",
                                        "user_id",
                                        "following_since",
                                        "city_id"},
                                "intermediary_friend=?",
                                new String[]{ownerId},
                                null, null, null);
                ArrayList<User> friends = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Each row also triggers a city lookup, which does not affect the result of
                    // the check.
                    friends.add(new User(cursor, database.getCityById(cursor
                            .getLong(cursor
                                    .getColumnIndex("city_id")))));
                }
                cursor.close();
                for (User iterating : friends) {
                    if (iterating.id.equals(requesterTagName)) {
                        return true;
                    }
                }
                break;
            // Public videos are visible to any requester, including one without a user_id header.
            case "all":
                return true;
            case "private":
            default:
                // "private" also reaches the default branch, so it must be told apart from unknown
                // values here.
                if (sharingSetting.equals("private")) {
                    break;
                } else {
                    throw new InvalidParameterException("Video with invalid shared with value " + video.getSharedWith() + ", video name " + video.getFileName());
                }
        }
        return false;
    }

    /**
     * Builds one user entry for /user-info/: displayName, tagName, an optional city, and tags and
     * places flattened into strings.
     */
    public static JSONObject toJson(User user, List<Tag> tags, List<Place> places)
            throws JSONException {
        JSONObject userJSON = new JSONObject();

        // If one of these puts fails, the object is reset to empty, so the entry still carries
        // tags and places but no identity fields.
        try {
            userJSON.put("displayName", user.name);
            userJSON.put("tagName", user.id);
            if (user.city != null) {
                userJSON.put("city", user.city.title);
            }
        } catch (JSONException ex) {
            userJSON = new JSONObject();
        }
        // Each tag is followed by a comma, so tags "a" and "b" give "a,b," and no tags give "".
        StringBuilder tagsString = new StringBuilder();
        for (Tag tag : tags) {
            tagsString.append(tag.tag).append(",");
        }
        userJSON.put("tags", tagsString.toString());

        // Places are joined with ", " and no trailing separator: "Park" and "Cafe" give "Park,
        // Cafe", and no places give "".
        List<String> placesString = new ArrayList<>();
        for (Place place : places) {
            placesString.add(place.title);
        }
        userJSON.put("places", TextUtils.join(", ", placesString));

        return userJSON;
    }

    /**
     * The true argument makes the listener a daemon thread, so it does not keep the process alive
     * on its own.
     */
    public final void k() throws IOException {
        // Starts the daemon listener thread and waits until it has bound its socket or failed
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }
}
