/*
 * ArrayAdapter over PointItem rows using the checkout points row layout, styled through
 * ThemeColors on every bind.
 */
package garteto;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

/**
 * Rows of the checkout points breakdown: a label and its points; the total row is bold and shows
 * no plus sign.
 */
public class PointsAdapter extends ArrayAdapter<PointItem>
{
	public PointsAdapter(Activity activity, ArrayList<PointItem> items)
	{
		// titleTextView is the view ArrayAdapter fills with each item's toString; getView writes
		// the label over it.
		super(activity, R.layout.content_checkout_points_row, R.id.titleTextView, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Lets the superclass inflate or reuse the row; the text it puts in titleTextView is
		// replaced just below.
		View row = super.getView(position, convertView, parent);
		PointItem item = getItem(position);
		TextView labelView = (TextView) row.findViewById(R.id.titleTextView);
		TextView pointsView = (TextView) row.findViewById(R.id.pointsTextView);
		labelView.setText(item.label);
		// A total of 25 shows "25", and a row of 10 shows "+10".
		pointsView.setText(item.isTotal ? String.valueOf(item.points) : "+" + item.points);
		labelView.setTextColor(ThemeColors.getTextColor());
		pointsView.setTextColor(ThemeColors.getPointsColor());
		// Colors and style are set on every bind because a recycled row may have been a total row
		// before.
		int style = item.isTotal ? Typeface.BOLD : Typeface.NORMAL;
		labelView.setTypeface(ThemeColors.getTypeface(), style);
		pointsView.setTypeface(ThemeColors.getTypeface(), style);
		return row;
	}
}
