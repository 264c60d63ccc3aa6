/*
 * Orders videos by title with case-sensitive String.compareTo, so uppercase letters sort before
 * lowercase ones.
 */
package app.channels;

import app.videos.Video;

import java.util.Comparator;

public final class VideoTitleComparator implements Comparator<Video> {
    @Override
    public final int compare(Video video, Video video2) {
        return video.title.compareTo(video2.title);
    }
}
