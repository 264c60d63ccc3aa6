/*
 * Keeps width and height in the order given, alongside Size's sorted long and short sides.
 */
package resize;

public final class OriginalSize extends Size {
    public final int width;
    public final int height;

    public OriginalSize(int width, int height) {
        super(width, height);
        this.width = width;
        this.height = height;
    }
}
