/*
 * Orders venues by videoCount, larger first, by comparing the second venue's count against the
 * first's with compareValues.
 */
package app.channels;

import app.db.Venue;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class DescendingNComparator<T> implements Comparator {

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((Venue) second).videoCount, ((Venue) first).videoCount);
    }
}
