/*
 * Binds each LegalItem to a row_profile_list row, using ArrayAdapter's inflating and recycling.
 */
package garteto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.List;

/** The rows of the legal list: one title per LegalItem, in the order LegalFragment built them. */
public class LegalAdapter extends ArrayAdapter<LegalItem> {

    public LegalAdapter(Activity activity, List<LegalItem> items) {
        super(activity, R.layout.row_profile_list, R.id.rowTitleTextView, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and puts the item's toString in the title view,
        // which is then overwritten with the item's title.
        View row = super.getView(position, convertView, parent);
        TextView title = row.findViewById(R.id.rowTitleTextView);
        title.setText(getItem(position).title);
        // The theme colour is set on every bind, so a recycled row always takes the current value.
        title.setTextColor(ThemeColors.getTextColor());
        return row;
    }
}
