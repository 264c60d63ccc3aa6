/*
 * Lets a sequence be used where an Iterable is needed; each iterator() call asks the wrapped
 * sequence for its iterator.
 */
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class SequenceIterable implements Iterable<Object> {
    public final Sequence sequence;

    public final Iterator<Object> iterator() {
        return sequence.iterator();
    }

    public SequenceIterable(Sequence sequence) {
        this.sequence = sequence;
    }
}
