/*
 * Orders venues by startTime, latest first, through the wrapped DescendingOComparator, then breaks
 * ties by videoCount, larger first. Inside ChainedComparatorByA the full order becomes startTime
 * descending, then videoCount descending, then title ascending.
 */
package app.channels;

import app.db.Venue;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ChainedComparatorByN<T> implements Comparator {

    public final Comparator comparator;

    public ChainedComparatorByN(DescendingOComparator comparatorByO) {
        this.comparator = comparatorByO;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        final int compare = this.comparator.compare(first, second);
        return compare == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((Venue) second).videoCount), Integer.valueOf(((Venue) first).videoCount)) : compare;
    }
}
