/*
 * Shows each TenderItem's type string in a platform single-line list row, restyled with the app
 * theme.
 */
package garteto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the tender type list: one tender type per row.
 */
public class TenderAdapter extends ArrayAdapter<TenderItem>
{
	public TenderAdapter(Activity activity, ArrayList<TenderItem> items)
	{
		super(activity, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The cast relies on simple_list_item_1 being a bare TextView, and the default toString
		// text is replaced by type.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).type);
		ThemeColors.applyStyle(row);
		return row;
	}
}
