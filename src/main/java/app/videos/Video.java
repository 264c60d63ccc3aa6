/*
 * Holds the metadata of one video and can be built from explicit values or from a JSON record,
 * then written back out through toJson. Identity is the fingerprint hash plus the type. Free-form
 * values such as url, size, likes and shared_with live in the attributes map, and the getters read
 * them back with fallbacks. Every file location is built from the fingerprint hash and a fixed
 * extension, under a directory chosen by AppPrefs. Recency and liveness also look at the children
 * list, so a parent can count as recent or live through its children.
 */
package app.videos;

import org.apache.commons.io.FileUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import de.talbelor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.helpers.AppPrefs;
import app.helpers.VideoHash;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * compareTo orders by title, while equals uses fingerprint and type, so two videos that compare as
 * 0 need not be equal.
 */
public final class Video implements Comparable {
    // How long after import a video of type 1 counts as recent
    public static final long RECENT_WINDOW_MS = TimeUnit.HOURS.toMillis(12);

    public String owner;
    public String ownerId;
    public VideoHash fingerprint;
    public String tags;
    public String category;
    /**
     * The epoch value acts as the default until a constructor assigns a time. The constructors
     * store the caller's addedTime reference directly, but copy creationTime and importTime into
     * these Date objects with setTime.
     */
    public Date addedTime = new Date(0);
    public int views;
    public Date creationTime = new Date(0);
    public String title;
    public int type;
    public boolean published = false;
    public int ranking = 5;
    public Date importTime = new Date(0);
    /**
     * Values set through setAttribute are never null or empty, but setSharedWith and
     * VideoImporter.initVideo put entries directly and bypass that check.
     */
    public final HashMap<String, String> attributes = new HashMap<>();
    public Date updatedAt = new Date(0);
    public boolean active = true;
    public int videoWidth = 0;
    public int videoHeight = 0;
    /**
     * Read by isRecent and isLive. A non-empty list makes isLive return true.
     */
    public final ArrayList<Video> children = new ArrayList<>();


    /**
     * Without an explicit import time, importTime takes the creation time. videoWidth and
     * videoHeight stay 0.
     */
    public Video(
        VideoHash hash, Date addedTime, int views, Date creationTime,
        String owner, String ownerId, String title, String tags, String category, int type)
    {
        fingerprint = hash;
        this.title = title;
        this.tags = tags;
        this.category = category;
        this.addedTime = addedTime;
        this.views = views;
        this.creationTime.setTime(creationTime.getTime());
        this.owner = owner;
        this.ownerId = ownerId;
        this.type = type;
        importTime.setTime(this.creationTime.getTime());
    }


    public Video(
        VideoHash hash, Date addedTime, int views, Date creationTime,
        String owner, String ownerId, String title, String tags, String category, int type,
        Date importTime, int videoWidth, int videoHeight)
    {
        fingerprint = hash;
        this.title = title;
        this.tags = tags;
        this.category = category;
        this.addedTime = addedTime;
        this.views = views;
        this.creationTime.setTime(creationTime.getTime());
        this.owner = owner;
        this.ownerId = ownerId;
        this.type = type;

        this.importTime.setTime(importTime.getTime());
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }


    /**
     * Throws JSONException if fingerprint, global-creation-time, owner, owner_id, views, title,
     * tag or size is missing. category defaults to friends and ranking defaults to 5. addedTime is
     * reset to the epoch, and the addTime argument sets importTime instead.
     */
    public Video(JSONObject json, int type, Date addTime) throws JSONException {
        this.type = type;
        addedTime = new Date(0);

        fingerprint = new VideoHash(json.getString("fingerprint"));
        creationTime.setTime(json.getLong("global-creation-time"));
        owner = json.getString("owner");
        ownerId = json.getString("owner_id");
        views = json.getInt("views");
        title = json.getString("title");
        // Every space is removed, so a tag value of "a, b" is stored as "a,b".
        tags = json.getString("tag").replace(" ", "");
        category = json.optString("category", "friends");
        ranking = json.optInt("ranking", 5);

        // A type in the JSON overrides the type argument.
        if (json.has("type")) {
            this.type = json.getInt("type");
        }
        if (json.has("url")) {
            setAttribute("url", json.getString("url"));
        }

        // size is stored as a decimal string, which getFileSize and getEstimatedSize later parse.
        // likes falls back to the string 0.
        setAttribute("size", String.valueOf(json.getLong("size")));
        setAttribute("likes", json.optString("likes", "0"));

        importTime.setTime(addTime.getTime());
    }


    public final boolean isLocalType() {
        return type == 1
                || type == 10;
    }

    public final boolean isRemoteType() {
        return type == 2
                || type == 4;
    }


    /**
     * Throws NumberFormatException if the stored likes value is not an integer. A missing entry
     * gives 0.
     */
    public final int getLikes() {
        int likes = 0;
        if (attributes.containsKey("likes")) {
            String value = (String) attributes.get("likes");
            likes = Integer.parseInt(value);
        }
        return likes;
    }


    /**
     * The owner key updates the field and never enters the map. For any other key, a null or empty
     * value deletes the entry instead of storing it.
     */
    public final void setAttribute(String key, String value) {
        if (key.equals("owner")) {
            owner = value;
        }
        else {
            if (value == null || value.equals("")) {
                attributes.remove(key);
            }
            else {
                attributes.put(key, value);
            }
        }
    }


    /**
     * A type 1 video imported 11 hours before now is recent, and one imported 13 hours before is
     * not, unless a child is recent. An import time later than now gives a negative difference,
     * which also counts as recent. Every child is visited, because there is no early return.
     */
    public boolean isRecent(Date now) {
        boolean isRecent = false;

        if (type == 1
                && (now.getTime() - importTime.getTime()) < RECENT_WINDOW_MS)
        {
            isRecent = true;
        }

        for (Video child : children) {
            isRecent |= child.isRecent(now);
        }

        return isRecent;
    }


    /**
     * The non-cache path wins whenever that file exists. With useCache set and no such file, the
     * cache-directory path is returned without checking that it exists.
     */
    public File getVideoFile(boolean useCache) {
        File file = new File(AppPrefs.getBaseDir(false), fingerprint.hash + ".mp4");
        if (useCache && !file.exists()) {
            File cacheDir = AppPrefs.getBaseDir(true);
            file = new File(cacheDir, fingerprint.hash + ".mp4");
        }
        return file;
    }

    public File getCacheVideoFile() {
        File file = new File(AppPrefs.getTeaserDir(), fingerprint.hash + ".mp4");
        return file;
    }

    /**
     * Prefers the real file length, then the size attribute, then 0. getEstimatedSize uses the
     * opposite order and a non-zero fallback.
     */
    public long getFileSize() {
        long fileSize = 0;

        File videoFile = getVideoFile(true);
        if (videoFile.exists()) {
            fileSize = videoFile.length();
        }
        else {
            String sizeString = (String) attributes.get("size");
            if (sizeString != null) {
                fileSize = Long.parseLong(sizeString);
            }
        }

        return fileSize;
    }


    public String getFileName() {
        return fingerprint.hash + ".mp4";
    }


    /**
     * Width and height come from metadata, or from the first frame when either metadata key is
     * missing. A rotation other than 0 or 180 inverts the result. For example, 1920x1080 is
     * landscape at rotation 0 but portrait at rotation 90, and a square video becomes landscape
     * when rotated. NumberFormatException is an IllegalArgumentException, so unparsable dimensions
     * also give ORIENTATION_UNDEFINED.
     */
    public int getOrientation() {
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            File videoFile = getVideoFile(true);
            retriever.setDataSource(videoFile.getAbsolutePath());

            int width = 0;
            int height = 0;
            String widthStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (widthStr != null && heightStr != null) {
                height = Integer.parseInt(heightStr);
                width = Integer.parseInt(widthStr);
            }
            else {
                Bitmap frame = retriever.getFrameAtTime();
                height = frame.getHeight();
                width = frame.getWidth();
            }

            String rotationStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            // Any rotation other than 0 or 180 degrees swaps width and height
            if (rotationStr != null
                    && !rotationStr.equals("0") && !rotationStr.equals("180"))
            {
                orientation = (width > height)
                        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            }
            else {
                orientation = (width > height)
                        ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            }
        }
        catch (IllegalArgumentException e) {
            orientation = Configuration.ORIENTATION_UNDEFINED;
        }
        finally {
            // The retriever is released on every path, and a failed release is only logged, so it
            // cannot replace the computed orientation.
            try {
                retriever.release();
            }
            catch (Exception e) {
                Log.w("Video", "Retriever release failed: " + e);
            }
        }

        return orientation;
    }


    /**
     * Preview image path. getCacheThumbnailFile uses the same name under the thumbnails directory.
     */
    public File getThumbnailFile() {
        File file = new File(AppPrefs.getPreviewsDir(false), fingerprint.hash + ".png");
        return file;
    }


    public File getCacheThumbnailFile() {
        File file = new File(AppPrefs.getThumbnailsDir(false), fingerprint.hash + ".png");
        return file;
    }


    /**
     * obj must be exactly a Video, with an equal fingerprint and the same type. The type check
     * means the same file held as two types gives two unequal objects.
     */
    @Override
    public boolean equals(Object obj) {
        if (Video.class.equals(obj.getClass())
                && (fingerprint.equals(((Video) obj).fingerprint))
                && type == ((Video) obj).type)
        {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Only the fingerprint hash feeds the hash code, so equal videos share a hash and videos that
     * differ only in type collide.
     */
    @Override
    public int hashCode() {
        return fingerprint.hash.hashCode();
    }


    /**
     * A video with children always counts as live. Otherwise it must be in category "live" and
     * less than 10 minutes past creationTime, as measured against the current time.
     */
    public boolean isLive() {
        // Example: a childless video in category live, created exactly 600000 ms ago, meets the >=
        // check and is not live.
        if (children.isEmpty() && (!category.equals("live")
                || System.currentTimeMillis() - creationTime.getTime() >= TimeUnit.MINUTES.toMillis(10)))
        {
            return false;
        }
        else {
            return true;
        }
    }


    public String getDisplayTitle() {
        if (isLive()) {
            // Removes trailing whitespace followed by digits, so "Stream 42" becomes "Stream".
            // "Stream42" stays unchanged because at least one space is required.
            return title.replaceAll("\\p{Space}+\\p{Digit}+$", "");
        }
        else {
            return title;
        }
    }


    /**
     * An unset entry reads as private.
     */
    public String getSharedWith() {
        if (attributes.containsKey("shared_with")) {
            return (String) attributes.get("shared_with");
        }
        else {
            return "private";
        }
    }


    /**
     * Writes to the map directly, so unlike setAttribute an empty string is kept rather than
     * removed.
     */
    public void setSharedWith(String userId) {
        attributes.put("shared_with", userId);
    }


    /**
     * With publish set, the label combines the published flag with whether sharing is all.
     * Otherwise it names the sharing level alone.
     */
    public String getSharingLabel(boolean publish, Context context) {
        String sharedWith = getSharedWith();

        if (publish) {
            StringBuilder description = new StringBuilder();

            if (published) {
                // Only a published type 1 video shared with all gets the combined local and
                // worldwide label.
                if (type == 1
                        && sharedWith.equals("all"))
                {
                    description.append(context.getString(R.string.videmic_published_local_and_worldwide));
                }
                else {
                    description.append(context.getString(R.string.videmic_published_worldwide));
                }
            }
            else if (sharedWith.equals("all")) {
                description.append(context.getString(R.string.videmic_published_local));
            }
            else {
                description.append(context.getString(R.string.videmic_published_nowhere));
            }

            return description.toString();
        }
        else {
            switch (sharedWith) {
                case "private":
                    return context.getString(R.string.shared_with_private);
                case "friends":
                    return context.getString(R.string.shared_with_friends);
                case "all":
                    return context.getString(R.string.shared_with_all);
                // Any unrecognised sharing value gets the same label as all.
                default:
                    return context.getString(R.string.shared_with_all);
            }
        }
    }


    public String getStatsText(Context context) {
        Resources res = context.getResources();
        // The view count both picks the plural form and fills the format argument.
        String views = res.getQuantityString(R.plurals.views_count, this.views, this.views);
        int likes = getLikes();
        CharSequence text = new StringBuilder(views)
                .append(" \u00b7 ")
                .append(context.getString(R.string.likes_count, likes));

        return text.toString();
    }


    /**
     * The destination is always the non-cache video path. The method returns false, and logs the
     * error, when FileUtils throws an IOException during the move or copy.
     */
    public boolean transferFrom(File sourceFile, boolean move) {
        boolean success = true;
        try {
            if (move) {
                FileUtils.moveFile(sourceFile, getVideoFile(false));
            }
            else {
                FileUtils.copyFile(sourceFile, getVideoFile(false));
            }
        }
        catch (IOException e) {
            Log.e("Video", "Video file init failed: " + e);
            success = false;
        }
        return success;
    }

    /**
     * Writes the same keys the JSON constructor reads, including tag rather than tags, but leaves
     * out type, so reading the output back takes the type from the constructor argument. On a
     * JSONException an empty object is returned instead of a partial one.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("global-creation-time", creationTime.getTime());
            json.put("owner", owner);
            json.put("owner_id", ownerId);
            json.put("fingerprint", fingerprint.hash);
            json.put("views", views);
            json.put("title", title);
            json.put("tag", tags);
            json.put("category", category);
            // size goes through getEstimatedSize, so it can be the 300000000 fallback when neither
            // the attribute nor the file exists.
            json.put("size", getEstimatedSize());
            json.put("ranking", ranking);

            String url = (String) attributes.get("url");
            if (url != null) {
                json.put("url", url);
            }

            // likes is written as a string to match the optString read in the constructor.
            json.put("likes", Integer.toString(getLikes()));
        }
        catch (JSONException e) {
            json = new JSONObject();
        }

        return json;
    }


    /**
     * The size attribute takes priority over the file on disk. A non-numeric attribute throws
     * NumberFormatException.
     */
    public long getEstimatedSize() {
        // Fallback when neither the size attribute nor the file is available
        long estimatedSize = 300 * 1000000;
        String sizeString = (String) attributes.get("size");
        if (sizeString != null) {
            estimatedSize = Long.valueOf(sizeString);
        }
        else {
            File videoFile = getVideoFile(true);
            if (videoFile.exists()) {
                estimatedSize = videoFile.length();
            }
        }

        return estimatedSize;
    }


    @Override
    public String toString() {
        return toJson().toString();
    }


    @Override
    public int compareTo(Object obj) {
        Video otherVideo = (Video) obj;
        return title.compareTo(otherVideo.title);
    }
}
