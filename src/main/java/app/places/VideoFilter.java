package app.places;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters suggestion items by the typed text: an item matches when its content starts with the
 * text, ignoring case. Empty text matches every item. The matches are in filteredItems once the
 * filter listener runs.
 */
public final class VideoFilter extends Filter {
    public final List<ListItem> items;
    public ArrayList<ListItem> filteredItems = new ArrayList<>();

    public VideoFilter(List<ListItem> items) {
        this.items = items;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
        ArrayList<ListItem> matches = new ArrayList<>();
        for (ListItem item : items) {
            String content = item.getContent();
            if (content != null && content.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(item);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        filteredItems = (ArrayList<ListItem>) results.values;
    }
}
