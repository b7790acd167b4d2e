package garteto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.List;

/**
 * The rewards lists' rows (R.layout.rewards_row): a title, a detail line and a value on the right.
 * Each subclass fills the three texts from its item; an empty detail line is hidden.
 */
public abstract class TextRowAdapter extends BaseAdapter {
    public Context context;
    public List<?> items;

    public TextRowAdapter(Context context, List<?> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<?> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.rewards_row, parent, false);
        TextView title = row.findViewById(R.id.rowTitleTextView);
        TextView detail = row.findViewById(R.id.rowDetailTextView);
        TextView value = row.findViewById(R.id.rowValueTextView);
        bind(getItem(position), title, detail, value);
        detail.setVisibility(detail.getText().length() > 0 ? View.VISIBLE : View.GONE);
        ThemeColors.applyTheme(row);
        return row;
    }

    /** Writes the item's texts into the row. */
    public abstract void bind(Object item, TextView title, TextView detail, TextView value);
}
