/*
 * Shows either the rewards on offer or the redeemed ones, chosen by the view number stored in the
 * fragment arguments. onCreateView builds an anonymous row adapter that shows title, description
 * and required points, then fills it from AppMediator through setupListView, which can be called
 * again later to refresh. The attached activity must implement OnRewardSelectedListener; onAttach
 * enforces this and onDetach releases the listener.
 */
package menu.quor.rewards;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import garteto.AppMediator;
import garteto.Reward;
import garteto.RowListAdapter;
import garteto.ThemeColors;

/**
 * One page of the rewards store chosen by view number: 0 lists the rewards on offer, 1 the
 * rewards the user has redeemed. A tap on view 0 asks the host (OnRewardSelectedListener) to
 * confirm the redemption.
 */
public class RewardsFragment extends Fragment {
    static final String ARG_VIEWNUMBER = "view_number";
    public ListView listView;
    public RowListAdapter<Reward> adapter;
    /**
     * Set in onAttach and cleared in onDetach, so taps can reach it only while the fragment is
     * attached.
     */
    public OnRewardSelectedListener listener;
    /**
     * Read from the arguments in onCreateView, so it holds 0 until the view has been created.
     */
    public int viewNumber;

    public static RewardsFragment newInstance(int viewNumber) {
        RewardsFragment fragment = new RewardsFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_VIEWNUMBER, viewNumber);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof OnRewardSelectedListener) {
            listener = (OnRewardSelectedListener) activity;
        } else {
            // A host that cannot receive taps fails here, at attach time, rather than on the first
            // tap.
            throw new RuntimeException(activity.toString() + " must implement OnRewardSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /** Re-reads the page's list from AppMediator (after a fetch or a redemption). */
    public void setupListView() {
        // Before onCreateView there is no adapter, so an early refresh does nothing; the list is
        // filled once the view is created.
        if (adapter == null) {
            return;
        }
        List<Reward> rewards = viewNumber == 0 ? AppMediator.getInstance().getRewards() : AppMediator.getInstance().getRewardHistory();
        // Copies the mediator's list into a new ArrayList, so the adapter holds its own list
        // object.
        adapter.setItems(new ArrayList<Reward>(rewards));
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rewards_store, container, false);
        viewNumber = getArguments().getInt(ARG_VIEWNUMBER);
        listView = (ListView) view.findViewById(R.id.list);
        // Created with null items; the setupListView call below supplies the real list before the
        // first bind.
        adapter = new RowListAdapter<Reward>(getActivity(), null) {
            @Override
            public void bindRow(Reward reward, TextView title, TextView detail, TextView value, View divider) {
                title.setText(reward.title);
                detail.setText(reward.description);
                value.setText(reward.points_required + " Points");
            }
        };
        listView.setAdapter(adapter);
        setupListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The history view ignores taps, so only rewards still on offer lead to the redeem
                // dialog.
                if (viewNumber == 0) {
                    listener.showRedeemDialog((Reward) adapter.getItem(position));
                }
            }
        });
        ThemeColors.applyTheme(view);
        return view;
    }

    public interface OnRewardSelectedListener {
        void showRedeemDialog(Reward reward);
    }
}
