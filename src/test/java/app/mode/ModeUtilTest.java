package app.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.sharing.SharingModeConverter;

import org.junit.Test;

public class ModeUtilTest {

    @Test
    public void modeCodesAreOrdinalsPlusOne() {
        assertArrayEquals(new int[]{1, 2, 3, 4}, ModeUtil.values(4));
        assertEquals(0, ModeUtil.ordinal(1));
        assertEquals(2, ModeUtil.getModeCode(3));
        assertEquals(1, ModeUtil.fromPort(2));
    }

    @Test
    public void storedSharingValuesRoundTrip() {
        // The settings store the picked list value 0..2 as a mode and write it back unchanged.
        for (int value = 0; value <= 2; value++) {
            assertEquals(value, ModeUtil.getValue(SharingModeConverter.fromValue(value)));
        }
        assertEquals(3, SharingModeConverter.fromValue(2));
    }
}
