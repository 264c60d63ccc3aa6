package app.places;

/**
 * An entry of a suggestion list: the text it shows and the kind of row it needs.
 */
public interface ListItem extends Comparable {
    String getContent();

    int getViewType();
}
