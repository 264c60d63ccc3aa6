/*
 * Orders venues by videoCount, larger first, through the wrapped AscendingNComparator. Ties are
 * broken by the tag views that the channels fragment's repository reports, with more views first.
 * On every tie the views are looked up again, twice per comparison, and a null view count sorts
 * last, because compareValues ranks null lowest and the arguments are swapped.
 */
package app.channels;

import app.db.Venue;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ChainedComparatorByTag<T> implements Comparator {

    public final Comparator comparator;

    public final ChannelsFragment channelsFragment;

    public ChainedComparatorByTag(AscendingNComparator comparatorByN, ChannelsFragment channelsFragment) {
        this.comparator = comparatorByN;
        this.channelsFragment = channelsFragment;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        int compare = this.comparator.compare(first, second);
        if (compare == 0) {
            Venue secondVenue = (Venue) second;
            ChannelsFragment fragment = this.channelsFragment;
            Integer tagViews = fragment.getChannelRepository().getTagViews(secondVenue.tag);
            Venue firstVenue = (Venue) first;
            compare = ComparisonsKt.compareValues(tagViews, fragment.getChannelRepository().getTagViews(firstVenue.tag));
        }
        return compare;
    }
}
