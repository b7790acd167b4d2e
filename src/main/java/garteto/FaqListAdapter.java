/*
 * Binds mixed rows: a FaqSection shows as a bold upper-case header in the primary colour, and a
 * Faq shows its question.
 */
package garteto;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The support list: each FaqSection is a header row, followed by its Faq rows; the last question
 * of a section draws the divider under it.
 */
public class FaqListAdapter extends RowListAdapter<Object>
{
	public FaqListAdapter(Context c, ArrayList<Object> items)
	{
		super(c, items);
	}

	@Override
	public void bindRow(Object item, TextView title, TextView details, TextView amount, View divider)
	{
		// Both texts are blanked for every row, since neither kind of row uses them.
		details.setText("");
		amount.setText("");
		if (item instanceof FaqSection) {
			title.setText(((FaqSection) item).section_name.toUpperCase());
			ThemeColors.applyBoldStyle(title);
			title.setTextColor(ThemeColors.getPrimaryColor());
			// The header never shows a divider; only a question flagged as last in its section
			// does.
			divider.setVisibility(View.INVISIBLE);
		} else {
			Faq faq = (Faq) item;
			title.setText(faq.question);
			divider.setVisibility(faq.isLastInArrayList ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
