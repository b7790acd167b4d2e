/*
 * Holds one orderable day of a location. A static look-up turns a "yyyy-MM-dd" date into the label
 * of that location's slot.
 */
package garteto;

import java.io.Serializable;

/** A day a location takes orders for. */
public class MenuDateSlot implements Serializable {
    /** "yyyy-MM-dd". */
    public String date_local = "";
    /** The label, "TODAY" for today. */
    public String date_display = "";
    /** "yyyy-MM-dd HH:mm:ss". */
    public String date_utc = "";

    /** The label of the location's slot for a "yyyy-MM-dd" date, or "" when it has none. */
    public static String getDateSlotDisplayFromDateString(Location2 location, String date) {
        // A null location, null slot list or null date gives "" instead of an exception.
        if (location == null || location.menu_date_slots == null || date == null) return "";
        for (MenuDateSlot slot : location.menu_date_slots) {
            // The first slot whose date_local equals the date, ignoring case, gives its label.
            if (date.equalsIgnoreCase(slot.date_local)) return slot.date_display;
        }
        return "";
    }
}
