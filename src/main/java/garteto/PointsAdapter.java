package garteto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

/**
 * Rows of the checkout points breakdown: a label and its points; the total row is bold and shows
 * no plus sign.
 */
public class PointsAdapter extends BaseAdapter
{
	public Activity activity;
	public ArrayList<PointItem> items;

	public PointsAdapter(Activity activity, ArrayList<PointItem> items)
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
				: this.activity.getLayoutInflater().inflate(R.layout.content_checkout_points_row, parent, false);
		PointItem item = this.items.get(position);
		TextView labelView = (TextView) row.findViewById(R.id.titleTextView);
		TextView pointsView = (TextView) row.findViewById(R.id.pointsTextView);
		labelView.setText(item.label);
		pointsView.setText(item.isTotal ? String.valueOf(item.points) : "+" + item.points);
		ThemeColors.applyStyle(labelView);
		pointsView.setTextColor(ThemeColors.getPointsColor());
		if (item.isTotal) {
			ThemeColors.applyBoldStyle(labelView);
			ThemeColors.applyBoldStyle(pointsView);
		}
		return row;
	}
}
