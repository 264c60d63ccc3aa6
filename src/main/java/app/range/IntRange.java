package app.range;

/**
 * A progression of Int values with step 1, bounded by its first and
 * last element (inclusive).
 */
public final class IntRange extends IntProgression {
    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    @Override
    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Every empty range equals every other, whatever its bounds: 1..0 equals 5..2.
            return this.isEmpty() && ((IntRange) other).isEmpty() ||
                    this.first == ((IntRange) other).first && this.last == ((IntRange) other).last;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // All empty ranges hash to -1 so hashCode stays consistent with equals.
        return isEmpty() ? -1 : 31 * this.first + this.last;
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }

    /** An empty range of values of type Int. */
    public static final IntRange EMPTY = new IntRange(1, 0);
}
