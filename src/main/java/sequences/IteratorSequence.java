/*
 * Sequence over one existing iterator; every iterator() call returns that same object, so
 * traversal happens once.
 */
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class IteratorSequence implements Sequence<Object> {
    public final Iterator iterator;

    @Override
    public final Iterator<Object> iterator() {
        return this.iterator;
    }

    public IteratorSequence(Iterator it) {
        this.iterator = it;
    }
}
