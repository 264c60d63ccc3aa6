package velmevio;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Encodes a hotspot passphrase for the spot name that peers read back with
 * AccessPointManager.decodeSpotField: a random row index of the table, then each ASCII byte XORed
 * with that row, all in Base64.
 */
public final class TextEncoder {
    /** Rows of the XOR table; each is long enough for a Wi-Fi passphrase (at most 63 characters). */
    public static final byte[][] table = new byte[16][64];

    private static final SecureRandom keys = new SecureRandom();

    static {
        // A fixed seed, so every installation holds the same table.
        Random random = new Random(0x5350_4F54L);
        for (byte[] row : table) {
            random.nextBytes(row);
        }
    }

    private TextEncoder() {
    }

    public static String encode(String text) {
        byte[] plain = text.getBytes(Charset.forName("US-ASCII"));
        int key = keys.nextInt(table.length);
        byte[] encoded = new byte[plain.length + 1];
        encoded[0] = (byte) key;
        for (int i = 0; i < plain.length; i++) {
            encoded[i + 1] = (byte) (plain[i] ^ table[key][i]);
        }
        // No line breaks: the result is one ':'-separated field of the DNS-SD instance name.
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }
}
