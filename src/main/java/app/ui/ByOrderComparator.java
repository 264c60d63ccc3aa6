/*
 * Orders videos by ascending videoWidth using the width difference: 720 against 1080 gives -360.
 */
package app.ui;

import java.util.Comparator;

import app.videos.Video;

public class ByOrderComparator implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
        Video video1 = (Video) object1;
        Video video2 = (Video) object2;
        return video1.videoWidth - video2.videoWidth;
    }
}
