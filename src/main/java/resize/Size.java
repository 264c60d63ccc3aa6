/*
 * Stores dimensions without orientation: the larger becomes longSide and the smaller becomes
 * shortSide.
 */
package resize;

public class Size {
    public final int longSide;
    public final int shortSide;

    public Size(int width, int height) {
        longSide = Math.max(width, height);
        shortSide = Math.min(width, height);
    }
}
