/*
 * Orders venues with a ChainedComparatorByN and breaks its ties by title, ascending. Kotlin's
 * compareValues places a null title before any non-null one.
 */
package app.channels;

import app.db.Venue;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ChainedComparatorByA<T> implements Comparator {

    public final Comparator comparator;

    public ChainedComparatorByA(ChainedComparatorByN comparatorByN) {
        this.comparator = comparatorByN;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        final int compare = this.comparator.compare(first, second);
        return compare == 0 ? ComparisonsKt.compareValues(((Venue) first).title, ((Venue) second).title) : compare;
    }
}
