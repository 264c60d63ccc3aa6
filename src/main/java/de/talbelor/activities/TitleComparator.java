/*
 * Orders LocationInfo objects by title using Kotlin's compareValues, where a null title sorts
 * before any non-null one.
 */
package de.talbelor.activities;

import kotlin.comparisons.ComparisonsKt;
import app.db.LocationInfo;

import java.util.Comparator;

public final class TitleComparator<T> implements Comparator {
    @Override
    public final int compare(Object obj, Object other) {
        String firstTitle = ((LocationInfo) obj).title;
        String secondTitle = ((LocationInfo) other).title;
        return ComparisonsKt.compareValues(firstTitle, secondTitle);
    }
}
