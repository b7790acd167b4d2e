/*
 * Holds one breakdown row, whose hidden flag is fixed at construction.
 */
package garteto;

import java.io.Serializable;

/** A row of the checkout points breakdown; a row of 0 points other than the total is hidden. */
public class PointItem implements Serializable {

    public String label;
    public int points;
    public boolean isTotal;
    public boolean hidden;

    public PointItem(String label, int points, boolean isTotal) {
        this.label = label;
        this.points = points;
        this.isTotal = isTotal;
        // Computed once, so later changes to points don't update it; ("Bonus", 0, false) is
        // hidden, while ("Total", 0, true) is not.
        this.hidden = points == 0 && !isTotal;
    }
}
