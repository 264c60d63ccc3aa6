/*
 * Orders Video objects by creationTime in descending order; swapping the arguments to compareTo
 * reverses the natural order.
 */
package app.channels;

import app.videos.Video;

import java.util.Comparator;

public final class TitleReverseOrderComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ((Video) obj2).creationTime.compareTo(((Video) obj).creationTime);
    }
}
