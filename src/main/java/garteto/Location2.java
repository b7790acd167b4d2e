/*
 * Holds one location as sent by the server. It keeps flags as 0/1 ints, times as strings and lists
 * of slots, pickup spots and select boxes. The feature checks read the features list, so they can
 * change whenever a newer copy replaces it. The home list writes open_priority and
 * isLastInArrayList for sorting and drawing. updateWithNewObject merges a server copy while
 * keeping the cart held locally.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A place to order from (a counter or restaurant of a cafeteria), with its menu and the user's
 * cart for it. Serializable: AppMediator writes the location lists with Java serialization.
 */
public class Location2 implements Serializable {

    public int locationid = 0;
    public int cafeteriaid = 0;
    public String name = "";
    public String icon_picture_url = "";
    public String phone_number = "";
    public String tax_number = "";
    /** Feature keys (FEA_LOC_...) switched on for this location. */
    public ArrayList<String> features = new ArrayList<>();

    public int is_hidden = 0;
    public int test_mode = 0;
    public int is_ordering_disabled = 0;
    public int takeout = 1;
    public int delivery = 0;
    public int takeout_manual_online = 1;
    public int allow_asap_orders = 1;
    public int allow_scheduling_orders = 0;
    public int scheduling_orders_days_ahead = 0;
    public int creditcard_payments_allowed = 1;
    public int mealplan_payments_allowed = 1;
    public int point_bonus = 0;
    public int special_comment_required = 0;
    public int special_comment_required_delivery = 0;
    public int asap_min = 0;
    public int asap_max = 0;

    /** "HH:mm:ss"; open and close both "00:00:00" means closed today. */
    public String takeout_open_time = "00:00:00";
    public String takeout_close_time = "00:00:00";
    public String delivery_open_time = "00:00:00";
    public String delivery_close_time = "00:00:00";
    /** -1 closed now, 0 / 1 open hours. */
    public int takeout_status_hours = 0;
    public int delivery_status_hours = 0;
    public int takeout_status_checkin = 0;
    public int delivery_status_checkin = 0;
    public int is_currently_takeout_open = 0;
    public int is_currently_delivery_open = 0;

    public String delivery_descriptive_name_override = "";
    public String empty_menu_text = "";
    public String header_text = "";
    public String checkout_addtocart_button_title = "";
    public String checkout_gotocheckout_button_title = "";
    public String checkout_pay_button_title = "";
    public String checkout_pay_confirm_text = "";
    public String checkout_confirmed_text = "";
    public String checkin_required_text = "";
    public String special_comment_instructions = "";
    public String special_comment_instructions_delivery = "";
    public String pickup_instructions = "";
    public String delivery_instructions = "";

    public String status_takeout_text_1;
    public String status_takeout_text_2;
    public String status_takeout_text_3;
    public String status_takeout_icon_1;
    public String status_takeout_icon_2;
    public String status_takeout_icon_3;
    public String status_takeout_almostready_text;
    public String status_delivery_text_1;
    public String status_delivery_text_2a;
    public String status_delivery_text_2b;
    public String status_delivery_text_2c;
    public String status_delivery_text_3;
    public String status_delivery_icon_1;
    public String status_delivery_icon_2a;
    public String status_delivery_icon_2b;
    public String status_delivery_icon_2c;
    public String status_delivery_icon_3;
    public String status_delivery_almostready_text;

    public List<MenuDateSlot> menu_date_slots = new ArrayList<>();
    public List<MenuTimeSlot> menu_time_slots = new ArrayList<>();
    public ArrayList<PickupSpot> pickup_spots = new ArrayList<>();
    public ArrayList<CheckoutSelectBox> checkout_select_boxes = new ArrayList<>();

    public Menu2 menu = null;
    public Cart cart = null;

    /** Ordinal of ApiUrls.OpenPriority, set by the home list's open-state sort; 0 (open) first. */
    public int open_priority = 0;
    /** Set by the home list for its last row. */
    public boolean isLastInArrayList = false;

    public boolean hasFeatureWithKey(String key) {
        // False for a null list or a null key, never an exception.
        return features != null && key != null && features.contains(key);
    }

    public boolean isVirtualQueue() {
        return hasFeatureWithKey("FEA_LOC_VIRTUAL_QUEUE");
    }

    /** In test mode, orders are free unless the location takes live payments while testing. */
    public boolean isTestingWithFreeOrders() {
        // In test mode exactly one of the two testing checks is true; outside test mode both are
        // false.
        return test_mode == 1 && !hasFeatureWithKey("FEA_LOC_TEST_MODE_LIVE_PAYMENTS");
    }

    public boolean isTestingWithLivePayments() {
        return test_mode == 1 && hasFeatureWithKey("FEA_LOC_TEST_MODE_LIVE_PAYMENTS");
    }

    public boolean userCheckinRequiredBeforeProcessingOrder() {
        return hasFeatureWithKey("FEA_LOC_USER_CHECKIN_REQUIRED");
    }

    public boolean markOrdersCompleteRightAway() {
        return hasFeatureWithKey("FEA_LOC_MARK_ORDERS_COMPLETE_RIGHT_AWAY");
    }

    public void setOpenPriority(ApiUrls.OpenPriority priority) {
        // Stores the enum's ordinal, so open_priority follows the order of the OpenPriority
        // constants.
        open_priority = priority.ordinal();
    }

    /** Positive when this location comes before the other (a lower OpenPriority ordinal). */
    public int compareToOpenPriority(Location2 other) {
        // Example: this at 0 and the other at 2 gives 2. Equal priorities give 0, so a stable sort
        // keeps their order.
        return other.open_priority - open_priority;
    }

    public String getIconImageUrl() {
        // Null becomes an empty string, so callers can pass the result on without a null check.
        return icon_picture_url != null ? icon_picture_url : "";
    }

    public static String getCheckInRequiredText(Location2 location) {
        // A null location, a null text or an empty text all give the fixed default sentence.
        if (location != null && location.checkin_required_text != null && location.checkin_required_text.length() > 0) {
            return location.checkin_required_text;
        }
        return "Check in when you arrive to start your order.";
    }

    /** Stock of a menu item: "Sold Out" when none is left, else "N Left". */
    public String getStockStatusText(MenuItem2 item) {
        // A stock of 3 gives "3 Left". The count is taken from mobile_stock_current, while the
        // sold-out test uses mobile_stock_available.
        return item.mobile_stock_available == 0 ? "Sold Out" : item.mobile_stock_current + " Left";
    }

    public String getStockStatusText(OptionValue value) {
        return value.mobile_stock_available == 0 ? "Sold Out" : "Available";
    }

    /** Places of a time slot of a reservation location. */
    public String getStockStatusTextForVirtualQueue(MenuItem2 item) {
        // For example, 4 places gives "4 Spots Left" and 0 gives "Fully Booked".
        return item.qty_per_timeslot_available == 0 ? "Fully Booked" : item.qty_per_timeslot_available + " Spots Left";
    }

    public void sortPickupSpotList() {
        // Sorts in place by name, ignoring case, so the list's order changes for every holder of
        // this location.
        Collections.sort(pickup_spots, new Comparator<PickupSpot>() {
            @Override
            public int compare(PickupSpot a, PickupSpot b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    /** Takes the server's newer copy, keeping the cart, and the menu and slots the copy lacks. */
    public void updateWithNewObject(Location2 obj) {
        // The cart reference is saved before the fields are copied from obj and put back after, so
        // the cart held locally survives whatever obj carries.
        Cart keep = cart;
        BaseModel.updateFields(this, obj);
        cart = keep;
    }

    public static List<Location2> getVisibleLocationsFromList(List<Location2> list) {
        // Always a new list, empty for null input, so the caller's list is never changed.
        List<Location2> visible = new ArrayList<>();
        if (list == null) return visible;
        for (Location2 l : list) {
            // Null entries and entries with any non-zero is_hidden are both left out.
            if (l != null && l.is_hidden == 0) visible.add(l);
        }
        return visible;
    }
}
