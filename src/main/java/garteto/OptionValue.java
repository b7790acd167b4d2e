/*
 * Data for one option value, with flags kept as ints; two getters turn is_hidden and manual_online
 * into booleans that test for exactly 1.
 */
package garteto;

import java.io.Serializable;

/** A value of an option group (a modifier), or in a combo group, a menu item to choose. */
public class OptionValue implements Serializable {
    public long valueid = 0;
    public String name = "";
    public int price = 0;
    public int nutrition_calories = 0;
    public int is_default = 0;
    public int is_deleted = 0;
    public int is_hidden = 0;
    public int manual_online = 1;
    public int mobile_stock_available = 1;
    public int combo_hide = 0;
    public int unavailable_reason = 0;
    public int qty_per_timeslot = 0;
    /** The MenuItem2 this value opens in a combo group; 0 for a plain value. */
    public long combo_itemid = 0;

    /**
     * Only the value 1 counts as hidden; any other number, not just 0, reads as shown.
     */
    public boolean getIsHidden() {
        return is_hidden == 1;
    }

    /**
     * Only 1 counts as online; OptionValuesAdapter dims a row when this is false or when
     * mobile_stock_available is 0.
     */
    public boolean getManualOnline() {
        return manual_online == 1;
    }
}
