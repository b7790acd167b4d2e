/*
 * Feeds the rows of one option group to a list view, one row per CartOptionValue held in an
 * untyped list. getView reads each row's menu value for its name, price and calories. For a
 * selected combo value, it instead asks CartItem for a summary, a price and calories computed from
 * the combo's own cart item. The selection state shown is whatever each CartOptionValue holds when
 * the row is bound.
 */
package garteto;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

/**
 * Rows of one option group on the item screen: a CartOptionValue each, with its name, price,
 * calories and whether it is selected. A chosen combo value shows its own choices and price.
 */
public class OptionValuesAdapter extends BaseAdapter {

    public Activity activity;
    public ArrayList<Object> values;
    public MenuItemOption option;

    public OptionValuesAdapter(Activity activity, ArrayList<Object> values, MenuItemOption option) {
        this.activity = activity;
        this.option = option;
        // Goes through setValues so that a null list becomes an empty one and getCount never meets
        // null.
        setValues(values);
    }

    public void setValues(ArrayList<Object> values) {
        // The list is kept by reference, so changes the caller makes to it show once
        // notifyDataSetChanged is called.
        this.values = values != null ? values : new ArrayList<Object>();
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they don't stay with a value if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; every view below is set on each call, so no
        // text, check or alpha left over from an earlier value remains.
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.content_option_value, parent, false);
        // Every element must be a CartOptionValue; anything else throws ClassCastException here.
        CartOptionValue cartValue = (CartOptionValue) values.get(position);
        OptionValue value = cartValue.menu_item_option_value;
        String details = "";
        // Starts from the value's own price and calories; price text shows only above 0, as "+"
        // and the formatted amount, and calories only above 0, as "N Cals".
        int price = value.price;
        int calories = value.nutrition_calories;
        // The combo figures replace the base ones only when all three hold: the value is selected,
        // combo_itemid is above 0 and a combo cart item is present.
        if (cartValue.isSelected && cartValue.combo_itemid > 0 && cartValue.combo_cart_order_item != null) {
            details = CartItem.getValuesStringForComboItem(cartValue, cartValue.combo_cart_order_item);
            price = CartItem.getPriceForCustomizedComboItem(cartValue, cartValue.combo_cart_order_item);
            calories = CartItem.getCaloriesForCustomizedComboItem(cartValue, cartValue.combo_cart_order_item);
        }
        ((TextView) row.findViewById(R.id.nameTextView)).setText(value.name);
        TextView detailsTextView = (TextView) row.findViewById(R.id.detailsTextView);
        detailsTextView.setText(details);
        // Empty details hide the line instead of leaving a blank gap under the name.
        detailsTextView.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.priceTextView)).setText(price > 0 ? "+" + Utilities.formatCents(price) : "");
        ((TextView) row.findViewById(R.id.caloriesTextView)).setText(calories > 0 ? calories + " Cals" : "");
        ((CheckBox) row.findViewById(R.id.selectedCheckBox)).setChecked(cartValue.isSelected);
        // values that can't be chosen now stay in the list, dimmed
        row.setAlpha(value.getManualOnline() && value.mobile_stock_available != 0 ? 1f : 0.5f);
        return row;
    }
}
