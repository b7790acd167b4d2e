/*
 * Holds the state of one option value inside a cart item. It records whether the value is chosen
 * and whether its group allows several choices, and for a combo value it keeps the linked menu
 * objects.
 */
package garteto;

import java.io.Serializable;

/** A value of a cart item's option group; for a combo value, the chosen item with its own cart item. */
public class CartOptionValue implements Serializable {
    public long valueid = 0;
    public boolean isSelected = false;
    public boolean multiSelect = false;
    /** The menu item chosen in a combo group; 0 for a plain value. */
    public long combo_itemid = 0;
    /** Links kept by the app. */
    public OptionValue menu_item_option_value = null;
    public MenuItem2 combo_menu_item = null;
    public CartItem combo_cart_order_item = null;
}
