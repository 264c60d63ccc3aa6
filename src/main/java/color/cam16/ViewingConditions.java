package color.cam16;

/**
 * The surroundings a CAM16 colour is seen in, with the factors derived from them. DEFAULT is a
 * D65 white, an adapting luminance of 200/π times the Y of L* 50, a mid-grey background and an
 * average surround.
 */
public final class ViewingConditions {
    public static final ViewingConditions DEFAULT = make(ColorMath.whitePointD65,
            (float) (ColorMath.midGrayY() * 63.66197723675813d / 100.0d), 50.0f, 2.0f, false);

    public final float aw;
    public final float backgroundRelativeLuminance;
    public final float brightnessFactor;
    public final float fl;
    public final float flRoot;
    public final float nc;
    public final float ncb;
    public final float[] rgbD;
    public final float surroundFactor;
    public final float z;

    private ViewingConditions(float n, float aw, float nbb, float ncb, float c, float nc, float[] rgbD,
                              float fl, float flRoot, float z) {
        this.backgroundRelativeLuminance = n;
        this.aw = aw;
        this.brightnessFactor = nbb;
        this.ncb = ncb;
        this.surroundFactor = c;
        this.nc = nc;
        this.rgbD = rgbD;
        this.fl = fl;
        this.flRoot = flRoot;
        this.z = z;
    }

    /** surround runs from 0 (dark) over 1 (dim) to 2 (average). */
    static ViewingConditions make(float[] whitePoint, float adaptingLuminance, float backgroundLstar,
                                  float surround, boolean discountingIlluminant) {
        float[][] m = ColorMath.cat16Matrix;
        float[] rgbW = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbW[i] = whitePoint[0] * m[i][0] + whitePoint[1] * m[i][1] + whitePoint[2] * m[i][2];
        }
        float f = 0.8f + surround / 10.0f;
        float c = f >= 0.9f ? lerp(0.59f, 0.69f, (f - 0.9f) * 10.0f) : lerp(0.525f, 0.59f, (f - 0.8f) * 10.0f);
        float d = discountingIlluminant ? 1.0f
                : f * (1.0f - (1.0f / 3.6f) * (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f));
        d = Math.max(0.0f, Math.min(1.0f, d));
        float[] rgbD = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbD[i] = d * (100.0f / rgbW[i]) + 1.0f - d;
        }
        float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = k * k * k * k;
        float k4F = 1.0f - k4;
        float fl = k4 * adaptingLuminance + 0.1f * k4F * k4F * (float) Math.cbrt(5.0d * adaptingLuminance);
        float fy = (backgroundLstar + 16.0f) / 116.0f;
        float backgroundY = backgroundLstar > 8.0f ? fy * fy * fy * 100.0f : backgroundLstar / 903.2963f * 100.0f;
        float n = backgroundY / whitePoint[1];
        float z = 1.48f + (float) Math.sqrt(n);
        float nbb = 0.725f / (float) Math.pow(n, 0.2d);
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            float factor = (float) Math.pow(fl * rgbD[i] * rgbW[i] / 100.0f, 0.42d);
            rgbA[i] = 400.0f * factor / (factor + 27.13f);
        }
        float aw = (2.0f * rgbA[0] + rgbA[1] + 0.05f * rgbA[2]) * nbb;
        return new ViewingConditions(n, aw, nbb, nbb, c, f, rgbD, fl, (float) Math.pow(fl, 0.25d), z);
    }

    private static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }
}
