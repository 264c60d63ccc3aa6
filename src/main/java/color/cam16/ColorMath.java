/*
 * Shared constants and conversions for the CAM16 code: the CAT16 matrix and its inverse, the
 * sRGB-to-XYZ matrix, and the D65 white point scaled to Y = 100. It also provides sRGB channel
 * linearization and the inverse of CIE L*.
 */
package color.cam16;

import androidx.core.graphics.ColorUtils;

public final class ColorMath {
    public static final float[][] cat16Inverse;
    public static final float[][] cat16Matrix;
    public static final float[][] srgbToXyz;
    public static final float[] whitePointD65;

    public static final ColorMath instance;
    public static final ColorMath secondInstance;

    static {
        float[][] matrix = new float[3][];
        matrix[0] = new float[]{0.401288f, 0.650173f, -0.051461f};
        matrix[1] = new float[]{-0.250268f, 1.204414f, 0.045854f};
        float[] lastRow = new float[3];
        lastRow[2] = 0.953127f;
        lastRow[1] = 0.048952f;
        lastRow[0] = -0.002079f;
        matrix[2] = lastRow;
        cat16Matrix = matrix;
        float[][] inverse = new float[3][];
        inverse[0] = new float[]{1.8620678f, -1.0112547f, 0.14918678f};
        inverse[1] = new float[]{0.38752654f, 0.62144744f, -0.00897398f};
        float[] inverseLastRow = new float[3];
        inverseLastRow[2] = 1.0499644f;
        inverseLastRow[1] = -0.03412294f;
        inverseLastRow[0] = -0.0158415f;
        inverse[2] = inverseLastRow;
        cat16Inverse = inverse;
        whitePointD65 = new float[]{95.047f, 100.0f, 108.883f};
        float[][] toXyz = new float[3][];
        toXyz[0] = new float[]{0.41233894f, 0.35762063f, 0.18051042f};
        toXyz[1] = new float[]{0.2126f, 0.7152f, 0.0722f};
        float[] toXyzLastRow = new float[3];
        toXyzLastRow[2] = 0.9503448f;
        toXyzLastRow[1] = 0.11916382f;
        toXyzLastRow[0] = 0.01932141f;
        toXyz[2] = toXyzLastRow;
        srgbToXyz = toXyz;
        instance = new ColorMath();
        secondInstance = new ColorMath();
    }

    /**
     * Inputs below 1 return opaque black and inputs above 99 return opaque white with no math.
     * Otherwise L* = 50 gives fy = 66/116, a cube of 0.1842 and XYZ near 17.51, 18.42, 20.06, a
     * mid gray.
     */
    public static int lstarToArgb(float lstar) {
        if (lstar < 1.0f) {
            return -16777216;
        }
        if (lstar > 99.0f) {
            return -1;
        }
        float fy = (lstar + 16.0f) / 116.0f;
        float yT = lstar > 8.0f ? fy * fy * fy : lstar / 903.2963f;
        float fyCubed = fy * fy * fy;
        boolean cubeExceedsEpsilon = fyCubed > 0.008856452f;
        float xT = cubeExceedsEpsilon ? fyCubed : ((fy * 116.0f) - 16.0f) / 903.2963f;
        float zT = !cubeExceedsEpsilon ? ((fy * 116.0f) - 16.0f) / 903.2963f : fyCubed;
        float[] whitePoint = whitePointD65;
        return ColorUtils.XYZToColor(xT * whitePoint[0], yT * whitePoint[1], zT * whitePoint[2]);
    }

    public static float channelToLinear(int i) {
        float f = i / 255.0f;
        // Returns linear light on 0..100: 255 gives 100 and 0 gives 0. Scaled values at or below
        // 0.04045 use the linear sRGB segment.
        return (f <= 0.04045f ? f / 12.92f : (float) Math.pow((f + 0.055f) / 1.055f, 2.4000000953674316d)) * 100.0f;
    }

    public static float midGrayY() {
        // This is Y for L* = 50: (66/116)^3 * 100 ≈ 18.42.
        return ((float) Math.pow(66.0d / 116.0d, 3.0d)) * 100.0f;
    }
}
