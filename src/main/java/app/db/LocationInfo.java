/*
 * Immutable location record holding an id, a display title and a channel tag, each required to be
 * non-null.
 */
package app.db;

import app.collections.Intrinsics;

public final class LocationInfo {
    public final String channelTag;
    public final String locationId;
    public final String title;

    public LocationInfo(String locationId, String title, String channelTag) {
        super();
        Intrinsics.checkNotNullParameter("locationId", locationId);
        Intrinsics.checkNotNullParameter("title", title);
        Intrinsics.checkNotNullParameter("channelTag", channelTag);
        this.locationId = locationId;
        this.title = title;
        this.channelTag = channelTag;
    }

    /**
     * Only the title is returned, so any string rendering of a location shows its title alone.
     */
    @Override
    public String toString() {
        return this.title;
    }
}
