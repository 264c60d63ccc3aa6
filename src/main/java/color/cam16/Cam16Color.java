/*
 * Holds a color in CAM16 terms and converts between packed sRGB ints and those terms. fromInt runs
 * the forward model: it linearizes sRGB, converts to XYZ, adapts with CAT16 and the viewing
 * conditions, and compresses the responses. It then derives hue, lightness J, chroma and CAM16-UCS
 * coordinates. fromJch fills the same fields from a given J, C and h. toInt inverts the model
 * under the viewing conditions passed in. Both factories use ViewingConditions.DEFAULT, so a round
 * trip lines up only when DEFAULT is passed back.
 */
package color.cam16;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public final class Cam16Color {
    /**
     * aStar and bStar are colorfulness M passed through the CAM16-UCS log curve and split by hue
     * angle into cosine and sine parts.
     */
    public final float aStar;
    public final float bStar;
    /**
     * Holds 1.7J / (1 + 0.007J) computed from lightness J. For example, J = 50 gives 85 / 1.35 ≈
     * 62.96.
     */
    public final float brightness;
    public final float chroma;
    public final float hue;
    public final float lightness;

    public Cam16Color(float hue, float chroma, float lightness, float brightness, float aStar, float bStar) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.brightness = brightness;
        this.aStar = aStar;
        this.bStar = bStar;
    }

    // Converts an sRGB color into CAM16 coordinates under the default viewing conditions
    public static Cam16Color fromInt(int rgb) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float redLinear = ColorMath.channelToLinear(Color.red(rgb));
        float greenLinear = ColorMath.channelToLinear(Color.green(rgb));
        float blueLinear = ColorMath.channelToLinear(Color.blue(rgb));
        float[][] srgbToXyz = ColorMath.srgbToXyz;
        float[] xRow = srgbToXyz[0];
        // Linear channels are on a 0..100 scale, so white (all channels 100) gives X 95.047, Y 100
        // and Z 108.883, each row sum times 100.
        float x = xRow[2] * blueLinear + (xRow[1] * greenLinear + xRow[0] * redLinear);
        float[] yRow = srgbToXyz[1];
        float y = yRow[2] * blueLinear + (yRow[1] * greenLinear + yRow[0] * redLinear);
        float[] zRow = srgbToXyz[2];
        float z = blueLinear * zRow[2] + (greenLinear * zRow[1] + redLinear * zRow[0]);
        float[][] cat16Matrix = ColorMath.cat16Matrix;
        float[] rRow = cat16Matrix[0];
        float rC = rRow[2] * z + (rRow[1] * y + rRow[0] * x);
        float[] gRow = cat16Matrix[1];
        float gC = gRow[2] * z + (gRow[1] * y + gRow[0] * x);
        float[] bRow = cat16Matrix[2];
        float bC = z * bRow[2] + (y * bRow[1] + x * bRow[0]);
        float[] rgbD = viewingConditions.rgbD;
        float rD = rgbD[0] * rC;
        float gD = rgbD[1] * gC;
        float bD = rgbD[2] * bC;
        float fl = viewingConditions.fl;
        // Responses are compressed on their magnitude and the sign is restored afterwards, because
        // a fractional power of a negative base is NaN.
        float rAF = (float) Math.pow(Math.abs(rD) * fl / 100.0d, 0.42d);
        float gAF = (float) Math.pow(Math.abs(gD) * fl / 100.0d, 0.42d);
        float bAF = (float) Math.pow(Math.abs(bD) * fl / 100.0d, 0.42d);
        float rA = Math.signum(rD) * 400.0f * rAF / (rAF + 27.13f);
        float gA = Math.signum(gD) * 400.0f * gAF / (gAF + 27.13f);
        float bA = Math.signum(bD) * 400.0f * bAF / (bAF + 27.13f);
        // Opponent axes a (red-green) and b (yellow-blue) come from the compressed responses. u
        // and p2 below feed the eccentricity scaling and the achromatic signal.
        float a = (float) (gA * -12.0d + rA * 11.0d + bA) / 11.0f;
        float b = (float) (rA + gA - bA * 2.0d) / 9.0f;
        float gA20 = gA * 20.0f;
        float u = (21.0f * bA + (rA * 20.0f + gA20)) / 20.0f;
        float p2 = (rA * 40.0f + gA20 + bA) / 20.0f;
        float degrees = (float) Math.atan2(b, a) * 180.0f / 3.1415927f;
        // atan2 yields -180..180 degrees, and negatives wrap up: -90 becomes 270, which keeps hue
        // in 0..360.
        if (degrees < 0.0f) {
            degrees += 360.0f;
        } else if (degrees >= 360.0f) {
            degrees -= 360.0f;
        }
        float hueRadians = 3.1415927f * degrees / 180.0f;
        float ac = p2 * viewingConditions.brightnessFactor;
        float aw = viewingConditions.aw;
        float surroundFactor = viewingConditions.surroundFactor;
        // Lightness is J = 100 * (A/Aw)^(c*z), so an achromatic signal equal to the white's gives
        // J = 100.
        float j = (float) Math.pow(ac / aw, viewingConditions.z * surroundFactor) * 100.0f;
        Math.sqrt(j / 100.0f);
        float awPlus4 = aw + 4.0f;
        float t = (float) (Math.cos((degrees < 20.14d ? 360.0f + degrees : degrees) * 3.141592653589793d / 180.0d + 2.0d) + 3.8d)
                * 0.25f * 3846.1538f * viewingConditions.nc * viewingConditions.ncb * (float) Math.sqrt(b * b + a * a) / (u + 0.305f);
        float alpha = (float) Math.pow(1.64d - Math.pow(0.29d, viewingConditions.backgroundRelativeLuminance), 0.73d) * (float) Math.pow(t, 0.9d);
        // Chroma is C = alpha * sqrt(J/100), and colorfulness then scales it by flRoot.
        float chroma = alpha * (float) Math.sqrt(j / 100.0d);
        float colorfulness = viewingConditions.flRoot * chroma;
        Math.sqrt(alpha * surroundFactor / awPlus4);
        float mStar = (float) Math.log(colorfulness * 0.0228f + 1.0f) * 43.85965f;
        double d = hueRadians;
        float cos = mStar * (float) Math.cos(d);
        float sin = mStar * (float) Math.sin(d);
        // The brightness slot receives the UCS form of J, computed the same way as in fromJch.
        return new Cam16Color(degrees, chroma, j, 1.7f * j / (0.007f * j + 1.0f), cos, sin);
    }

    /**
     * Computes the UCS fields from J, C and h exactly as fromInt does, under DEFAULT conditions.
     * Hue is used as given, with no wrapping into 0..360.
     */
    public static Cam16Color fromJch(float lightness, float chroma, float hue) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float surroundFactor = viewingConditions.surroundFactor;
        double lightnessRatio = lightness / 100.0d;
        Math.sqrt(lightnessRatio);
        float awPlus4 = viewingConditions.aw + 4.0f;
        float colorfulness = viewingConditions.flRoot * chroma;
        Math.sqrt(chroma / (float) Math.sqrt(lightnessRatio) * surroundFactor / awPlus4);
        float mStar = ((float) Math.log((colorfulness * 0.0228d) + 1.0d)) * 43.85965f;
        double d = (hue * 3.1415927f) / 180.0f;
        float cos = mStar * ((float) Math.cos(d));
        float sin = mStar * ((float) Math.sin(d));
        return new Cam16Color(hue, chroma, lightness, 1.7f * lightness / (0.007f * lightness + 1.0f), cos, sin);
    }

    public final int toInt(ViewingConditions viewingConditions) {
        float chroma = this.chroma;
        float lightness = this.lightness;
        float alpha = 0.0f;
        // alpha = C / sqrt(J/100) stays 0 when either value is 0. This avoids dividing by zero at
        // J = 0 and makes C = 0 end with a = b = 0, a neutral color.
        if (chroma != 0.0d && lightness != 0.0d) {
            alpha = chroma / ((float) Math.sqrt(lightness / 100.0d));
        }
        float t = (float) Math.pow(alpha / Math.pow(1.64d - Math.pow(0.29d, viewingConditions.backgroundRelativeLuminance), 0.73d), 1.1111111111111112d);
        double d = (this.hue * 3.1415927f) / 180.0f;
        float eHue = ((float) (Math.cos(2.0d + d) + 3.8d)) * 0.25f;
        // Inverts J = 100 * (A/Aw)^(c*z) to recover the achromatic signal ac.
        float pow = (float) Math.pow(lightness / 100.0d, (1.0d / viewingConditions.surroundFactor) / viewingConditions.z);
        float ac = viewingConditions.aw * pow;
        float p1 = eHue * 3846.1538f * viewingConditions.nc * viewingConditions.ncb;
        float p2 = ac / viewingConditions.brightnessFactor;
        float hSin = (float) Math.sin(d);
        float hCos = (float) Math.cos(d);
        // gamma scales the opponent axes; t = 0 makes it 0, so a and b vanish.
        float gamma = (0.305f + p2) * 23.0f * t / (t * 108.0f * hSin + (11.0f * t * hCos + p1 * 23.0f));
        float a = hCos * gamma;
        float b = gamma * hSin;
        float p2Scaled = p2 * 460.0f;
        // Solves the linear system that ties p2, a and b back to the three compressed responses.
        float rA = (288.0f * b + (451.0f * a + p2Scaled)) / 1403.0f;
        float gA = (p2Scaled - 891.0f * a - 261.0f * b) / 1403.0f;
        float bA = (p2Scaled - a * 220.0f - b * 6300.0f) / 1403.0f;
        // Inverts the compression 400x / (x + 27.13) on magnitudes, then raises to 1/0.42 to undo
        // the forward power. A response above 400 makes the fraction negative, and max clamps that
        // to 0.
        float max = (float) Math.max(0.0d, (Math.abs(rA) * 27.13d) / (400.0d - Math.abs(rA)));
        float signum = Math.signum(rA);
        float flInverse = 100.0f / viewingConditions.fl;
        float rC = signum * flInverse * ((float) Math.pow(max, 2.380952380952381d));
        float max2 = (float) Math.max(0.0d, (Math.abs(gA) * 27.13d) / (400.0d - Math.abs(gA)));
        float gC = Math.signum(gA) * flInverse * ((float) Math.pow(max2, 2.380952380952381d));
        float max3 = (float) Math.max(0.0d, (Math.abs(bA) * 27.13d) / (400.0d - Math.abs(bA)));
        float bC = Math.signum(bA) * flInverse * ((float) Math.pow(max3, 2.380952380952381d));
        float[] rgbD = viewingConditions.rgbD;
        // Dividing by rgbD undoes the per-channel adaptation applied in fromInt.
        float rF = rC / rgbD[0];
        float gF = gC / rgbD[1];
        float bF = bC / rgbD[2];
        float[][] cat16Inverse = ColorMath.cat16Inverse;
        float[] xRow = cat16Inverse[0];
        float x = xRow[2] * bF + (xRow[1] * gF + xRow[0] * rF);
        float[] yRow = cat16Inverse[1];
        float y = yRow[2] * bF + (yRow[1] * gF + yRow[0] * rF);
        float[] zRow = cat16Inverse[2];
        // The inverse CAT16 matrix gives back XYZ on the 0..100 scale that ColorUtils.XYZToColor
        // takes.
        return ColorUtils.XYZToColor(x, y, bF * zRow[2] + (gF * zRow[1] + rF * zRow[0]));
    }
}
