/*
 * Builds every backend URL by appending a fixed path to the base URL. The base URL is read from
 * the default preferences on each call, so a new PREF_BASE_URL value takes effect on the next
 * request. The enums carry statuses and ranks that other code compares by ordinal, so their
 * constants must not be reordered, and a constant inserted in the middle shifts every later
 * ordinal.
 */
package garteto;

import android.content.Context;
import android.preference.PreferenceManager;

import com.aramark.diningsidekick.R;

import singletons.MyApplication;

/**
 * Where the app's backend is, and the values it shares with it. The base URL is a setting: the
 * server_base_url string (this machine), unless the PREF_BASE_URL preference names another one.
 */
public class ApiUrls {

    /**
     * Preference key whose stored string replaces the server_base_url resource.
     */
    public static final String PREF_BASE_URL = "PrefServerBaseUrl";

    /** Order.order_status of a delivery order; the code compares ordinals, in this order. */
    public enum DeliveryOrderStatus {
        os_1_received, os_2a_printed, os_2b_complete_not_started_delivery, os_2c_complete_delivery_in_progress, os_3_delivered
    }

    /** Order.order_status of a pick-up order; only statuses up to os_1_printed get a countdown. */
    public enum TakeoutOrderStatus {
        os_0_received, os_1_printed, os_2_complete, os_3_pickedup, os_4_checkin
    }

    /** Sort rank of a location on the home list; lower ordinals come first. */
    public enum OpenPriority {
        ofp_open, ofp_test_mode, ofp_closed, ofp_closed_for_training
    }

    /** The order type the app keeps as an int (AppMediator.getPickupType()). */
    public enum PickupType {
        pi_pickup, pi_delivery
    }

    /**
     * Needs MyApplication's context to be set. The stored value should have no trailing slash, or
     * the built URLs get a double slash.
     */
    public static String getBaseUrl() {
        Context context = MyApplication.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_BASE_URL, context.getString(R.string.server_base_url));
    }

    public static String apiUrl(String call) {
        // Example: with a base of B, apiUrl("login") gives B/api/login.
        return getBaseUrl() + "/api/" + call;
    }

    public static String termsUrl() {
        return getBaseUrl() + "/pages/terms";
    }

    public static String privacyUrl() {
        return getBaseUrl() + "/pages/privacy";
    }

    public static String rewardsUrl() {
        return getBaseUrl() + "/pages/rewards";
    }
}
