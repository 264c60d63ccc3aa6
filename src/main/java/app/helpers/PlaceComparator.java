package app.helpers;

import app.db.Place;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Comparator for places.
 * The following keys are possible and will lead to these comparisons:
 *
 * <ul>
 *     <li>0: City id</li>
 *     <li>1: Category id</li>
 *     <li>2: Key</li>
 *     <li>3: Title</li>
 *     <li>4: Active state</li>
 * </ul>
 *
 * The key used is always 3.
 */
public final class PlaceComparator implements Comparator {
    /**
     * This is always 3, since the constructor fixes it.
     */
    public final Integer sortKey;

    public PlaceComparator() {
        // The key must be 0 to 4 or null. With the fixed key 3 the check always passes.
        Integer[] testList = new Integer[] {0, 1, 2, 3, 4, null};
        Integer key = 3;
        if (!Arrays.asList(testList).contains(key))
            throw new IllegalArgumentException("Illegal key for comparison.");
        this.sortKey = key;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Place p1 = (Place) o1;
        Place p2 = (Place) o2;

        // sortKey is unboxed here, so a null key would throw a NullPointerException.
        switch (sortKey) {
            case 0:
                return p1.cityId - p2.cityId;
            case 1:
                return p1.categoryId - p2.categoryId;
            case 2:
                return p1.key.compareTo(p2.key);
            case 3:
                // String.compareTo orders by UTF-16 code units, so upper case sorts before lower
                // case and a null title throws.
                return p1.title.compareTo(p2.title);
            case 4:
                return Boolean.valueOf(p1.active).compareTo(p2.active);
        }

        // Any other key treats all places as equal.
        return 0;
    }
}
