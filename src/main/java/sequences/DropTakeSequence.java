package sequences;

import kotlin.sequences.Sequence;

/**
 * A sequence whose drop can be folded into a new sequence of the same kind instead of being
 * wrapped.
 */
public interface DropTakeSequence<T> extends Sequence<T> {
    Sequence<T> drop(int n);
}
