package garteto;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;

/** Points history rows: what earned or spent the points, when, and the signed amount. */
public class PointsTransactionAdapter extends TextRowAdapter {

    public PointsTransactionAdapter(Activity activity, ArrayList<PointsTransactionItem> transactions) {
        super(activity, transactions);
    }

    public void setTransactions(ArrayList<PointsTransactionItem> transactions) {
        setItems(transactions);
    }

    @Override
    public void bind(Object item, TextView title, TextView detail, TextView value) {
        PointsTransaction transaction = ((PointsTransactionItem) item).transaction;
        title.setText(transaction.description);
        detail.setText(transaction.transaction_datetime);
        value.setText((transaction.points > 0 ? "+" : "") + transaction.points);
    }
}
