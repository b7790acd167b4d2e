/*
 * Holds string constants that the app passes as screen names and event names, plus an enum for
 * what a tracked id refers to. Screens come first and events from EVENT_PROFILE_PHOTO_TAP down,
 * but all share one flat set of values. Every value is a lower-case snake_case literal. A new
 * entry should follow that form and must not reuse an existing value, or the two could not be told
 * apart. Constants such as ORDER_MENU and ITEM_SCREEN are screens even though they lack the
 * SCREEN_ prefix.
 */
package garteto;

/** Names of the screens and events the app tracks with ScreenTracker, and the kinds of tracked ids. */
public class Analytics2 {
    /** What a notice's id refers to. */
    public enum AnalyticsEvent { tr_none, tr_location }

    public static final String SCREEN_HOME = "home";
    public static final String SCREEN_DRAWER = "drawer";
    public static final String SCREEN_REORDER = "reorder";
    public static final String SCREEN_REWARDS = "rewards";
    public static final String SCREEN_INBOX = "inbox";
    public static final String ORDER_MENU = "order_menu";
    public static final String ITEM_SCREEN = "item";
    public static final String CHECKOUT_SCREEN = "checkout";
    public static final String ORDER_PROCESS = "order_process";
    public static final String CUSTOM_WEBVIEW = "custom_webview";
    public static final String INBOX_MESSAGE = "inbox_message";
    public static final String REFERRAL = "referral";
    public static final String ADD_MEALPLAN = "add_mealplan";
    public static final String RATE_ORDER = "rate_order";
    /**
     * The constant name is lower case, unlike the rest, and equals its value.
     */
    public static final String receipt_individual = "receipt_individual";
    public static final String SUPPORT_SCREEN = "support";
    public static final String PROFILE = "profile";
    public static final String CHALLENGES = "challenges";
    public static final String CONTESTS = "contests";
    public static final String HOW_IT_WORKS = "how_it_works";
    public static final String LEVEL_STATUS = "level_status";
    public static final String POINTS_HISTORY = "points_history";
    public static final String PUNCH_CARD = "punch_card";
    public static final String REWARDS_STORE = "rewards_store";
    /**
     * Events start here; ITEM_ADDED and EVENT_ADD_TO_CART are separate names with different
     * values.
     */
    public static final String EVENT_PROFILE_PHOTO_TAP = "profile_photo_tap";
    public static final String EVENT_ADD_TO_CART = "add_to_cart";
    public static final String ITEM_ADDED = "item_added";
    public static final String ITEM_UPDATED = "item_updated";
    public static final String ITEM_REMOVED = "item_removed";
    public static final String CHECKOUT_PAY_CLICKED = "checkout_pay_clicked";
    public static final String CHECKOUT_CONFIRMED = "checkout_confirmed";
    public static final String CHECKOUT_CANCELLED = "checkout_cancelled";
}
