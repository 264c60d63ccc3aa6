/*
 * Checks local type first, then whether the sharing value is "private", and compares titles only
 * when both checks tie.
 */
package app.channels;

import app.videos.Video;

import java.util.Comparator;

/**
 * Orders local videos first, then non-private before private ones, then by title.
 */
public final class VideoOrderComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        Video v1 = (Video) first;
        Video v2 = (Video) second;
        if (v1.isLocalType() && !v2.isLocalType()) {
            return -1;
        }
        // This is reached when both or neither video is local. For example, non-private A against
        // private B returns -1, and two private videos compare by title.
        if (v1.isLocalType() || !v2.isLocalType()) {
            if (v1.getSharedWith().equals("private") || !v2.getSharedWith().equals("private")) {
                return (!v1.getSharedWith().equals("private") || v2.getSharedWith().equals("private")) ? v1.title.compareTo(v2.title) : 1;
            }
            return -1;
        }
        return 1;
    }
}
