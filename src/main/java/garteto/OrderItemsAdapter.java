package garteto;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

/**
 * The home list: the flat list OrderHomeFragment builds, each Cafeteria as a group row followed
 * by its Location2 rows with their open state.
 */
public class OrderItemsAdapter extends BaseAdapter {

    public final Context context;
    public ArrayList<Object> items;

    public OrderItemsAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof Location2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.home_list_row, parent, false);
        TextView title = row.findViewById(R.id.titleTextView);
        TextView subtitle = row.findViewById(R.id.subtitleTextView);
        Object item = getItem(position);

        if (item instanceof Cafeteria) {
            title.setText(((Cafeteria) item).getName());
            title.setTypeface(null, Typeface.BOLD);
            subtitle.setVisibility(View.GONE);
        } else if (item instanceof Location2) {
            Location2 location = (Location2) item;
            title.setText(location.name);
            title.setTypeface(null, Typeface.NORMAL);
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(location.is_currently_takeout_open == 1 || location.is_currently_delivery_open == 1 ? "Open" : "Closed");
        }
        return row;
    }
}
