package sequences;

import java.util.Iterator;

/**
 * Lets a sequence be used where an Iterable is expected. Each loop asks the sequence for a new
 * iterator.
 */
public final class SequenceIterable implements Iterable<Object> {
    public final Sequence sequence;

    public final Iterator<Object> iterator() {
        return sequence.iterator();
    }

    public SequenceIterable(gd.b_2 sequence) {
        this.sequence = sequence;
    }
}
