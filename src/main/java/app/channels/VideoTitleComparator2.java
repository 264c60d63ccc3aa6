/*
 * Compares videos by title with String.compareTo, which is case-sensitive, so uppercase letters
 * sort before lowercase ones.
 */
package app.channels;

import app.videos.Video;

import java.util.Comparator;

public final class VideoTitleComparator2 implements Comparator {

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        Video v1 = (Video) first;
        Video v2 = (Video) second;
        return v1.title.compareTo(v2.title);
    }
}
