/*
 * Builds checkout list rows for cart items. Each row shows the item name, its price, a delete
 * control, and either a single details line or a stack of per-modifier rows ending in a calories
 * total. getView picks one of two layouts per row through getItemViewType, which depends on a
 * location feature flag and on the item's modifiers and calories. Views added at runtime carry
 * separatorTag, so clearSeparatorViews can strip them before a recycled cell is filled again. In
 * delete mode rows cannot be clicked, the price fades out and the delete button fades in. Tapping
 * delete removes the item from the current location's cart and broadcasts a cart update request.
 */
package garteto;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import singletons.MyApplication;

public class CheckoutItemAdapter extends BaseAdapter
{
	public Context context;
	public List<CartItem> items;
	/**
	 * Replaced with the current cell's price view on every getView call, so it only refers to the
	 * row bound last.
	 */
	public TextView priceView;

	/**
	 * Shared mutable state: getView sets it from the row's view type before calling
	 * calculatePrice, which reads it to choose between the base price alone and the base price
	 * plus modifiers.
	 */
	public boolean separateModifierLines;
	public boolean deleteMode = false;
	
	/**
	 * Marks views created at runtime inside a cell. clearSeparatorViews removes only children
	 * whose tag equals this Integer, so every dynamically added row must carry it.
	 */
	final public int separatorTag = 3523;
	/**
	 * setTextSize(float) reads this as scaled pixels.
	 */
	public final float textSize = 13;

	public CheckoutItemAdapter(Context context, List<CartItem> items, boolean deleteMode)
	{
		super();
		this.context = context;
		this.items = items;
		this.deleteMode = deleteMode;
	}

	public final void addCaloriesRow(LinearLayout parent, int cals)
	{
		this.addCaloriesRowIndented(parent, cals, false);
	}
	
	/**
	 * Adds nothing when cals is zero or negative. When indented, the text gets a two-space prefix,
	 * so 250 becomes "  250 Cals".
	 */
	public final void addCaloriesRowIndented(LinearLayout parent, int cals, boolean indented)
	{
		if (cals > 0)
		{
			LinearLayout layout = new LinearLayout(this.context);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			layout.setTag(this.separatorTag);
			this.setRowPadding(layout);
			String indent = indented ? "  " : "";
			TextView textView = new TextView(this.context);
			textView.setText(indent + cals + " Cals");
			textView.setTextSize(this.textSize);
			textView.setGravity(Gravity.LEFT);
			textView.setTextColor(ThemeColors.getTextColor());
			ThemeColors.applyStyle(textView);
			ThemeColors.applyCaloriesStyle(textView);
			layout.addView(textView);
			parent.addView(layout);
		}
	}

	/**
	 * The padding is set on the row, not on the label, so it also applies to anything later
	 * appended to the same row.
	 */
	public final void addTextRow(LinearLayout row, String txtLabel)
	{
		TextView textView = new TextView(this.context);
		textView.setText(txtLabel);
		textView.setGravity(Gravity.LEFT);
        textView.setTextColor(ThemeColors.getTextColor());
		ThemeColors.applyStyle(textView);
		row.addView(textView);
		this.setRowPadding(row);
		return;
	}

	public final void addOptionRow(LinearLayout row, CartOptionValue optionValue)
	{
		this.addTextRow(row, optionValue.menu_item_option_value.name);
	}

	/**
	 * Only positive amounts are shown. A weighted spacer goes in first so the price is pushed to
	 * the right end of the horizontal row.
	 */
	public final void addPriceRow(LinearLayout row, int amount)
	{
		if (amount > 0)
		{
			this.addSpacer(row);
			TextView textView = new TextView(this.context);
			textView.setText(Utilities.formatCents(amount));
			textView.setTag(this.separatorTag);
			textView.setTextSize(this.textSize);
            textView.setTextColor(ThemeColors.getTextColor());
			ThemeColors.applyStyle(textView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 42, 0);
            textView.setLayoutParams(params);
			ThemeColors.applyStyle(textView);
			row.addView(textView);
		}
	}

	public final void addSpacer(LinearLayout row)
	{
		View view = new View(this.context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		view.setLayoutParams(layoutParams);
		// Width and height are zeroed after the params are attached. With weight 1 the spacer
		// takes only the leftover width and stays invisible.
		layoutParams.height = 0;
		layoutParams.width = 0;
		row.addView(view);
		return;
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
		// The id is the index of the first element equal to the item at position, found by a
		// linear search of the list.
		return this.items.indexOf(this.getItem(position));
	}

	@Override
	public int getViewTypeCount()
	{
		// Matches the two values getItemViewType returns, so the list only hands a recycled cell
		// to a row with the same layout.
		return 2;
	}

	/** 1 for a row with separate modifier lines, 0 for one with a details line: each has its layout. */
	@Override
	public int getItemViewType(int position)
	{
		CartItem item = this.items.get(position);
		// Example: with the feature on, an item with no selected modifier but 300 calories is type
		// 1. With the feature off, every item is type 0.
		return AppMediator.getInstance().getCurrentLocation().hasFeatureWithKey("FEA_LOC_CHECKOUT_MODIFIERS_SEPARATE_LINES") && (item.hasSelectedModifierValue() || item.menu_item.nutrition_calories > 0) ? 1 : 0;
	}

	@Override
	public View getView(final int rowPos, View cell, ViewGroup parent)
	{
        final CartItem item = this.items.get(rowPos);
        // Must be set before calculatePrice runs below, since the price depends on this mode.
        this.separateModifierLines = this.getItemViewType(rowPos) == 1;

        // The layout is chosen only when a cell is inflated. The list hands back only a cell of
        // this row's view type, so a recycled cell already has the row's layout.
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int viewResId = this.separateModifierLines ? R.layout.content_checkout_item_with_separate_modifiers : R.layout.content_checkout_item;
            cell = inflater.inflate(viewResId, parent, false);
        }
        ThemeColors.applyStyle(cell);
        final LinearLayout textLinear = (LinearLayout) cell.findViewById(R.id.textLinear);
        TextView titleTextView = (TextView)cell.findViewById(R.id.titleTextView);
        TextView itemDetailsTextView = (TextView)cell.findViewById(R.id.itemDetailsTextView);
        this.priceView = (TextView)cell.findViewById(R.id.priceTextView);
        // Fallback title used when the item, its menu item or the name is missing.
        String titleTextViewText = "Item Not Found";
        if(item != null && item.menu_item != null && item.menu_item.name != null) {
            titleTextViewText = item.menu_item.name;
        }
        titleTextView.setText(titleTextViewText);
        if (item != null && item.meal_ex_applied)
            priceView.setTextColor(ThemeColors.getHighlightColor());
        else
            priceView.setTextColor(ThemeColors.getTextColor());
        String itemValuesString = item.getValuesString();

        // A null or empty values string hides the details line so it takes no space.
        if(itemValuesString == null || itemValuesString.equalsIgnoreCase("")) {
            itemDetailsTextView.setVisibility(View.GONE);
        } else {
            itemDetailsTextView.setVisibility(View.VISIBLE);
            itemDetailsTextView.setText(itemValuesString);
        }

        int price = this.calculatePrice(item);
		// A zero or negative price shows blank text rather than a formatted zero.
		if(price > 0) {
            this.priceView.setText(Utilities.formatCents(price));
        }else
        this.priceView.setText("");

		final RelativeLayout deleteRelativeLayout = (RelativeLayout)cell.findViewById(R.id.deleteRelativeLayout);
		ViewPropertyAnimator animate = null;

		// The delete layout starts fully transparent and is faded in by the shared animator below.
		// The price fades out at the same time over 200 ms.
		if (deleteMode) {
            this.priceView.setAlpha(1);
            this.priceView.animate().alpha(0).setDuration(200);

            deleteRelativeLayout.setAlpha(0);
            deleteRelativeLayout.setVisibility(View.VISIBLE);
			animate = deleteRelativeLayout.animate();
		}
		else {
            // Outside delete mode the delete layout is hidden and the price is brought back to
            // full opacity.
            deleteRelativeLayout.setVisibility(View.GONE);
			animate = this.priceView.animate();
		}
        animate.alpha(1f).setDuration(200);

        // Set on every bind, so a recycled cell deletes the item it now shows, not the one it held
        // before.
        deleteRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CheckoutItemAdapter.deleteItem(CheckoutItemAdapter.this, item);
            }
        });
		// Must run before new modifier rows are added; otherwise a recycled cell would keep the
		// rows of every earlier bind.
		this.clearSeparatorViews(textLinear);

		// In separate-lines mode with modifiers or calories to show, the single details line gives
		// way to one row per selected modifier.
		if (this.separateModifierLines && ((itemValuesString != null && itemValuesString.length() > 0) || (item.menu_item.nutrition_calories > 0)))
		{
			itemDetailsTextView.setVisibility(View.GONE);
			this.addModifierRows(textLinear, item);
		}
		return cell;
	}

	/**
	 * Tagged so that the next bind's clearSeparatorViews removes it.
	 */
	public final LinearLayout createRow() {
		LinearLayout layout = new LinearLayout(this.context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		layout.setTag(this.separatorTag);
		return layout;
	}

	/**
	 * Walks every option and its selected values, appending rows to textLinear and summing
	 * calories starting from the item's own. A plain value gives one row with its name and price.
	 * A combo value gives one row per display value from CartItem. Example: base 400 calories plus
	 * selected plain values of 50 and 20 ends with a "470 Cals" row.
	 */
	public final void addModifierRows(LinearLayout textLinear, CartItem item)
	{
		int size = item.options.size();
		CartOptionValue cartOptionValue;
		CartItemOption option;
		int q;
		int calories = item.menu_item.nutrition_calories;
		for (int i = 0; i < size; ++i) {
			option = item.options.get(i);

			// values of a missing or deleted option are skipped
			boolean optionActive = option.menu_item_option != null && option.menu_item_option.is_deleted == 0;

			for (q = 0; q < option.values.size() && optionActive; ++q) {
				cartOptionValue = option.values.get(q);
				// Null, unselected, nameless and deleted values get no row.
				if (cartOptionValue == null || !cartOptionValue.isSelected || (cartOptionValue.menu_item_option_value == null) || (cartOptionValue.menu_item_option_value.name == null) || (cartOptionValue.menu_item_option_value.is_deleted != 0))
					continue;

				OptionValue optionValue = cartOptionValue.menu_item_option_value;

				// A zero combo_itemid marks a plain value; a positive one marks a combo value
				// expanded below.
				if (cartOptionValue.combo_itemid == 0L) {
					int optionValuePrice = 0;
					// A price of zero or less stays 0, so addPriceRow shows no price for it.
					if(optionValue != null && optionValue.price > 0){
						optionValuePrice = optionValue.price;
					}

					int optionValueCals = optionValue.nutrition_calories;

					LinearLayout row = this.createRow();
					addOptionRow(row, cartOptionValue);
					addPriceRow(row, optionValuePrice);
					textLinear.addView(row);
					calories += optionValueCals;

				} else if (cartOptionValue.combo_itemid > 0L) {
					CartItem.getPriceForCustomizedComboItem(cartOptionValue, cartOptionValue.combo_cart_order_item);
					calories += CartItem.getCaloriesForCustomizedComboItem(cartOptionValue, cartOptionValue.combo_cart_order_item);
					ArrayList<DisplayValue> comboItems = CartItem.getValuesObjectArrayForComboItem(cartOptionValue, cartOptionValue.combo_cart_order_item);
					if (comboItems != null && comboItems.size() > 0) {
                        LinearLayout layout2;
                        DisplayValue displayValue;
                        String prefix;
						for (int j = 0; j < comboItems.size(); j++) {
							displayValue = comboItems.get(j);
							if (displayValue != null) {
								// Child entries are indented four spaces; entries flagged
								// isItemParent are not indented.
								prefix = "    ";
								if (displayValue.isItemParent)
									prefix = "";
								layout2 = this.createRow();
								String text = prefix + displayValue.name;
                                this.addTextRow(layout2, text);
								this.addPriceRow(layout2, displayValue.price);
								textLinear.addView(layout2);
							}
						}

					} else  {
						LinearLayout row = this.createRow();
						addOptionRow(row, cartOptionValue);
						addPriceRow(row, cartOptionValue.menu_item_option_value.price);
						textLinear.addView(row);
					}
				}
			}
		}

		// The total includes the item's base calories; if it is not positive, no calories row is
		// added.
		this.addCaloriesRow(textLinear, calories);
		return;
	}

	@Override
	public boolean isEnabled(int pos) {
		// Rows cannot be selected while in delete mode, so taps reach only the delete control.
		return (!this.deleteMode);
	}

	/**
	 * In separate-lines mode only price_base is returned, since modifier prices appear on their
	 * own rows. Otherwise, for each option, adds any overage charge plus the price of every
	 * selected value. Returns 0 if the menu item is missing or any option has no menu option.
	 */
	public final int calculatePrice(CartItem item) {
		int result = 0;
		int numberIncluded;
		int numberOfSelectedValues;

		if(item.menu_item == null)
			return 0;

		//logic is slightly different if we're dealing with separate modifier rows for price and calorie
		//when using separate modifier rows just use the base price
		result = item.menu_item.price_base;

		if (!separateModifierLines) {		//otherwise add the modifier prices to the base price
			for (int tmpOptionNdx = 0; tmpOptionNdx < item.options.size(); tmpOptionNdx++) {

				CartItemOption tmpOption = item.options.get(tmpOptionNdx);

				if(tmpOption.menu_item_option == null)
					return 0;

				// Example: list_free 2, list_price_overage 50 and 3 selected values add (3 − 2) ×
				// 50 = 50. With 2 or fewer selected values nothing is added here.
				if (tmpOption.menu_item_option.list_free > 0 || tmpOption.menu_item_option.list_price_overage > 0) {

					numberOfSelectedValues = 0;
					numberIncluded = 0;

					for (int tmpOptionValueNdx = 0; tmpOptionValueNdx < tmpOption.values.size(); tmpOptionValueNdx++) {
						CartOptionValue tmpOptionValue = tmpOption.values.get(tmpOptionValueNdx);

						if (tmpOptionValue.isSelected) {
							numberOfSelectedValues++;
						}
					}

					if (numberOfSelectedValues > tmpOption.menu_item_option.list_free) {
						numberIncluded = tmpOption.menu_item_option.list_free;
                        result += (numberOfSelectedValues - numberIncluded) * tmpOption.menu_item_option.list_price_overage;
					}
                }

				// add the price of each selected value, or the customized price for combo values
				int tmpOptionValuePrice = 0;
				for (int tmpOptionValueNdx = 0; tmpOptionValueNdx < tmpOption.values.size(); tmpOptionValueNdx++) {
					CartOptionValue tmpOptionValue = tmpOption.values.get(tmpOptionValueNdx);

					// Plain values add their own price; combo values add the customized price
					// computed by CartItem.
					if (tmpOptionValue != null && tmpOptionValue.isSelected && tmpOptionValue.combo_itemid == 0L) {
                        tmpOptionValuePrice = tmpOptionValue.menu_item_option_value.price;
                        result += tmpOptionValuePrice;
                    } else if (tmpOptionValue != null && tmpOptionValue.isSelected && tmpOptionValue.combo_itemid > 0L) {
						result += CartItem.getPriceForCustomizedComboItem(tmpOptionValue, tmpOptionValue.combo_cart_order_item);
				 	}
				}
			}
		}
		return result;
	}
	
	/**
	 * Entry point used by each row's delete listener; it delegates to removeFromCart on the given
	 * adapter.
	 */
	public static void deleteItem(CheckoutItemAdapter adapter, final CartItem itm)
	{
		adapter.removeFromCart(itm);
		return;
	}
	
	public final void removeFromCart(CartItem itm)
	{
		// Removes the item from the current location's cart list. This adapter's items list
		// changes here only if it is that same list.
		AppMediator.getInstance().getCurrentLocation().cart.items.remove(itm);
		
		if(itm != null && itm.menu_item != null && itm.menu_item.name != null) {
			Utilities.showShortSuccessToast(itm.menu_item.name + " Removed");
		}
				
		// Any receiver registered with LocalBroadcastManager for this action gets the intent; the
		// adapter does not redraw itself here.
		Intent updateCart = new Intent("notification_call_cart_api");		
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(updateCart);
	}
	
	/**
	 * Matching children are collected first and removed afterward, because removing by index
	 * during the scan would shift later children and skip some.
	 */
	public final void clearSeparatorViews(LinearLayout textLinear) {
		View tmpSeparatorView;
		List tmpSeparatorViewList = new ArrayList();

		for (int i = 0; i < textLinear.getChildCount(); i++) {
			tmpSeparatorView = textLinear.getChildAt(i);

			// Any non-null tag on a child of textLinear must be an Integer, because it is cast
			// before the comparison.
			if (tmpSeparatorView != null && tmpSeparatorView.getTag() != null && ((Integer)tmpSeparatorView.getTag()).intValue() == separatorTag) {
				tmpSeparatorViewList.add(tmpSeparatorView);
			}
		}
		
		for (int i = 0; i < tmpSeparatorViewList.size(); i++) {
			textLinear.removeViewInLayout((View) tmpSeparatorViewList.get(i));
		}
	}
	
	/**
	 * Padding in pixels: left 30, top 20, right 42, bottom 6. The right value matches the 42-pixel
	 * right margin on price views.
	 */
	public final void setRowPadding(LinearLayout ll) {
		int leftPadding = 30;
		int topPadding = 20;
		int rightPadding = 42;
		int bottomPadding = 6;

		ll.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
	}

	/**
	 * Only swaps the list; the list view redraws after notifyDataSetChanged is called.
	 */
	public void setItems(List<CartItem> items) {
		this.items = items;
	}
}
