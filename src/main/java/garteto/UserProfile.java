package garteto;

import java.io.Serializable;

/**
 * The signed-in user as the server sends it. The login token travels in login_token and is kept on
 * disk only encrypted, in login_token_encrypted: the field is protected, and AppMediator.saveUserFile
 * leaves protected fields out.
 */
public class UserProfile implements Serializable {

    public long userid = 0;
    public int campusid = 0;
    public String first_name = "";
    public String last_name = "";
    public String email = "";
    public String phone_number = "";
    public String picture_url = "";
    /** "E" email, "G" Google, "S" campus sign-on. */
    public String registration_type = "";
    public int phone_verified = 0;
    public int email_verified = 0;
    public int is_admin = 0;
    public int is_disabled = 0;

    public int balance = 0;
    public int has_mealplancard = 0;
    public int has_creditcard_1 = 0;
    public int has_creditcard_2 = 0;
    public String creditcard_1_type = "";
    public String creditcard_2_type = "";
    public String creditcard_1_last4 = "";
    public String creditcard_2_last4 = "";
    /** 0 campus card / meal plan, 1 card 1, 2 card 2. */
    public int payment_method_default = 0;

    public int email_receipts = 0;
    public int opt_in_marketing = 0;
    public int opt_in_loyalty = 0;

    public int points = 0;
    public int challenges_level = 0;
    public int points_base_per_order = 0;
    public int points_reorder_bonus = 0;
    public int points_consecutivedays_bonus = 0;
    public int points_rateorder_bonus = 0;
    public int points_open_message = 0;
    public int rated_app = 0;

    public String referral_code = "";
    public int number_of_referrals = 0;
    public int number_of_referrals_converted = 0;

    public String announcement_message = "";
    public String announcement_message_referral = "";

    /** The current (or last) order, whose status the home screen shows. */
    public Order last_order = null;
    /** The order just placed. */
    public Order last_order_placed = null;
    public long last_orderid = 0;
    public int pending_orders_count = 0;

    protected String login_token = null;
    public String login_token_encrypted = null;

    public String getLoginToken() {
        return login_token != null ? login_token : "";
    }

    public boolean isUserAdmin() {
        return is_admin == 1;
    }

    public boolean isPhoneVerified() {
        return phone_verified == 1;
    }

    public boolean isEmailVerified() {
        return email_verified == 1;
    }

    public String getProfileImageUrl() {
        return picture_url != null ? picture_url : "";
    }

    /** An order is current until it is picked up or delivered (or refunded). */
    public boolean hasCurrentOrder() {
        Order o = last_order;
        if (o == null || o.orderid == 0 || o.isrefunded == 1) return false;
        return o.isDelivery() ? o.order_status < Order.DELIVERY_STATUS_DELIVERED
                : o.order_status != Order.TAKEOUT_STATUS_PICKEDUP;
    }

    /** The ordinal of ApiUrls.TakeoutOrderStatus the current order is at. */
    public int getCurrentTakeoutOrderStatus() {
        return last_order != null ? last_order.order_status : 0;
    }

    /** The ordinal of ApiUrls.DeliveryOrderStatus the current order is at. */
    public int getCurrentDeliveryOrderStatus() {
        return last_order != null ? last_order.order_status : 0;
    }
}
