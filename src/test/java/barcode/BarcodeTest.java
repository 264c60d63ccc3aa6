package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.ChecksumException;

import org.junit.Test;

import app.blocks.BlockBuffer;
import bitset.BitArray;

public class BarcodeTest {
    @Test
    public void upcEExpandsToUpcAWithValidCheckDigit() throws ChecksumException {
        String upcA = UpcE.expandUpcE("01234565");
        assertEquals("012345000065", upcA);
        assertTrue(BarcodeChecks.hasValidCheckDigit(upcA));
        assertFalse(BarcodeChecks.hasValidCheckDigit("012345000064"));
    }

    @Test(expected = ChecksumException.class)
    public void nonDigitFailsTheChecksum() throws ChecksumException {
        BarcodeChecks.computeCheckDigit("01A");
    }

    @Test
    public void bitArrayAppendsMostSignificantBitFirstAndClonesWords() {
        BitArray bits = new BitArray();
        bits.appendBits(0b101, 3);
        bits.appendBits(1, 32);
        BitArray copy = (BitArray) bits.clone();
        copy.appendBit(true);
        assertTrue(bits.getBit(0));
        assertFalse(bits.getBit(1));
        assertTrue(bits.getBit(34));
        assertEquals(35, bits.size);
        assertEquals(" X.X.....", copy.toString().substring(0, 9));
    }

    @Test
    public void blockBufferExpandsBlocksAsReversedScaledRows() {
        BlockBuffer buffer = new BlockBuffer(2, 1);
        buffer.blocks[0].bytes[0] = 1;
        buffer.blocks[1].bytes[0] = 2;
        byte[][] rows = buffer.expand(2, 1);
        assertEquals(2, rows.length);
        assertEquals(86 * 2, rows[0].length);
        assertEquals(2, rows[0][1]);
        assertEquals(1, rows[1][1]);
        assertEquals(0, rows[1][2]);
    }
}
