package garteto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The REWARDS tab: the points balance above a table of the campus's loyalty features (challenges,
 * punch cards, rewards store, contests, level status, points history). A row opens its screen
 * through the host.
 */
public class RewardsFragment extends Fragment {

    public RewardsListener listener;
    public ListView listView;
    public TextView pointsTextView;
    public final List<String> rowTitles = new ArrayList<>();
    public final List<Runnable> rowActions = new ArrayList<>();

    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            buildRows();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RewardsListener) {
            listener = (RewardsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RewardsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_tab_list, container, false);
        listView = view.findViewById(R.id.list);
        pointsTextView = view.findViewById(R.id.headerTextView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (listener != null) rowActions.get(position).run();
            }
        });
        buildRows();
        ThemeColors.applyTheme(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.registerReceiver(refreshReceiver, new IntentFilter("getloyaltydata"));
        manager.registerReceiver(refreshReceiver, new IntentFilter("notification_mediator_user_updated"));
        manager.registerReceiver(refreshReceiver, new IntentFilter("notification_refresh_rewards_table"));
        buildRows();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    public void buildRows() {
        if (listView == null) return;
        UserProfile user = AppMediator.getInstance().getUser();
        pointsTextView.setVisibility(user == null || Campus.isPointsDisabled() ? View.GONE : View.VISIBLE);
        if (user != null) pointsTextView.setText(user.points + " Points");

        rowTitles.clear();
        rowActions.clear();
        if (Campus.isChallengesEnabled()) {
            addRow("Challenges", new Runnable() { public void run() { listener.onChallengesRequested(); } });
        }
        if (Campus.isPunchCardsEnabled()) {
            for (final PunchCard card : AppMediator.getInstance().getPunchCards()) {
                addRow(card.name, new Runnable() {
                    public void run() {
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
