/*
 * Binds a mixed list of Cafeteria and Location2 rows to RowListAdapter's title and subtitle views;
 * only location rows can be tapped.
 */
package garteto;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The home list: the flat list OrderHomeFragment builds, each Cafeteria as a group row followed
 * by its Location2 rows with their open state.
 */
public class OrderItemsAdapter extends RowListAdapter<Object> {

    public OrderItemsAdapter(Context context, ArrayList<Object> items) {
        super(context, items);
    }

    @Override
    public Object getItem(int position) {
        // A missing list or an out-of-range position gives null, which isEnabled reads as not
        // tappable.
        if (items == null || position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof Location2;
    }

    @Override
    public void bindRow(Object item, TextView title, TextView subtitle, TextView amount, View divider) {
        // Cafeteria rows are bold with no subtitle; objects of any other type are not bound.
        if (item instanceof Cafeteria) {
            title.setText(((Cafeteria) item).getName());
            title.setTypeface(null, Typeface.BOLD);
            subtitle.setText("");
        } else if (item instanceof Location2) {
            Location2 location = (Location2) item;
            title.setText(location.name);
            // Open when either takeout or delivery is open right now; each flag must be exactly 1
            // to count.
            subtitle.setText(location.is_currently_takeout_open == 1 || location.is_currently_delivery_open == 1 ? "Open" : "Closed");
        }
    }
}
