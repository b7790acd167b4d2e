/*
 * Describes a punch card as the server sends it and turns its counts into what the card screen
 * draws. Capped counts, the badge-grid width and the cart noun are computed from the public
 * fields, and each badge ImageView is filled with a drawn circle: coloured for an earned punch,
 * grey with an outline for an empty one.
 */
package garteto;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A punch card: every qualifying order earns punches; a full card is a reward to redeem.
 */
public class PunchCard implements Serializable {

    public long punchid = 0;
    public String name = "";
    public String subtitle = "";
    public String earn_description = "";
    public String redeem_description = "";
    public String other_description = "";
    public String cover_picture_url = "";
    /** Six hex digits, no '#': the colour of an earned punch. */
    public String punch_hexcolor = "";
    /**
     * Punches needed to fill one card; the badge grid has this many slots.
     */
    public int number_of_punches = 0;
    /** Punches on the card the user is filling. */
    public int number_of_punches_earned = 0;
    /** Full cards not redeemed yet. */
    public int number_of_rewards_available = 0;
    /** Punches the cart being priced would earn (sent with the cart). */
    public int cart_number_of_punches_earned = 0;
    public ArrayList<Integer> locationids = new ArrayList<>();

    public int getNumberOfEarnedPunches() {
        // Caps the earned count at the card's size so extra punches never draw extra badges, e.g.
        // 12 earned on a 10-punch card shows 10.
        return Math.min(number_of_punches_earned, number_of_punches);
    }

    public int getNumberOfAvailableRewards() {
        return number_of_rewards_available;
    }

    /** Up to five badges in one row; more are spread over three rows. */
    public int getDisplayPunchesPerRow() {
        // Five or fewer badges fit in one row, and the result is never below 1: a card with 0
        // punches still reports 1 per row.
        if (number_of_punches <= 5) return Math.max(number_of_punches, 1);
        // Ceiling of n / 3, so the badges take at most three rows: 10 punches gives 12 / 3 = 4 per
        // row (4, 4, 2), and 6 gives 8 / 3 = 2.
        return (number_of_punches + 2) / 3;
    }

    public String getCoverImageUrl() {
        // Never returns null, so callers can pass the result to an image loader or test its length
        // directly.
        return cover_picture_url != null ? cover_picture_url : "";
    }

    /** "Punch" or "Punches", for the punches the cart earns. */
    public String getTheNoun() {
        // Only exactly 1 is singular; 0 and 2 both read "Punches".
        return cart_number_of_punches_earned == 1 ? "Punch" : "Punches";
    }

    public void setEarningPunchImageView(ImageView view) {
        // Fallback fill for a missing, wrongly sized or unparsable punch_hexcolor.
        int color = Color.rgb(0x2E, 0x7D, 0x32);
        if (punch_hexcolor != null && punch_hexcolor.length() == 6) {
            try {
                // The stored value has no '#', so it is added here; text such as "ZZZZZZ" makes
                // parseColor throw, and the default stays.
                color = Color.parseColor("#" + punch_hexcolor);
            } catch (IllegalArgumentException e) {
                // keep the default colour
            }
        }
        // A fresh oval drawable per call, so views never share one mutable drawable.
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(color);
        view.setImageDrawable(badge);
    }

    public void setEmptyPunchImageView(ImageView view) {
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        // A 2-pixel darker outline keeps an empty slot visible against a light background.
        badge.setStroke(2, Color.rgb(0x75, 0x75, 0x75));
        view.setImageDrawable(badge);
    }
}
