/*
 * Binds each history item's transaction to RowListAdapter's three text views; the divider is left
 * unchanged.
 */
package garteto;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/** Points history rows: what earned or spent the points, when, and the signed amount. */
public class PointsTransactionAdapter extends RowListAdapter<PointsTransactionItem> {

    public PointsTransactionAdapter(Activity activity, ArrayList<PointsTransactionItem> transactions) {
        super(activity, transactions);
    }

    @Override
    public void bindRow(PointsTransactionItem item, TextView title, TextView detail, TextView value, View divider) {
        PointsTransaction transaction = item.transaction;
        title.setText(transaction.description);
        detail.setText(transaction.transaction_datetime);
        // Positive amounts get a "+", negative ones keep their own "-", and 0 shows "0": 15 gives
        // "+15" and -20 gives "-20".
        value.setText((transaction.points > 0 ? "+" : "") + transaction.points);
    }
}
