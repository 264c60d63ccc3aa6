/*
 * Sorts Video objects by creationTime, newest first, by comparing the second argument against the
 * first.
 */
package app.channels;

import app.videos.Video;

import java.util.Comparator;

public final class TitleReverseComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ((Video) obj2).creationTime.compareTo(((Video) obj).creationTime);
    }
}
