/*
 * Describes one payment tender with fields filled from server data. It classifies its swipe kind
 * by a case-insensitive match on swipe_type.
 */
package garteto;

import java.io.Serializable;

/**
 * A way to pay (meal plan, declining balance, swipes...). ct_id -1 / -2 stand for the saved cards.
 */
public class Tender implements Serializable {

    public int ct_id = 0;
    public String name = "";
    public int campusid = 0;
    /** 0: every location. */
    public int locationid = 0;
    public int groupid = 0;
    /** "Campus" or "". */
    public String qp_tender_type = "";
    public int is_hidden = 0;
    public int currently_available = 1;
    public int point_bonus = 0;
    public int istaxable = 1;
    /** Cents per swipe, for cash-equivalency and meal-exchange tenders. */
    public int cash_eq_value = 0;
    /** 0: no cap. */
    public int cash_eq_max_swipes = 0;
    /** "CASHEQ", "MEALEX" or "" for a balance tender. */
    public String swipe_type = "";

    public boolean isCashEQ() {
        // Calling equalsIgnoreCase on the literal makes a null swipe_type return false instead of
        // throwing.
        return "CASHEQ".equalsIgnoreCase(swipe_type);
    }

    public boolean isMealExchange() {
        return "MEALEX".equalsIgnoreCase(swipe_type);
    }

    /**
     * True for either swipe kind, so a balance tender with an empty swipe_type gives false.
     */
    public boolean isCashEqOrMealEx() {
        return isCashEQ() || isMealExchange();
    }
}
