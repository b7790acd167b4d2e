/*
 * Holds one menu item as sent by the server, with 0/1 int flags, nutrition values, stock counts
 * and option groups. Small getters turn the flags into booleans and null picture urls into empty
 * strings.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;

/** An item of a menu, with its option groups, nutrition and stock. */
public class MenuItem2 implements Serializable {

    public long itemid = 0;
    /**
     * The item's section; Menu2 finds items by walking its sections, not by this id.
     */
    public int sectionid = 0;
    public String name = "";
    public String description = "";
    public String cover_picture_url = "";
    public String icon_picture_url = "";
    public int price_base = 0;
    public int point_bonus = 0;
    public int is_deleted = 0;
    public int is_hidden = 0;
    /**
     * 1 means online; getManualOnline is true only for exactly 1, so any other value counts as
     * offline.
     */
    public int manual_online = 1;

    public int nutrition_calories = 0;
    /** 0: no calories shown. */
    public int cals_display = 0;
    public double nutrition_fat = 0;
    public double nutrition_cholesterol = 0;
    public double nutrition_sodium = 0;
    public double nutrition_carbohydrates = 0;
    public double nutrition_fiber = 0;
    public double nutrition_sugar = 0;
    public double nutrition_protein = 0;

    public int mobile_stock_total = 0;
    public int mobile_stock_current = 0;
    /** 0: out of stock. */
    public int mobile_stock_available = 1;
    public int qty_per_timeslot = 0;
    /**
     * The places left in a time slot; Location2 shows 0 as "Fully Booked".
     */
    public int qty_per_timeslot_available = 0;
    /** 1: the time slot is full. */
    public int unavailable_reason = 0;

    public ArrayList<MenuItemOption> options = new ArrayList<>();
    public ArrayList<Banner> dietary_restrictions = new ArrayList<>();

    /** Set by the menu list for the last item of a section. */
    public boolean isLastInArrayList = false;

    public boolean getIsHidden() {
        // Only exactly 1 counts as hidden.
        return is_hidden == 1;
    }

    public boolean getManualOnline() {
        return manual_online == 1;
    }

    public String getCoverImageUrl() {
        // Null becomes "", so callers can pass the url on without a null check; getIconImageUrl
        // does the same.
        return cover_picture_url != null ? cover_picture_url : "";
    }

    public String getIconImageUrl() {
        return icon_picture_url != null ? icon_picture_url : "";
    }
}
