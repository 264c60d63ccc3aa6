package velmevio;

import static org.junit.Assert.assertEquals;

import app.wifi2.AccessPointManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextEncoderTest {

    @Test
    public void passphraseInTheSpotNameDecodesBackForEveryTableRow() {
        String passphrase = "A1b2C3d4E5f6G7h8I9j0K1l2M3n4O5p6Q7r8S9t0U1v2W3x4Y5z6A7b8C9d0E1f";
        // The row is random per call, so enough calls reach every one of the 16 rows.
        for (int i = 0; i < 200; i++) {
            String spotName = "videmic_Spot:" + TextEncoder.encode(passphrase) + ":DIRECT-xy:a:AAAAAA1:0";
            assertEquals(passphrase, AccessPointManager.decodeSpotField(spotName));
        }
    }
}
