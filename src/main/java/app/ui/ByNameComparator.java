/*
 * Orders videos by title in natural String order, with null titles placed first.
 */
package app.ui;

import java.util.Comparator;

import app.videos.Video;
import kotlin.comparisons.ComparisonsKt;

public class ByNameComparator<T> implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
        // Elements that are not Video fail here with ClassCastException.
        Video video1 = (Video) object1;
        Video video2 = (Video) object2;
        return ComparisonsKt.compareValues(video1.title, video2.title);
    }
}
