/*
 * Holds one option group of a cart item, its values and a link to the menu's group. getJson builds
 * what the server receives: only selected values are included, and a combo value nests its own
 * cart item's JSON, so the output recurses through combo items. The static lookup finds one value
 * by option id and value id.
 */
package garteto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

/** An option group of a cart item, mirroring the menu's option group. */
public class CartItemOption implements Serializable {

    public long optionid = 0;
    /** The menu's option group; a link kept by the app. */
    public MenuItemOption menu_item_option = null;
    public ArrayList<CartOptionValue> values = new ArrayList<>();

    /** The option for the server: its id and its selected values (with the combo item's own cart item). */
    public JsonObject getJson() {
        JsonObject json = new JsonObject();
        json.addProperty("optionid", optionid);
        JsonArray array = new JsonArray();
        for (CartOptionValue value : values) {
            // Unselected values are left out, so a group with nothing selected still sends its
            // optionid with an empty values array.
            if (!value.isSelected) continue;
            JsonObject v = new JsonObject();
            v.addProperty("valueid", value.valueid);
            // Sent for every selected value, even when it is 0.
            v.addProperty("combo_itemid", value.combo_itemid);
            // The nested cart item is added only when it is present.
            if (value.combo_cart_order_item != null) v.add("combo_cart_order_item", value.combo_cart_order_item.getJson());
            array.add(v);
        }
        json.add("values", array);
        return json;
    }

    /** The value of the item's option with these ids, or null (also when item is null). */
    public static CartOptionValue getCartValuePointerFromCartOption(CartItem item, long optionid, long valueid) {
        // A null item gives null.
        if (item == null) return null;
        for (CartItemOption option : item.options) {
            // The first option with a matching id is searched; when nothing matches, the result is
            // null.
            if (option.optionid != optionid) continue;
            for (CartOptionValue value : option.values) {
                // Returns the cart's own value object, so changes to it change the cart item.
                if (value.valueid == valueid) return value;
            }
        }
        return null;
    }
}
