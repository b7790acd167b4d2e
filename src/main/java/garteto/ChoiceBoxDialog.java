/*
 * Shows one checkout box's choices as a checkable list and keeps the cart in step with it. List
 * row i is box.checkout_select_choices.get(i), since names are built in that order. onCreate
 * checks the rows already in the cart, and each tap calls saveSelection, which rewrites this box's
 * part of the cart list from the checked rows.
 */
package garteto;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the choices of one checkout select box. Every tap writes the box's checked
 * choices into the current location's cart (checkout_select_choices); a box with a maximum of 1 takes
 * one choice only. Done closes the dialog.
 */
public class ChoiceBoxDialog extends Dialog
{
	public CheckoutSelectBox box;
	public ListView listView;

	public ChoiceBoxDialog(CheckoutSelectBox box, Activity activity)
	{
		super(activity);
		this.box = box;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choice_box);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(box.getTitleForCheckoutScreen().toUpperCase());
		titleTextView.setTypeface(ThemeColors.getTitleTypeface());
		titleTextView.setTextColor(ThemeColors.getDialogTitleColor());

		List<String> names = new ArrayList<String>();
		for (CheckoutSelectChoice choice : box.checkout_select_choices) {
			names.add(choice.name);
		}

		// Only a maximum of exactly 1 gives single-choice mode. Any other value, including 0 (no
		// limit) or 3, allows many checks; a cap above 1 is not enforced here, only reported by
		// validateBoxRules.
		boolean single = box.maximum == 1;
		listView = (ListView) findViewById(R.id.list);
		listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				single ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice, names));

		Cart cart = AppMediator.getInstance().getCurrentLocation().cart;
		// Matches by choiceid rather than by object, so a cart entry that is a different object
		// with the same id still checks its row.
		for (CheckoutSelectChoice selected : box.getSelectedChoices(cart.checkout_select_choices)) {
			for (int i = 0; i < box.checkout_select_choices.size(); i++) {
				if (box.checkout_select_choices.get(i).choiceid == selected.choiceid) {
					listView.setItemChecked(i, true);
				}
			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cart is rewritten on every tap, not on Done, so however the dialog closes it
				// already holds the latest checks.
				saveSelection();
			}
		});

		Button doneButton = (Button) findViewById(R.id.doneButton);
		ThemeColors.styleButton(doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/** Replaces this box's choices in the cart with the checked ones. */
	public final void saveSelection()
	{
		Cart cart = AppMediator.getInstance().getCurrentLocation().cart;
		// CheckoutSelectChoice does not override equals, so removeAll removes by identity.
		// getSelectedChoices returns the very objects in the cart, so every entry of this box goes
		// while other boxes' entries stay.
		cart.checkout_select_choices.removeAll(box.getSelectedChoices(cart.checkout_select_choices));
		for (int i = 0; i < box.checkout_select_choices.size(); i++) {
			if (listView.isItemChecked(i)) {
				// Appends the box's own choice objects, in list order, to the end of the cart
				// list.
				cart.checkout_select_choices.add(box.checkout_select_choices.get(i));
			}
		}
	}
}
