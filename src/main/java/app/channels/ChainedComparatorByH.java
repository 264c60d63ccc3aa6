/*
 * Orders venues by videoCount, larger first, through the wrapped DescendingNComparator. Ties are
 * broken by createdDate with the greater value first, because the second venue's date is compared
 * against the first's.
 */
package app.channels;

import app.db.Venue;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ChainedComparatorByH<T> implements Comparator {

    public final Comparator comparator;

    public ChainedComparatorByH(DescendingNComparator comparatorByN) {
        this.comparator = comparatorByN;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        final int compare = this.comparator.compare(first, second);
        return compare == 0 ? ComparisonsKt.compareValues(((Venue) second).createdDate, ((Venue) first).createdDate) : compare;
    }
}
