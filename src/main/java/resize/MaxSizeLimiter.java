/*
 * Returns a size whose short side is within maxSize unchanged. Otherwise it sets the short side to
 * maxSize, derives the long side from the aspect ratio and rounds both sides down to even values.
 */
package resize;

public final class MaxSizeLimiter implements Resizer {
    public final int maxSize;

    public MaxSizeLimiter(int maxSize) {
        this.maxSize = maxSize;
    }

    // Only the short side is limited; the long side may be up to Integer.MAX_VALUE.
    @Override
    public final Size resize(Size size) {
        if (size.shortSide <= maxSize && size.longSide <= Integer.MAX_VALUE) {
            return size;
        }

        int width = size.shortSide;
        int height = size.longSide;
        float aspectRatio = (float) width / (float) height;

        if ((float) height / Integer.MAX_VALUE >= (float) width / maxSize) {
            height = Integer.MAX_VALUE;
            width = (int) (height * aspectRatio);

        } else {
            width = maxSize;
            // Example: with maxSize 720, a 1080x1920 input has a ratio of 0.5625, so the width is
            // 720 and the height is 720/0.5625=1280.
            height = (int) (width / aspectRatio);
        }

        if (width % 2 != 0) width -= 1;
        if (height % 2 != 0) height -= 1;

        return new Size(width, height);
    }
}
