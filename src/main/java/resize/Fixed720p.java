/*
 * Ignores its input and returns the same 720 by 1280 Size instance.
 */
package resize;

public final class Fixed720p implements Resizer {
    public final Size fixedSize = new Size(720, 1280);

    @Override
    public final Size resize(Size size) {
        return fixedSize;
    }
}
