package app.places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestion adapter for an AutoCompleteTextView. An item matches when its content starts with the
 * typed text, or, with matchAnywhere set, when it contains it anywhere; case is ignored.
 */
public final class PlaceAdapter extends BaseAdapter implements Filterable {
    public final Context context;
    public final List<ListItem> items;
    public final boolean matchAnywhere;
    public List<ListItem> shownItems;

    public PlaceAdapter(Context context, List<ListItem> items, boolean matchAnywhere) {
        this.context = context;
        this.items = items;
        this.matchAnywhere = matchAnywhere;
        this.shownItems = items;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public ListItem getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        ((TextView) view).setText(getItem(position).getContent());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<ListItem> matches = new ArrayList<>();
                String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                for (ListItem item : items) {
                    String content = item.getContent().toLowerCase(Locale.ROOT);
                    if (matchAnywhere ? content.contains(typed) : content.startsWith(typed)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownItems = (List<ListItem>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((ListItem) resultValue).getContent();
            }
        };
    }
}
