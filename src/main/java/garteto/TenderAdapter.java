package garteto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the tender type list: one tender type per row.
 */
public class TenderAdapter extends BaseAdapter
{
	public Activity activity;
	public ArrayList<TenderItem> items;

	public TenderAdapter(Activity activity, ArrayList<TenderItem> items)
	{
		super();
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return this.items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView != null ? convertView
				: this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
		TextView textView = (TextView) row.findViewById(android.R.id.text1);
		textView.setText(this.items.get(position).type);
		ThemeColors.applyStyle(textView);
		return row;
	}
}
