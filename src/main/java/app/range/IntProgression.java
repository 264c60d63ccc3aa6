package app.range;

import kotlin.collections.IntIterator;

/**
 * Ints from first to last (inclusive) by a non-zero step. last is the last value actually
 * reached, so 1, 10, step 4 gives last 9.
 */
public class IntProgression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = start;
        this.last = lastElement(start, endInclusive, step);
        this.step = step;
    }

    private static int lastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - Math.floorMod(Math.floorMod(end, step) - Math.floorMod(start, step), step);
        }
        return start <= end ? end : end + Math.floorMod(Math.floorMod(start, -step) - Math.floorMod(end, -step), -step);
    }

    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    public IntIterator iterator() {
        return new IntProgressionIterator(first, last, step);
    }
}
