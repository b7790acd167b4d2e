/*
 * Shows a flat list that mixes MenuSection headers and MenuItem2 rows, each object deciding its
 * row layout. allItems keeps the full list and items is what is shown. The filter builds a new
 * list from allItems and publishResults swaps it into items. setItems resets items to the full
 * list, which drops any active filter.
 */
package garteto;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

/**
 * Rows of a location's menu: MenuSection headers, each followed by its MenuItem2 rows. The filter
 * keeps the items whose name or description holds the search text, under their section headers.
 */
public class MenuAdapter extends BaseAdapter implements Filterable {

    public Activity activity;
    public ArrayList<Object> allItems;
    /**
     * Either allItems itself or the last filter result; getCount, getItem and getView all read
     * this one.
     */
    public ArrayList<Object> items;

    public MenuAdapter(Activity activity, ArrayList<Object> items) {
        this.activity = activity;
        setItems(items);
    }

    public void setItems(ArrayList<Object> items) {
        // Null becomes an empty list, so getCount and the filter never meet a null list.
        this.allItems = items != null ? items : new ArrayList<Object>();
        this.items = this.allItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types (0 sections, 1 items), so the list only offers a recycled convertView of
        // the same kind to each row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof MenuSection ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object object = items.get(position);
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (object instanceof MenuSection) {
            View row = convertView != null ? convertView : inflater.inflate(R.layout.content_menu_section, parent, false);
            TextView titleTextView = (TextView) row.findViewById(R.id.titleTextView);
            // Section names are shown in upper case and in the theme's primary colour.
            titleTextView.setText(((MenuSection) object).name.toUpperCase());
            titleTextView.setTextColor(ThemeColors.getPrimaryColor());
            return row;
        }
        MenuItem2 item = (MenuItem2) object;
        View row = convertView != null ? convertView : inflater.inflate(R.layout.content_menu_item, parent, false);
        ((TextView) row.findViewById(R.id.nameTextView)).setText(item.name);
        TextView descriptionTextView = (TextView) row.findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(item.description);
        // An empty or null description hides its view, so the row loses that space.
        descriptionTextView.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.priceTextView)).setText(item.price_base > 0 ? Utilities.formatCents(item.price_base) : "");
        ((TextView) row.findViewById(R.id.caloriesTextView)).setText(item.nutrition_calories > 0 ? item.nutrition_calories + " Cals" : "");
        // the last item of a section has no divider under it
        row.findViewById(R.id.dividerLinearLayout).setVisibility(item.isLastInArrayList ? View.GONE : View.VISIBLE);
        // unavailable items stay in the list, dimmed; tapping one says why it can't be ordered
        boolean available = item.getManualOnline() && item.mobile_stock_available != 0;
        // An item counts as available only when manual_online is 1 and mobile_stock_available is
        // non-zero.
        row.setAlpha(available ? 1f : 0.5f);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Object> filtered = new ArrayList<>();
                // Matching ignores case and surrounding spaces; a null or blank query keeps every
                // item.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                // The most recent header seen. Items before any header are kept with no header.
                MenuSection section = null;
                for (Object object : allItems) {
                    if (object instanceof MenuSection) {
                        section = (MenuSection) object;
                    } else if (query.length() == 0 || matches((MenuItem2) object, query)) {
                        // A header is added once, just before its first kept item, so sections
                        // with no kept item vanish. For example, [A, soup, B, salad] with query
                        // "sal" gives [B, salad].
                        if (section != null && !filtered.contains(section)) {
                            filtered.add(section);
                        }
                        filtered.add(object);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown list only; allItems stays whole for the next filter.
                items = (ArrayList<Object>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public static boolean matches(MenuItem2 item, String query) {
        // Null names or descriptions never match, and the query must already be lower case for
        // matching to ignore case.
        return (item.name != null && item.name.toLowerCase().contains(query))
                || (item.description != null && item.description.toLowerCase().contains(query));
    }
}
