/*
 * Describes a checkout question and works on one selection list that all boxes share. The cart
 * keeps the chosen CheckoutSelectChoice objects of every box together, and the methods here filter
 * that list by boxid before building a display string or checking the minimum and maximum.
 * ChoiceBoxDialog writes that list; the display and validation methods only read it.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A question the location asks at checkout, answered by choosing among its choices; the chosen
 * ones are kept in the cart's checkout_select_choices.
 */
public class CheckoutSelectBox implements Serializable {

    public long boxid = 0;
    public String title = "";
    public String icon_url = "";
    public int is_required = 0;
    public int minimum = 0;
    /** 0: no limit. */
    public int maximum = 1;
    public ArrayList<CheckoutSelectChoice> checkout_select_choices = new ArrayList<>();

    /**
     * Linear search by id; a null list or no match gives null.
     */
    public static CheckoutSelectBox getBoxFromID(long boxid, List<CheckoutSelectBox> boxes) {
        if (boxes == null) return null;
        for (CheckoutSelectBox box : boxes) {
            if (box.boxid == boxid) return box;
        }
        return null;
    }

    public String getTitleForCheckoutScreen() {
        return title != null ? title : "";
    }

    public String getIconImageUrl() {
        return icon_url != null ? icon_url : "";
    }

    /** The choices of this box among the selected ones. */
    public List<CheckoutSelectChoice> getSelectedChoices(List<CheckoutSelectChoice> selected) {
        // Filters by boxid only, so the result keeps the order of the selected list; a null list
        // gives an empty result.
        List<CheckoutSelectChoice> mine = new ArrayList<>();
        if (selected == null) return mine;
        for (CheckoutSelectChoice choice : selected) {
            if (choice.boxid == boxid) mine.add(choice);
        }
        return mine;
    }

    /** The chosen names, comma separated, or the title when none is chosen. */
    public String getCheckoutDisplayStringBasedOnSelections(List<CheckoutSelectChoice> selected) {
        StringBuilder sb = new StringBuilder();
        for (CheckoutSelectChoice choice : getSelectedChoices(selected)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(choice.name);
        }
        // For example, chosen "Fork" and "Knife" give "Fork, Knife", and an empty selection falls
        // back to the title.
        return sb.length() > 0 ? sb.toString() : getTitleForCheckoutScreen();
    }

    /** "" when the selection keeps the box's rules, else what is wrong (with the title if asked). */
    public String validateBoxRules(List<CheckoutSelectChoice> selected, boolean withTitle) {
        int count = getSelectedChoices(selected).size();
        String prefix = withTitle ? getTitleForCheckoutScreen() + ": " : "";
        // A required box needs at least one choice even when minimum is 0. For example,
        // is_required 1 with minimum 0 gives 1, and with minimum 3 gives 3.
        int min = Math.max(minimum, is_required == 1 ? 1 : 0);
        if (count < min) return prefix + "please choose at least " + min + ".";
        // A maximum of 0 skips the upper check entirely; with maximum 2 and three choices the
        // result ends "please choose at most 2."
        if (maximum > 0 && count > maximum) return prefix + "please choose at most " + maximum + ".";
        return "";
    }
}
