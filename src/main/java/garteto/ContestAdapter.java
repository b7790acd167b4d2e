/*
 * Binds a Contest to a row's title, detail and value texts, with the texts chosen by viewNumber.
 */
package garteto;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Contest rows for ContestsFragment. View 0 (active) shows the price of an entry; views 1
 * (complete) and 2 (my contests) show how many entries the user holds and whether it was drawn.
 */
public class ContestAdapter extends RowListAdapter<Object> {
    public int viewNumber;

    public ContestAdapter(Activity activity, ArrayList<Object> items, int viewNumber) {
        super(activity, items);
        this.viewNumber = viewNumber;
    }

    @Override
    public void bindRow(Object item, TextView title, TextView detail, TextView value, View divider) {
        // Every item is cast to Contest, so the list must hold Contest objects only.
        Contest contest = (Contest) item;
        title.setText(contest.title);
        if (viewNumber == 0) {
            detail.setText(contest.description);
            value.setText(contest.points_per_entry + " Points");
            return;
        }
        // Awarded is checked before full, so a contest that is both shows "Winner drawn";
        // otherwise a full one shows "Full, drawing soon", else its end time.
        detail.setText(contest.is_contest_awarded == 1 ? "Winner drawn" : contest.is_contest_full == 1 ? "Full, drawing soon" : "Open until " + contest.end_datetime);
        // The singular is used only for exactly 1: 0 gives "0 Entries" and 1 gives "1 Entry".
        value.setText(contest.user_entry_count + (contest.user_entry_count == 1 ? " Entry" : " Entries"));
    }
}
