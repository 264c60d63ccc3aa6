/*
 * Lazy map over another sequence: each element passes through the transformer only when next is
 * called.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class TransformingSequence<T, R> implements Sequence<R> {
    public final Sequence<T> sequence;
    public final Function1<T, R> transformer;

    /**
     * Each call opens a new iterator on the source. hasNext never runs the transformer, and the
     * transformer runs again for every element each time the sequence is iterated.
     */
    public final Iterator<R> iterator() {
        return new Iterator<R>() {
            public final Iterator<T> iterator = sequence.iterator();

            public final void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

            public final boolean hasNext() {
                return this.iterator.hasNext();
            }

            public final R next() {
                return (R) transformer.invoke((T) this.iterator.next());
            }
        };
    }

    public TransformingSequence(Sequence sequence, Function1 transformer) {
        this.sequence = (Sequence<T>) sequence;
        this.transformer = (Function1<T, R>) transformer;
    }
}
