package sequences;

import java.util.Iterator;

import zc.l_2;

/**
 * Applies the transformer lazily, once per next() call and never on hasNext. The element count is
 * the same as the source's.
 */
public final class TransformingSequence<T, R> implements Sequence<R> {
    public final Sequence<T> sequence;
    public final l_2<T, R> transformer;

    public final Iterator<R> iterator() {
        return new Iterator<R>() {
            public final Iterator<T> iterator = sequence.iterator();

            public final void remove() {
                // Read-only, so remove is rejected.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

            public final boolean hasNext() {
                return this.iterator.hasNext();
            }

            public final R next() {
                return (R) transformer.b((T) this.iterator.next());
            }
        };
    }

    public TransformingSequence(gd.b_2 sequence, gd.k_2 transformer) {
        this.sequence = (Sequence<T>) sequence;
        this.transformer = (l_2<T, R>) transformer;
    }
}
