/*
 * Holds one placed order's fields, with amounts as ints and timestamps as strings, plus a few
 * helpers. These are retrieval-type tests, a summary of top-level item names, parsing of the
 * comment choices and reordering of item lines so that combo choices follow their parent. location
 * is filled in by the app, and isVirtualQueue depends on it and reports false while it is null.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A placed order as the server sends it (receipts, the home status header, reorder).
 */
public class Order implements Serializable {

    /** order_status values the app tests itself (ordinals of ApiUrls.TakeoutOrderStatus / DeliveryOrderStatus). */
    static final int TAKEOUT_STATUS_PICKEDUP = 3;
    /**
     * Meaningful only for a delivery order, where order_status counts through the delivery
     * statuses.
     */
    static final int DELIVERY_STATUS_DELIVERED = 4;

    public long orderid = 0;
    public int locationid = 0;
    public int cafeteriaid = 0;
    public int campusid = 0;
    /** Ordinal of ApiUrls.TakeoutOrderStatus, or of ApiUrls.DeliveryOrderStatus for a delivery. */
    public int order_status = 0;
    /** Ordinal of ApiUrls.PickupType: 0 pick-up, 1 delivery. */
    public int retrieval_type = 0;
    public int requires_checkin = 0;
    public int test_order = 0;
    public int iscomplete = 0;
    public int isrefunded = 0;
    public int swipe_refund_owed = 0;
    public int asap = 0;
    public int future_day = 0;
    public int kitchen_adjustment_minutes = 0;
    public int pickupspotid = 0;
    public String pickupspot_name = "";
    public String barcode_token = "";
    public String refunded_text = "";

    /** Timestamps "yyyy-MM-dd HH:mm:ss" UTC. */
    public String order_datetime = "";
    public String preferred_datetime = "";
    public String complete_datetime = "";
    public String pickup_datetime = "";
    public String refunded_datetime = "";
    /** "" while the order is not rated. */
    public String rating_datetime = "";
    public int rating_food = 0;
    public int rating_service = 0;

    public String special_comment = "";
    public String special_comment_choices = "";
    public String pos_ticket_number_string = "";
    public String creditcard_type = "";
    public String creditcard_last4 = "";

    public int location_subtotal = 0;
    public int location_subtotal_tax = 0;
    public int total = 0;
    public int mealplan_discount_amount = 0;
    public int account_credit_total = 0;
    public int promo_credit_total = 0;
    public int campaign_credit_total = 0;
    public int punchcard_credit_total = 0;
    public int hangry_takeout_fee = 0;
    public int hangry_takeout_tax = 0;
    public int location_delivery_fee = 0;
    public int location_delivery_tax = 0;
    public int creditcard_total = 0;
    public int secondary_tender_total = 0;
    public int mealplan_total = 0;
    public int mealplan_casheq_total = 0;
    public int mealplan_mealex_total = 0;
    public int mealplan_casheq_count = 0;
    public int mealplan_mealex_count = 0;
    public int campus_tenderid = 0;
    /** Negative: a saved card. */
    public int secondary_tenderid = 0;
    public int points_base = 0;
    public int points_bonus = 0;

    public ArrayList<OrderItem> items = new ArrayList<>();

    /** Set by the app from the location list, not sent by the server. */
    public Location2 location = null;

    /**
     * A retrieval_type other than 0 or 1 makes both isTakeout and isDelivery false.
     */
    public boolean isTakeout() {
        return retrieval_type == 0;
    }

    public boolean isDelivery() {
        return retrieval_type == 1;
    }

    public boolean isVirtualQueue() {
        // A null location gives false rather than throwing.
        return location != null && location.isVirtualQueue();
    }

    public String getOrderNumberString() {
        // String concatenation, so orderid 1234 gives "1234", with no grouping or padding.
        return "" + orderid;
    }

    /** The top-level item names, comma separated. */
    public String getItemsString() {
        StringBuilder sb = new StringBuilder();
        for (OrderItem item : items) {
            // Combo choice lines are skipped, so an order of burger, fries (a choice of the
            // burger) and drink gives "burger, drink".
            if (item.combo_itemid != 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(item.name);
        }
        return sb.toString();
    }

    /** Splits a special_comment_choices string ("a|b|c") into its choices; empty parts are dropped. */
    public static List<String> getChoiceStringsArrayFromOrderObj(String choices) {
        List<String> list = new ArrayList<>();
        // A null string gives an empty list instead of throwing.
        if (choices == null) return list;
        // split takes a regular expression, so the pipe is escaped; "a||b |" gives [a, b] once
        // parts are trimmed and blanks dropped.
        for (String s : choices.split("\\|")) {
            if (s.trim().length() > 0) list.add(s.trim());
        }
        return list;
    }

    /**
     * The server lists a combo's chosen items as lines of their own, whose combo_itemid is the
     * orderitemid of the combo's line. Puts each such line right after its parent, so that a
     * receipt reads "1. burger", "     fries", "2. drink". Lines whose parent is missing go last.
     */
    public static void putCombosInParentForAllOrders(List<Order> orders) {
        if (orders == null) return;
        for (Order order : orders) {
            // Null orders or item lists are left as they are.
            if (order == null || order.items == null) continue;
            ArrayList<OrderItem> sorted = new ArrayList<>();
            // First pass: each top-level line in server order, each followed at once by its choice
            // lines in their own order.
            for (OrderItem item : order.items) {
                if (item.combo_itemid != 0) continue;
                sorted.add(item);
                for (OrderItem part : order.items) {
                    // The != 0 test keeps a top-level line from being taken as a choice of a
                    // parent whose orderitemid is 0.
                    if (part.combo_itemid != 0 && part.combo_itemid == item.orderitemid) sorted.add(part);
                }
            }
            // Second pass appends every line not yet placed, that is, choices whose parent is not
            // in the order, keeping their order; contains uses equals, which OrderItem doesn't
            // override, so the match is by identity.
            for (OrderItem item : order.items) {
                if (!sorted.contains(item)) sorted.add(item);
            }
            // Builds a new list and swaps it in, rather than moving lines inside the list being
            // iterated.
            order.items = sorted;
        }
    }
}
