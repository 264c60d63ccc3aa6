/*
 * Growable sequence of bits packed into 32-bit words, with bit i at position i & 31 of word i /
 * 32. Bits are only ever appended, either one at a time or as the low bits of an int, and capacity
 * grows on demand. Equality and hashing use the size together with the whole word array.
 */
package bitset;

import java.util.Arrays;

public final class BitArray implements Cloneable {
    /**
     * Number of bits appended so far; it may be less than words.length * 32.
     */
    public int size;
    public int[] words;

    @Override
    public final Object clone() {
        // Copies the word array, so the clone changes independently of this one.
        return new BitArray(this.words.clone(), this.size);
    }

    public BitArray() {
        this.size = 0;
        this.words = new int[1];
    }

    /**
     * Uses the given array as it is, without copying it.
     */
    public BitArray(int[] words, int size) {
        this.words = words;
        this.size = size;
    }

    public final boolean getBit(int i) {
        return (this.words[i / 32] & (1 << (i & 31))) != 0;
    }

    @Override
    public final int hashCode() {
        int i = 31;
        return (i * this.size) + Arrays.hashCode(this.words);
    }

    public final void ensureCapacity(int i) {
        int[] current = this.words;
        if (i <= (current.length << 5)) {
            return;
        }
        // Grows to exactly enough words: a request for 33 bits gives (33 + 31) / 32 = 2 words.
        int[] grown = new int[(i + 31) / 32];
        System.arraycopy(current, 0, grown, 0, current.length);
        this.words = grown;
    }

    public final void appendBit(boolean z) {
        ensureCapacity(this.size + 1);
        if (z) {
            int[] bits = this.words;
            int i = this.size;
            int i1 = i / 32;
            bits[i1] = bits[i1] | (1 << (i & 31));
        }
        this.size += 1;
    }

    public final void appendBits(int i, int i2) {
        if (i2 < 0 || i2 > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        ensureCapacity(this.size + i2);
        // most significant bit first
        for (int i3 = i2; i3 > 0; i3--) {
            boolean bit = ((i >> (i3 - 1)) & 1) == 1;
            appendBit(bit);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) obj;
        return this.size == other.size && Arrays.equals(this.words, other.words);
    }

    @Override
    public final String toString() {
        // A space opens each group of eight, so bits 1, 0, 1 print as " X.X".
        StringBuilder sb = new StringBuilder(this.size + (this.size / 8) + 1);
        for (int i = 0; i < this.size; i++) {
            if ((i & 7) == 0) {
                sb.append(' ');
            }
            char c = getBit(i) ? 'X' : '.';
            sb.append(c);
        }
        return sb.toString();
    }
}
