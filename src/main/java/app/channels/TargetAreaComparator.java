/*
 * Orders camera sizes by the distance between the square root of each area and the square root of
 * the fixed target's area; an ascending sort puts the closest size first.
 */
package app.channels;

import android.hardware.Camera;

import app.collections.Intrinsics;

import java.util.Comparator;

public final class TargetAreaComparator implements Comparator<Camera.Size> {
    public final int targetWidth;
    public final int targetHeight;
    public TargetAreaComparator(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }
    @Override
    public final int compare(Camera.Size a, Camera.Size b) {
        Intrinsics.checkNotNullParameter("s1", a);
        Intrinsics.checkNotNullParameter("s2", b);
        // Different shapes with the same area tie: 800x200 and 400x400 both give 400.
        double targetArea = Math.sqrt (
		(double) this.targetWidth * this.targetHeight);
        // Worked example: target 640x480 gives 554.3, and 800x600 gives 692.8, a distance of
        // 138.6. Distances are compared as doubles.
        return Double.compare(Math.abs(Math.sqrt((double) a.width * a.height) - targetArea), Math.abs (
            Math.sqrt((double) b.width * b.height) - targetArea));
    }
}
