/*
 * Static helper that drains a sequence into a list.
 */
package sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

public final class SequencesKt extends SequenceBase {
    /**
     * Consumes the whole sequence in iteration order, so the sequence must be finite; an empty
     * sequence gives an empty list.
     */
    public static final List toList(Sequence sequence) {
        List list = new ArrayList();
        Iterator it = sequence.iterator();
        while(it.hasNext()) {
            Object next = it.next();
            list.add(next);
        }
        
        return CollectionsKt.toList(list);
    }
}
