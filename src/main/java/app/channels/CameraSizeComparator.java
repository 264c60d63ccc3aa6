/*
 * Orders camera sizes by how far the square root of each size's area lies from the square root of
 * a target width and height, so an ascending sort puts the closest size first.
 */
package app.channels;

import android.hardware.Camera;

import app.collections.Intrinsics;
import camera.CameraFragment;

import java.util.Comparator;

import kotlin.Pair;

public final class CameraSizeComparator implements Comparator<Camera.Size> {
    public final Pair<Integer, Integer> target;

    @Override
    public final int compare(Camera.Size size1, Camera.Size size2) {
        int i = CameraFragment.DEFAULT_VALUE;
        Intrinsics.checkNotNullParameter("s1", size1);
        Intrinsics.checkNotNullParameter("s2", size2);
        Pair<Integer, Integer> pair1 = this.target;
        Intrinsics.checkNotNull(pair1);
        // The double difference is truncated to int, so gaps under one compare equal. For target
        // 640x480 (554.3), 800x600 is 138.6 away and 720x480 is 33.6 away, which gives 104.
        return (int) (Math.abs(Math.sqrt((double) size1.width * size1.height)
                - Math.sqrt((double) pair1.getFirst() * pair1.getSecond()))
                - Math.abs(Math.sqrt((double) size2.width * size2.height)
                - Math.sqrt((double) pair1.getFirst() * pair1.getSecond())));
    }

    public CameraSizeComparator(Pair<Integer, Integer> targetSize) {
        this.target = targetSize;
    }
}
