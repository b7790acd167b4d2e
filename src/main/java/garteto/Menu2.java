/*
 * Holds one location's menu as a list of sections, each with its items, plus the accepted tenders.
 * The look-ups scan sections and items in order on each call. The same itemid can occur in several
 * sections, which is why the availability check looks at every section.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;

/** A location's menu: sections of items, and the tenders it takes. Saved with Java serialization. */
public class Menu2 implements Serializable {

    public int locationid = 0;
    public ArrayList<MenuSection> sections = new ArrayList<>();
    public ArrayList<Tender> tenders = new ArrayList<>();

    /** The first item with this id in any section, or null. */
    public MenuItem2 getItemFromID(long itemid) {
        // Ignores section state, so it can return an item from a hidden or deleted section.
        for (MenuSection section : sections) {
            for (MenuItem2 item : section.items) {
                if (item.itemid == itemid) return item;
            }
        }
        return null;
    }

    public MenuSection getSectionFromID(long sectionid) {
        for (MenuSection section : sections) {
            if (section.sectionid == sectionid) return section;
        }
        return null;
    }

    /** True when the item is in a section that is shown and currently available. */
    public boolean isItemAvailableInAnySection(long itemid) {
        for (MenuSection section : sections) {
            // A section counts only when it is not deleted, not hidden and currently_available is
            // exactly 1.
            if (section.is_deleted != 0 || section.is_hidden != 0 || section.currently_available != 1) continue;
            for (MenuItem2 item : section.items) {
                if (item.itemid == itemid) return true;
            }
        }
        return false;
    }
}
