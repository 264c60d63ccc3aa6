/*
 * Orders Video objects by ascending videoWidth, which VideoPlayerActivity increments and saves as
 * the ad_views column.
 */
package de.talbelor.activities;

import java.util.Comparator;

import app.videos.Video;

public final class AdViewsComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        Video obj1 = (Video) o1;
        Video obj2 = (Video) o2;
        return obj1.videoWidth - obj2.videoWidth;
    }
}
