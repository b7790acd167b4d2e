/*
 * Wraps one PointsTransaction as the row type that PointsTransactionAdapter binds.
 */
package garteto;

import java.io.Serializable;

/** A row of the points history. */
public class PointsTransactionItem implements Serializable {

    public PointsTransaction transaction;

    public PointsTransactionItem(PointsTransaction transaction) {
        this.transaction = transaction;
    }
}
