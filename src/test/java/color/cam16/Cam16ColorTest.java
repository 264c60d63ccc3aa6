package color.cam16;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cam16ColorTest {
    @Test
    public void colourRoundTripsThroughCam16() {
        int orange = 0xFFE07020;
        Cam16Color cam = Cam16Color.fromInt(orange);
        assertEquals(orange, cam.toInt(ViewingConditions.DEFAULT));
        // Same colour rebuilt from its J, C and h.
        Cam16Color fromJch = Cam16Color.fromJch(cam.lightness, cam.chroma, cam.hue);
        assertEquals(orange, fromJch.toInt(ViewingConditions.DEFAULT));
        assertEquals(cam.aStar, fromJch.aStar, 0.01f);
    }

    @Test
    public void whiteHasFullLightness() {
        assertEquals(100.0f, Cam16Color.fromInt(0xFFFFFFFF).lightness, 0.1f);
    }
}
