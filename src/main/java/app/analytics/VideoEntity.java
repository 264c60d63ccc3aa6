/*
 * Immutable record of one video's file name, tag, title, fingerprint, size and owner, with value
 * equality and a JSON form. Factory.fromVideo copies these fields from a Video, and toJson writes
 * the same keys that EventLogger.logFileSent nests under "Video".
 */
package app.analytics;

import app.collections.Intrinsics;

import android.content.Context;

import app.db.VidemicDatabase;

import app.helpers.VideoHash;

import app.videos.Video;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoEntity {
    public final String tag;
    
    public final String title;
    public final long fileSize;

    public final String owner;
    /**
     * Only hash may be null; hashCode and toJson use the other reference fields as present values.
     */
    public VideoEntity(String fileName, String tag, String title, VideoHash hash, long fileSize, String owner) {
        this.fileName = fileName;
        this.tag = tag;
        this.title = title;
        this.hash = hash;
        this.fileSize = fileSize;
        this.owner = owner;
    }

    public final String fileName;
    
    public final VideoHash hash;

    /**
     * A null hash is written as an empty Hash string, and fileSize is written as a decimal string,
     * e.g. 1048576 becomes "1048576".
     */
    public final JSONObject toJson() throws JSONException {
        String str;
        String fileName = this.fileName;
        String tag = this.tag;
        String title = this.title;
        VideoHash hash = this.hash;
        if(hash != null) {
            String fingerprint = hash.hash;
            Intrinsics.checkNotNullExpressionValue("hash.fingerprint()", fingerprint);
            str = fingerprint;
        } else {
            str = "";
        }
        long fileSize = this.fileSize;
        String owner = this.owner;
        
        JSONObject json = new JSONObject();
        json.put("FileName", fileName);
        json.put("Tag", tag);
        json.put("Title", title);
        json.put("Hash", str);
        json.put("FileSize", String.valueOf(fileSize));
        json.put("Owner", owner);
        
        return json;
    }

    /**
     * Mixes all six fields that equals compares, so equal entities always produce the same hash; a
     * null hash contributes 0.
     */
    public final int hashCode() {
        return (Long.hashCode(this.fileSize) + ((((this.fileName.hashCode() * 31 + this.tag.hashCode()) * 31 + this.title.hashCode()) * 31 + (this.hash == null ? 0 : this.hash.hashCode())) * 31)) * 31 + this.owner.hashCode();
    }

    /**
     * Two entities are equal only when all six fields match, with fileSize compared by value.
     */
    public final boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof VideoEntity)) {
            return false;
        }
        VideoEntity hashEntity = (VideoEntity) obj;
        String filename = hashEntity.fileName;
        return Intrinsics.areEqual(this.fileName, filename) && Intrinsics.areEqual(this.tag, hashEntity.tag) && Intrinsics.areEqual(this.title, hashEntity.title) && Intrinsics.areEqual(this.hash, hashEntity.hash) && this.fileSize == hashEntity.fileSize && Intrinsics.areEqual(this.owner, hashEntity.owner);
    }

    public final String toString() {
        return "VideoEntity(filename=" + this.fileName + ", tag=" + this.tag + ", title=" + this.title + ", hash=" + this.hash + ", filesize=" + this.fileSize + ", owner=" + this.owner + ")";
    }
    
    public static final class Factory {
        /**
         * Builds an entity from a Video. If anything in the try block throws
         * IllegalArgumentException, the hash is rebuilt from the string stored under the video's
         * "fingerprint" attribute instead of from video.fingerprint.
         */
        public static VideoEntity fromVideo(Context context, Video video) {
            Intrinsics.checkNotNullParameter("video", video);
            Intrinsics.checkNotNullParameter("context", context);
            
            VideoHash hash;
            try {
                new VidemicDatabase(context);
                hash = video.fingerprint;
                Intrinsics.checkNotNullExpressionValue("video.hash", hash);
            } catch(IllegalArgumentException e) {
                String fingerprint = (String) video.attributes.get("fingerprint");
                hash = new VideoHash(fingerprint);
            }
            
            // These fields are read after the hash, so the fallback covers the hash alone; file
            // name, tag, title and owner are still checked.
            String fileName = video.getFileName();
            Intrinsics.checkNotNullExpressionValue("video.fileName", fileName);
            String tag = video.tags;
            Intrinsics.checkNotNullExpressionValue("video.tag", tag);
            String title = video.title;
            Intrinsics.checkNotNullExpressionValue("video.title", title);
            long fileSize = video.getFileSize();
            String owner = video.owner;
            Intrinsics.checkNotNullExpressionValue("video.owner", owner);
        
            return new VideoEntity(fileName, tag, title, hash, fileSize, owner);
        }
    }
}
