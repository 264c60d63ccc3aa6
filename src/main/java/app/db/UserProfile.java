/*
 * Groups a required user with that user's tags and places. Both lists are stored as the references
 * passed in and are not null-checked.
 */
package app.db;

import app.collections.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class UserProfile {
    public final List<Place> places;
    public final List<Tag> tags;
    public final User user;

    public UserProfile(User user, ArrayList tags, ArrayList places) {
        super();
        Intrinsics.checkNotNullParameter("user", user);
        this.user = user;
        this.tags = tags;
        this.places = places;
    }
}
