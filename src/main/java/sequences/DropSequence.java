/*
 * Lazily skips the first n elements of another sequence. The skipping happens inside each iterator
 * on its first hasNext or next call, and drop collapses repeated drops into a single wrapper.
 */
package sequences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.Iterator;

public final class DropSequence<T> implements Sequence<T>, DropTakeSequence<T> {
    public final Sequence<T> sequence;

    @Override
    public final DropSequence drop(int n) {
        int i = this.n + n;
        return i < 0 ? new DropSequence(this, n) : new DropSequence(this.sequence, i);
    }

    @Override
    public final Iterator<T> iterator() {
        return new Iterator<T>() {
            public final Iterator<T> iterator;
            // Counts down to zero as elements are skipped, so later calls skip nothing; a source
            // shorter than n leaves hasNext false.
            public int remaining;

            {
                iterator = DropSequence.this.sequence.iterator();
                remaining = DropSequence.this.n;
            }

            public final void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

            public final boolean hasNext() {
                while(this.remaining > 0 && this.iterator.hasNext()) {
                    this.iterator.next();
                    this.remaining--;
                }
                return this.iterator.hasNext();
            }

            public final T next() {
                while(this.remaining > 0 && this.iterator.hasNext()) {
                    this.iterator.next();
                    this.remaining--;
                }
                return this.iterator.next();
            }
        };
    }

    public final int n;

    public DropSequence(Sequence<? extends T> sequence, int n) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        this.sequence = (Sequence<T>) sequence;
        this.n = n;

        if(!(this.n >= 0)) {
            throw new IllegalArgumentException("count must be non-negative, but was " + n + '.');
        }
    }
}
