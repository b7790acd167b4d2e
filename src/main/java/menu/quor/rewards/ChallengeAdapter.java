/*
 * Binds Challenge objects into the three text views of a shared row. The view number fixed at
 * construction decides whether the detail line shows the description or the completion time, and
 * the value line always shows the points.
 */
package menu.quor.rewards;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import garteto.Challenge;
import garteto.RowListAdapter;

/**
 * Challenge rows for ChallengesFragment: view 0 lists open challenges with their points, view 1
 * the completed ones with their completion time.
 */
public class ChallengeAdapter extends RowListAdapter<Object> {
    /**
     * 0 puts the description in the detail line; any other value shows the completion time
     * instead.
     */
    public int viewNumber;

    /** Challenge.type is the ordinal. c_none challenges are one-off actions told apart by key. */
    public enum ChallengeType {
        c_none, c_numberOfReferrals, c_numberOfContestEntries
    }

    public ChallengeAdapter(Activity activity, ArrayList<Object> items, int viewNumber) {
        super(activity, items);
        this.viewNumber = viewNumber;
    }

    @Override
    public void bindRow(Object item, TextView title, TextView detail, TextView value, View divider) {
        // The cast fails for any item that is not a Challenge, so the list must hold only
        // Challenges despite its Object type.
        Challenge challenge = (Challenge) item;
        title.setText(challenge.title);
        detail.setText(viewNumber == 0 ? challenge.description : "Completed " + challenge.completed_datetime);
        value.setText("+" + challenge.points + " Points");
    }
}
