/*
 * Orders Video objects newest first by truncated update time, then by higher ranking, then by more
 * views. Passing anything that is not a Video fails with ClassCastException.
 */
package app.channels;

import app.util.CalendarUtils;
import app.videos.Video;

import java.util.Comparator;
import java.util.Date;

public final class EventDateComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Video video = (Video) obj;
        Video video2 = (Video) obj2;
        Date date = video.updatedAt;
        Date date2 = video2.updatedAt;
        int compareTo = CalendarUtils.truncate(date).compareTo(CalendarUtils.truncate(date2));
        if (compareTo != 0) {
            return -compareTo;
        }
        // Subtracting in reverse order puts the larger value first: rankings 5 and 3 give 3 - 5 =
        // -2, so the ranking-5 video sorts earlier.
        int i = video2.ranking - video.ranking;
        return i != 0 ? i : video2.views - video.views;
    }
}
