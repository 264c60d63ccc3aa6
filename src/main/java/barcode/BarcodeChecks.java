/*
 * Holds guard and digit pattern tables and a modulo-10 check digit. The static block fills
 * digitPatternsFull so that entries 0..9 are the digitPatterns arrays themselves and entry d+10 is
 * digit d's pattern reversed. hasValidCheckDigit splits off the last character and compares it
 * with computeCheckDigit of the rest.
 */
package barcode;

import com.google.zxing.ChecksumException;

public abstract class BarcodeChecks {
    public static final int[] sideGuard = new int[] { 1, 1, 1 };

    public static final int[] centerGuard = new int[] { 1, 1, 1, 1, 1 };

    public static final int[] extendedGuard = new int[] { 1, 1, 1, 1, 1, 1 };

    public static final int[][] digitPatterns, digitPatternsFull;
    static {
        digitPatterns = new int[][] {
                { 3, 2, 1, 1 }, // 0
                { 2, 2, 2, 1 }, // 1
                { 2, 1, 2, 2 }, // 2
                { 1, 4, 1, 1 }, // 3
                { 1, 1, 3, 2 }, // 4
                { 1, 2, 3, 1 }, // 5
                { 1, 1, 1, 4 }, // 6
                { 1, 3, 1, 2 }, // 7
                { 1, 2, 1, 3 }, // 8
                { 3, 1, 1, 2 }  // 9
        };

        // Entries 10..19 are the patterns of 0..9 reversed
        digitPatternsFull = new int[20][];
        System.arraycopy(digitPatterns, 0, digitPatternsFull, 0, 10);
        for (int i = 10; i < 20; ++i) {
            int[] old_pattern = digitPatterns[i-10];
            int[] rev = new int[old_pattern.length];
            for (int p = 0; p < old_pattern.length; p++) {
                rev[p] = old_pattern[old_pattern.length - p - 1];
            }
            digitPatternsFull[i] = rev;
        }
    }


    public static boolean hasValidCheckDigit(CharSequence s) throws ChecksumException {
        int length = s.length();
        if (length == 0) {
            return false;
        }

        // Character.digit gives -1 for a non-digit last character, which never equals a computed
        // digit, so the result is false; a non-digit in the body instead throws ChecksumException.
        int origCheck = Character.digit(s.charAt(length - 1), 10);
        CharSequence s2 = s.subSequence(0, length - 1);
        return computeCheckDigit(s2) == origCheck;
    }

    public static int computeCheckDigit(CharSequence s) throws ChecksumException {
        int length = s.length();
        int total = 0;
        // Digits at odd positions from the right are weighted by 3
        for (int j = length - 1; j >= 0; j -= 2) {
            // Subtracting 48, the code of '0', maps '0'..'9' to 0..9, and any other character
            // lands outside that range and throws.
            int num = ((int) s.charAt(j)) - 48;
            if (num < 0 || num > 9) {
                throw ChecksumException.getChecksumInstance();
            }
            total += num;
        }
        total *= 3;
        for (int j = length - 2; j >= 0; j -= 2) {
            int num = ((int) s.charAt(j)) - 48;
            if (num < 0 || num > 9) {
                throw ChecksumException.getChecksumInstance();
            }
            total += num;
        }
        // Example: "03600029145" has an odd-from-right sum of 5+1+2+0+6+0=14, which times 3 is 42;
        // adding 4+9+0+0+3=16 makes 58, and (1000-58)%10 is 2.
        return (1000 - total) % 10;
    }
}
