/*
 * A Serializable model of a campus's server fields, each with a default. Its getters replace null
 * strings and lists with empty values, and updateWithNewObject merges a newer copy through
 * BaseModel.updateFields. The static checks read the campus held by AppMediator and treat a
 * missing campus as every feature off. A flag counts as on only when it equals 1 (1 or 2 for
 * loyalty), so any other value means off.
 */
package garteto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The campus the user orders at: its settings, brand, links, tenders and loyalty programme.
 */
public class Campus implements Serializable {

    public int campusid = 0;
    public String name = "";
    /** Zone id, for DateTimeZone.forID. */
    public String timezone = "UTC";
    public int timezone_offset_minutes = 0;
    /** Six hex digits, no '#'. */
    public String brand_hexcolor_navbar_background = "";
    public String cover_picture_url = "";
    public String logo_picture_url = "";
    public String icon_picture_url = "";
    /** Feature keys (FEA_...) switched on for this campus. */
    public ArrayList<String> features = new ArrayList<>();

    /** 0 none, 1 loyalty v1, 2 loyalty v2. */
    public int loyalty_enabled = 0;
    public int points_enabled = 0;
    public int challenges_enabled = 0;
    public int punchcards_enabled = 0;
    public int contests_enabled = 0;
    public int direct_rewards_enabled = 0;

    public int referrer_points = 0;
    public int referrer_credit = 0;
    public int referrer_number_of_orders = 0;
    public int referral_points = 0;
    public int referral_credit = 0;
    public int referral_number_of_orders = 0;

    public String mealplan_name = "";
    public String mealplan_ldap_placeholder = "";
    public int minimum_order_amount = 0;
    /**
     * Defaults to 1 until the server says otherwise.
     */
    public int creditcard_payments_allowed = 1;
    public int mealplan_payments_allowed = 1;
    public String refund_owed_contact_text = "";
    public String support_email = "";
    public String terms_url = "";
    public String privacy_url = "";
    public String rewards_url = "";

    public ArrayList<Tender> tenders = new ArrayList<>();
    public ArrayList<CustomLink> home_custom_links = new ArrayList<>();
    public ArrayList<CustomLink> more_custom_links = new ArrayList<>();

    public String getCoverImageUrl() {
        return cover_picture_url != null ? cover_picture_url : "";
    }

    public String getLogoImageUrl() {
        return logo_picture_url != null ? logo_picture_url : "";
    }

    public String getIconImageUrl() {
        return icon_picture_url != null ? icon_picture_url : "";
    }

    public List<CustomLink> getHomeCustomLinks() {
        // A null list yields a fresh empty list, so items added to the result do not reach the
        // campus.
        return home_custom_links != null ? home_custom_links : new ArrayList<CustomLink>();
    }

    public List<CustomLink> getMoreCustomLinks() {
        return more_custom_links != null ? more_custom_links : new ArrayList<CustomLink>();
    }

    public void updateWithNewObject(Campus campus) {
        // Strings and lists that are null in the newer copy keep their old values. Ints are always
        // overwritten: a newer points_enabled of 0 replaces a 1.
        BaseModel.updateFields(this, campus);
    }

    /** The current campus (AppMediator's) has points switched on. */
    public static boolean isPointsEnabled() {
        Campus campus = AppMediator.getInstance().getCampus();
        // False when no campus is loaded.
        return campus != null && campus.points_enabled == 1;
    }

    public static boolean isPointsDisabled() {
        // Also true when no campus is loaded.
        return !isPointsEnabled();
    }

    /** Loyalty version 1 or 2 runs on the current campus. */
    public static boolean hasLoyaltyV1orV2() {
        Campus campus = AppMediator.getInstance().getCampus();
        // A loyalty_enabled of 0, or of any value other than 1 or 2, gives false.
        return campus != null && (campus.loyalty_enabled == 1 || campus.loyalty_enabled == 2);
    }

    public static boolean isChallengesEnabled() {
        Campus campus = AppMediator.getInstance().getCampus();
        // Same rule as points: only a value of 1 with a campus loaded counts.
        return campus != null && campus.challenges_enabled == 1;
    }

    public static boolean isPunchCardsEnabled() {
        Campus campus = AppMediator.getInstance().getCampus();
        return campus != null && campus.punchcards_enabled == 1;
    }

    public static boolean isContestsEnabled() {
        Campus campus = AppMediator.getInstance().getCampus();
        return campus != null && campus.contests_enabled == 1;
    }

    public static boolean isDirectRewardsEnabled() {
        Campus campus = AppMediator.getInstance().getCampus();
        return campus != null && campus.direct_rewards_enabled == 1;
    }
}
