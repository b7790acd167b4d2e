/*
 * Turns each ItemType entry into a row, using the current user profile from AppMediator. The
 * overview row fills all three views and returns early. Every other kind sets only a title and
 * picks one points figure from the profile, and the shared tail writes that figure as a
 * plus-prefixed value with an empty detail.
 */
package menu.quor.rewards;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import garteto.AppMediator;
import garteto.RowListAdapter;
import garteto.UserProfile;

/**
 * Level status rows (RewardsLevelStatusActivity.ItemType): the overview with the user's level and
 * balance, then one row per way of earning points with what it earns at this level.
 */
public class LevelStatusAdapter extends RowListAdapter<Object> {

    public LevelStatusAdapter(Activity activity, ArrayList<Object> items) {
        super(activity, items);
    }

    @Override
    public void bindRow(Object item, TextView title, TextView detail, TextView value, View divider) {
        // The profile is read again on every bind, so rows always show the latest user held by
        // AppMediator. Every branch dereferences it, so a user must be signed in.
        UserProfile user = AppMediator.getInstance().getUser();
        // Stays 0 for any kind not listed below, which gives "+0 Points".
        int points = 0;
        switch ((RewardsLevelStatusActivity.ItemType) item) {
            case u_overview:
                title.setText("Level " + user.challenges_level);
                // The next level is the current one plus one, so a user at level 3 reads "...when
                // you reach level 4.".
                detail.setText("You will earn more points when you reach level " + (user.challenges_level + 1) + ".");
                value.setText(user.points + " Points");
                return;
            case u_order:
                title.setText("Every Order");
                points = user.points_base_per_order;
                break;
            case u_reorder:
                title.setText("Reorder Bonus");
                points = user.points_reorder_bonus;
                break;
            case u_consecutive:
                title.setText("Consecutive Days Bonus");
                points = user.points_consecutivedays_bonus;
                break;
            case u_rate:
                title.setText("Rate Your Order");
                points = user.points_rateorder_bonus;
                break;
            case u_messages:
                title.setText("Open a Message");
                points = user.points_open_message;
                break;
        }
        // Cleared explicitly, because only the overview case writes detail text.
        detail.setText("");
        value.setText("+" + points + " Points");
    }
}
