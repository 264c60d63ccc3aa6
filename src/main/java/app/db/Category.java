/*
 * Immutable holder for one category: its numeric id, string key, title and an integer extendable
 * value.
 */
package app.db;

public final class Category {
    public final int id;
    public final String key;
    public final int extendable;
    public final String title;

    /**
     * Arguments arrive as id, extendable, key, title, which is not the field order, so callers
     * must pass them in this sequence.
     */
    public Category(int id, int extendable, String key, String title) {
        super();
        this.id = id;
        this.key = key;
        this.title = title;
        this.extendable = extendable;
    }
}
