package resize;

public final class AspectRatio16x9 implements Resizer {
    private static final float RATIO_16_BY_9 = 16f / 9f;

    @Override
    public final Size resize(Size size) {
        float ratio = (float) size.longSide / (float) size.shortSide;
        if (ratio > RATIO_16_BY_9) {
            // If the ratio is higher than 16:9, the long side is too long,
            // so derive it from the short side.
            return new Size(size.shortSide, (int) (size.shortSide * RATIO_16_BY_9));

        } else if (ratio < RATIO_16_BY_9) {
            // If the ratio is lower than 16:9, the short side is too long,
            // so derive it from the long side.
            return new Size(size.longSide, (int) (size.longSide / RATIO_16_BY_9));
        }

        // Otherwise (when ratio == 16:9) no changes are required.
        return size;
    }
}
