/*
 * Base for the plain text lists. BaseAdapter calls getView, which inflates or reuses a
 * content_more_row cell, resets its theme colours and font, and hands the item and the cell's four
 * views to the subclass's bindRow. Afterwards the details line is hidden when bindRow left it
 * empty.
 */
package garteto;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.List;

/**
 * A list of plain text rows (title, details line, amount and a divider), one per item; the
 * subclass tells what each row shows.
 */
public abstract class RowListAdapter<T> extends BaseAdapter
{
	public Context context;
	/**
	 * Read on every getCount and getView, so the list itself is not copied.
	 */
	public List<T> items;

	public RowListAdapter(Context c, List<T> items)
	{
		this.context = c;
		this.items = items;
	}

	/**
	 * Swaps the list only; the owning view needs notifyDataSetChanged to redraw.
	 */
	public void setItems(List<T> items)
	{
		this.items = items;
	}

	public abstract void bindRow(T item, TextView title, TextView details, TextView amount, View divider);

	@Override
	public int getCount()
	{
		// A null list counts as empty rather than failing.
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position is the id; items have no stable ids of their own.
		return position;
	}

	@Override
	public View getView(int position, View cell, ViewGroup parent)
	{
		// Cells are recycled, so everything that bindRow or the theme sets must be set again on
		// every call.
		if (cell == null) {
			cell = LayoutInflater.from(this.context).inflate(R.layout.content_more_row, parent, false);
		}
		TextView title = (TextView) cell.findViewById(R.id.titleTextView);
		TextView details = (TextView) cell.findViewById(R.id.detailsTextView);
		TextView amount = (TextView) cell.findViewById(R.id.amountTextView);
		View divider = cell.findViewById(R.id.dividerView);
		// Colours and typeface are reset before bindRow so a subclass can override them per row,
		// and so a recycled cell loses the previous row's styling.
		title.setTextColor(ThemeColors.getTextColor());
		title.setTypeface(ThemeColors.getTypeface(), Typeface.NORMAL);
		details.setTextColor(ThemeColors.getTextColor());
		amount.setTextColor(ThemeColors.getTextColor());
		bindRow(this.items.get(position), title, details, amount, divider);
		// Checked after bindRow, so any row whose subclass left details empty collapses that line.
		details.setVisibility(details.getText().length() == 0 ? View.GONE : View.VISIBLE);
		return cell;
	}
}
