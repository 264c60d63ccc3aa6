package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * An [IntIterator] implementation over a sequence of values of type `Int`, defined
 * by its [first] element, its [last] element (inclusive), and the non-zero [step]:
 * the value added to an element to obtain the next one. The iteration direction depends on the sign
 * of the step value: iteration direction is forward for positive [step]s and backward for negative ones.
 */
public final class IntProgressionIterator extends IntIterator {
    // There is always a valid value in `next` before `hasNext()` is called.
    public boolean hasMore;
    public int next;
    public final int step;
    public final int last;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        // Non-empty only when first lies on the step's side of last; first 5, last 3, step 1 gives
        // an empty iterator.
        this.hasMore = step > 0 ? first <= last : first >= last;
        // An empty iterator parks next on last, so the first nextInt takes the last branch and
        // throws.
        this.next = this.hasMore ? first : last;
    }

    @Override public final boolean hasNext() {
        return this.hasMore;
    }

    @Override public final int nextInt() {
        int value = this.next;
        // Iteration ends only on an exact hit of last, so last must be first plus a whole number
        // of steps.
        if (value == this.last) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.next = value + this.step;
        }
        return value;
    }
}
