/*
 * Lays out one receipt through RowListAdapter, taking every visual choice from a ReceiptRow's
 * flags: bold, text size, centring, amount or subtext, and divider.
 */
package garteto;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of one receipt. A row shows its subtext in place of the amount when it has one, and no
 * amount when it is 0; header rows are centred, rowType 1 draws the divider after the row.
 */
public class ReceiptAdapter extends RowListAdapter<ReceiptRow>
{
	public ReceiptAdapter(Context c, ArrayList<ReceiptRow> rows)
	{
		super(c, rows);
	}

	@Override
	public boolean isEnabled(int position)
	{
		// No receipt row reacts to taps or shows a pressed state.
		return false;
	}

	@Override
	public void bindRow(ReceiptRow row, TextView title, TextView details, TextView amount, View divider)
	{
		title.setText(row.text);
		if (row.bold) ThemeColors.applyBoldStyle(title);
		// An emphasized row, such as a total, gets 20sp text; all others get 15sp.
		title.setTextSize(row.emphasized ? 20 : 15);
		title.setGravity(row.headerStyle ? Gravity.CENTER_HORIZONTAL : Gravity.START);
		// Receipts never use the details line; clearing it makes RowListAdapter hide it.
		details.setText("");
		if (row.subtext != null && row.subtext.length() > 0) {
			amount.setText(row.subtext);
		} else {
			// Amounts are in cents and go through formatCents; a 0 amount leaves the column blank
			// instead of showing a zero price.
			amount.setText(row.amount != 0 ? Utilities.formatCents(row.amount) : "");
		}
		// INVISIBLE rather than GONE keeps the row height the same whether or not its divider
		// shows.
		divider.setVisibility(row.rowType == 1 ? View.VISIBLE : View.INVISIBLE);
	}
}
