/*
 * Turns a list of SubscriptionItem rows into views built from row_profile_list, each showing a
 * category's name and a checkbox tied to its unsubscribed flag. setItems replaces the whole
 * backing list. getView rebinds every row from its current category, so a redraw after a toggle
 * shows the new state.
 */
package garteto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.List;

/**
 * The rows of the inbox subscriptions: each category's name, checked while the user is subscribed
 * (InboxCategory.unsubscribed 0). A tap toggles the category itself, then the list is redrawn.
 */
public class SubscriptionsAdapter extends ArrayAdapter<SubscriptionItem> {

    public SubscriptionsAdapter(Activity activity, List<SubscriptionItem> items) {
        // The text view id tells ArrayAdapter where to put its default toString text; getView then
        // overwrites that text with the category name.
        super(activity, R.layout.row_profile_list, R.id.rowTitleTextView, items);
    }

    public void setItems(List<SubscriptionItem> items) {
        // Clearing first means a repeated call replaces rows instead of appending duplicates.
        clear();
        addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        InboxCategory category = getItem(position).category;
        TextView title = row.findViewById(R.id.rowTitleTextView);
        title.setText(category.name);
        title.setTextColor(ThemeColors.getTextColor());
        CheckBox check = row.findViewById(R.id.rowCheckBox);
        // Visibility and check state are set on every bind because convertView may be a recycled
        // row from another position.
        check.setVisibility(View.VISIBLE);
        check.setChecked(category.unsubscribed == 0);
        return row;
    }
}
