/*
 * Data holder for one option group, with defaults describing a visible, undeleted, plain group
 * that allows zero to one choice, has no free values and holds an empty value list.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;

/** An option group of a menu item. With is_combo 1 its values are items of their own. */
public class MenuItemOption implements Serializable {
    public long optionid = 0;
    public String name = "";
    public int is_deleted = 0;
    public int is_hidden = 0;
    public int is_combo = 0;
    public int minimum = 0;
    /** 1: a single choice. */
    public int maximum = 1;
    /** How many values are free before list_price_overage is charged for each further one. */
    public int list_free = 0;
    public int list_price_overage = 0;
    public ArrayList<OptionValue> values = new ArrayList<>();
}
