/*
 * Immutable wrapper around one non-null tag string; equality and hashing depend only on that
 * string.
 */
package app.db;

import app.collections.Intrinsics;

public final class Tag {
    public final String tag;

    public Tag(String tag) {
        super();
        Intrinsics.checkNotNullParameter("tag", tag);
        this.tag = tag;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof Tag)) {
            return false;
        }

        return Intrinsics.areEqual(this.tag, ((Tag)other).tag);
    }

    @Override
    public int hashCode() {
        return this.tag.hashCode();
    }

    @Override
    public String toString() {
        return "Tag(tag=" + this.tag + ')';
    }
}
