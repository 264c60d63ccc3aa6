/*
 * Orders venues by videoCount with the larger count first, because it compares the second venue's
 * count against the first's.
 */
package app.channels;

import app.db.Venue;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class AscendingNComparator<T> implements Comparator {

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((Venue) second).videoCount, ((Venue) first).videoCount);
    }
}
