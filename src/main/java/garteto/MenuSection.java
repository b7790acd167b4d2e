/*
 * Menu section data plus two display helpers derived from it: whether any of its items would show,
 * and a name short enough for a tab.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;

/** A section (tab) of a menu. */
public class MenuSection implements Serializable {

    private static final int MAX_NAME_LENGTH = 24;

    public int sectionid = 0;
    public String name = "";
    public int is_deleted = 0;
    public int is_hidden = 0;
    /** 1: available now. */
    public int currently_available = 1;
    public ArrayList<MenuItem2> items = new ArrayList<>();

    public boolean doesSectionContainVisibleItems() {
        for (MenuItem2 item : items) {
            // Hidden or deleted items don't count, so a section whose items are all hidden or
            // deleted, or that has no items at all, gives false.
            if (!item.getIsHidden() && item.is_deleted == 0) return true;
        }
        return false;
    }

    /** The name, cut to fit a tab. */
    public String getSectionNameTruncated() {
        if (name == null) return "";
        // Names up to 24 characters pass unchanged; a 30-character name keeps its first 21
        // characters, trimmed, plus "...", so the result is never longer than 24.
        return name.length() <= MAX_NAME_LENGTH ? name : name.substring(0, MAX_NAME_LENGTH - 3).trim() + "...";
    }
}
