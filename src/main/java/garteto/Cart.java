/*
 * Holds the user's cart at a location. The target date and time setters also write AppMediator's
 * copies, so the two stay equal only when the values are set through these setters.
 * calculateSubtotalManually gives a subtotal before the server's totals arrive, and
 * setMealExchangeAppliedFlagFromItems copies the server's meal-exchange item list onto the items.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's cart at a location. The app fills the items and the choices (tenders, swipes, pick-up
 * spot, promo code, target day and time); the server prices it (calculateCart) and fills the
 * totals and points.
 */
public class Cart implements Serializable {

    public ArrayList<CartItem> items = new ArrayList<>();

    /** "yyyy-MM-dd", "" for today. */
    private String target_date = "";
    /** "HH:mm:ss", "" for as soon as possible. */
    private String target_time = "";

    public long reorderid = 0;
    /** Secondary tender's ct_id; -1 / -2 the saved cards 1 / 2. */
    public int ct_id2 = 0;
    public int cash_eq_swipes = 0;
    public int meal_ex_swipes = 0;
    public int pickupspotid = 0;
    public String special_comment = "";
    public String promo_code = "";
    public String code_description = "";
    public long redeem_punchid = 0;
    public ArrayList<CheckoutSelectChoice> checkout_select_choices = new ArrayList<>();

    public int subtotal = 0;
    public int subtotal_tax = 0;
    public int grand_total = 0;
    public int servicefee = 0;
    public int servicefee_tax = 0;
    public int mealplan_discount = 0;
    public int credit_total = 0;
    public int promo_credit_total = 0;
    public int campaign_credit_total = 0;
    public int punchcard_credit_total = 0;
    public int cash_eq_total = 0;
    public int meal_ex_total = 0;
    public int tender2_subtotal = 0;
    /** Minutes; both 0 until the server priced the cart. */
    public int pickup_time_min = 0;
    public int pickup_time_max = 0;
    /** Item ids the server paid with meal exchange. */
    public ArrayList<Long> meal_ex_itemids = new ArrayList<>();

    public int points_total = 0;
    public int points_base_order = 0;
    public int points_base_order_per_dollar = 0;
    public int points_bonus_location = 0;
    public int points_bonus_tender = 0;
    public int multiplier_promo = 0;
    public int points_multiplier_promo = 0;
    public int points_bonus_promo = 0;
    public int points_bonus_items = 0;
    public int points_bonus_values = 0;
    public int points_bonus_reorder = 0;
    public int points_bonus_consecutivedays = 0;

    public PunchCard redeem_punch_card = null;
    public ArrayList<PunchCard> punch_cards_earning = new ArrayList<>();
    public ArrayList<PunchCard> punch_cards_redeemable = new ArrayList<>();
    public String campaign_title = "";
    public String campaign_description = "";
    public String banner_message = "";
    public long upsell_itemid = 0;
    public long upsell_upsellid = 0;
    public long upsell_variantid = 0;
    public String upsell_message = "";

    public String getTargetDate() {
        return target_date;
    }

    /** Also the app-wide target date (AppMediator.targetDate) that the menu and checkout read. */
    public void setTargetDate(String date) {
        // A null date becomes "", so getTargetDate never returns null.
        target_date = date != null ? date : "";
        AppMediator.getInstance().targetDate = target_date;
    }

    public String getTargetTime() {
        return target_time;
    }

    /** Also the app-wide target time (AppMediator.targetTime) that HomeActivity gives the next cart. */
    public void setTargetTime(String time) {
        // A null time becomes "" and is mirrored into the mediator the same way.
        target_time = time != null ? time : "";
        AppMediator.getInstance().targetTime = target_time;
    }

    /** Empties the cart and drops the choices made for the last order (the reorder id stays). */
    public void clearCart() {
        // Only the fields below are reset; fees, taxes, tenders, swipes, checkout choices and
        // points keep their values.
        items.clear();
        promo_code = "";
        code_description = "";
        redeem_punchid = 0;
        redeem_punch_card = null;
        special_comment = "";
        subtotal = 0;
        grand_total = 0;
        pickup_time_min = 0;
        pickup_time_max = 0;
    }

    /** The subtotal before the server prices the cart: each item's base, overage and value prices. */
    public void calculateSubtotalManually() {
        // Example: a base price of 500, and a group with list_free 1 and list_price_overage 50
        // with three selected values priced 0, 25 and 0, give 500 + 25 + (3 − 1) × 50 = 625.
        int sum = 0;
        for (CartItem item : items) {
            // Items without a menu item add nothing.
            if (item.menu_item == null) continue;
            sum += item.menu_item.price_base;
            for (CartItemOption option : item.options) {
                int selected = 0;
                for (CartOptionValue value : option.values) {
                    if (!value.isSelected) continue;
                    selected++;
                    // A combo value is priced through its own combo cart item, and a positive
                    // combo_itemid takes precedence over the value's own price.
                    if (value.combo_itemid > 0L) sum += CartItem.getPriceForCustomizedComboItem(value, value.combo_cart_order_item);
                    else if (value.menu_item_option_value != null) sum += value.menu_item_option_value.price;
                }
                MenuItemOption group = option.menu_item_option;
                // Only selections beyond list_free are charged; without a menu group there is no
                // overage.
                if (group != null && selected > group.list_free) sum += (selected - group.list_free) * group.list_price_overage;
            }
        }
        // Overwrites subtotal only; the other totals stay as they were.
        subtotal = sum;
    }

    /** Selects the default choice of each of the location's checkout boxes that has none selected. */
    public void initializeDefaultCheckoutBoxChoices(Location2 location) {
        // A null location or box list does nothing.
        if (location == null || location.checkout_select_boxes == null) return;
        for (CheckoutSelectBox box : location.checkout_select_boxes) {
            // A box that already has any selection is left as it is.
            if (box.getSelectedChoices(checkout_select_choices).size() > 0) continue;
            for (CheckoutSelectChoice choice : box.checkout_select_choices) {
                // Every default choice is added, so a box with two defaults gets both.
                if (choice.is_default == 1) checkout_select_choices.add(choice);
            }
        }
    }

    /** Marks the items the server paid with meal exchange. */
    public void setMealExchangeAppliedFlagFromItems() {
        for (CartItem item : items) {
            // With a null list, every item is marked as not paid with meal exchange.
            item.meal_ex_applied = meal_ex_itemids != null && meal_ex_itemids.contains(item.itemid);
        }
    }
}
