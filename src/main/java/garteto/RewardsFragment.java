/*
 * Builds the rewards tab as two parallel lists that showList rebuilds every time: a title and an
 * action for each feature the campus enables, with punch cards adding one row per card, then the
 * fixed Level Status and Points History rows. A row's position in the list is also its index into
 * rowActions, so a tap runs the matching action, which calls the host listener. The points header
 * above the list follows the signed-in user and the campus points setting.
 */
package garteto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The REWARDS tab: the points balance above a table of the campus's loyalty features (challenges,
 * punch cards, rewards store, contests, level status, points history). A row opens its screen
 * through the host.
 */
public class RewardsFragment extends HomeTabFragment<RewardsFragment.RewardsListener> {

    /**
     * The header view from the base layout, found after the base class inflates it.
     */
    public TextView pointsTextView;
    /**
     * rowTitles and rowActions always have the same length and order; addRow is the only way rows
     * are added.
     */
    public final List<String> rowTitles = new ArrayList<>();
    public final List<Runnable> rowActions = new ArrayList<>();

    public RewardsFragment() {
        // Rebuilds on the broadcasts for a loyalty answer, a user update and an explicit table
        // refresh; the empty text is blank because at least two rows always exist.
        super(RewardsListener.class, "", "getloyaltydata", "notification_mediator_user_updated", "notification_refresh_rewards_table");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        pointsTextView = view.findViewById(R.id.headerTextView);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Position maps straight to the action; the actions read listener again when they run.
        if (listener != null) rowActions.get(position).run();
    }

    @Override
    public void showList() {
        if (listView == null) return;
        UserProfile user = AppMediator.getInstance().getUser();
        // Hidden when no one is signed in or the campus turns points off; when shown, it reads
        // e.g. "120 Points".
        pointsTextView.setVisibility(user == null || Campus.isPointsDisabled() ? View.GONE : View.VISIBLE);
        if (user != null) pointsTextView.setText(user.points + " Points");

        // Cleared first so repeated showList calls do not duplicate rows.
        rowTitles.clear();
        rowActions.clear();
        if (Campus.isChallengesEnabled()) {
            addRow("Challenges", new Runnable() { public void run() { listener.onChallengesRequested(); } });
        }
        if (Campus.isPunchCardsEnabled()) {
            for (final PunchCard card : AppMediator.getInstance().getPunchCards()) {
                addRow(card.name, new Runnable() {
                    public void run() {
                        // The chosen card is stored globally before the punch-card screen opens,
                        // so that screen knows which card to show.
                        AppMediator.getInstance().currentPunchCard = card;
                        listener.onPunchCardRequested();
                    }
                });
            }
        }
        if (Campus.isDirectRewardsEnabled()) {
            addRow("Rewards Store", new Runnable() { public void run() { listener.onRewardsStoreRequested(); } });
        }
        if (Campus.isContestsEnabled()) {
            addRow("Contests", new Runnable() { public void run() { listener.onContestsRequested(); } });
        }
        addRow("Level Status", new Runnable() { public void run() { listener.onLevelStatusRequested(); } });
        addRow("Points History", new Runnable() { public void run() { listener.onPointsHistoryRequested(); } });

        // The ArrayAdapter wraps rowTitles itself, so the list shows exactly the rows built above.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.home_list_row, R.id.titleTextView, rowTitles));
        // a theme change (high contrast) also rebuilds the table
        if (getView() != null) ThemeColors.applyTheme(getView());
    }

    public void addRow(String title, Runnable action) {
        rowTitles.add(title);
        rowActions.add(action);
    }

    public interface RewardsListener {
        void onLevelStatusRequested();
        void onPunchCardRequested();
        void onRewardsStoreRequested();
        void onContestsRequested();
        void onPointsHistoryRequested();
        void onChallengesRequested();
    }
}
