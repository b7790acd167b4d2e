/*
 * Plain data for one history line; PointsTransactionAdapter shows its description and datetime as
 * given.
 */
package garteto;

import java.io.Serializable;

/** A line of the user's points history: points earned (positive) or spent (negative). */
public class PointsTransaction implements Serializable {
    public String description = "";
    public int points = 0;
    /** "yyyy-MM-dd HH:mm:ss". */
    public String transaction_datetime = "";
}
