/*
 * Shows one explanatory page whose title and text come from parallel arrays, indexed by the page
 * number stored in the fragment arguments. The fragment must be created through newInstance,
 * because onCreateView reads that argument back before it applies the theme colours to the
 * inflated view.
 */
package menu.quor.rewards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import garteto.ThemeColors;

/** One page (1 to 3) of RewardsHowActivity: how points are earned, grown and spent. */
public class HowPageFragment extends Fragment {
    static final String ARG_PAGE = "page";
    /**
     * TITLES and TEXTS are parallel, with index i holding page i + 1, so both arrays must keep the
     * same length and order.
     */
    static final String[] TITLES = {"EARN POINTS", "LEVEL UP", "SPEND POINTS"};
    static final String[] TEXTS = {
            "Every order earns points, with bonuses for reordering, ordering on consecutive days and rating your order.",
            "Each level earns more points than the one before; complete challenges for extra points.",
            "Redeem your points for rewards in the rewards store, or enter contests for a chance to win prizes."};

    /**
     * Stores the page in the arguments so it survives the fragment being recreated by the system.
     */
    public static HowPageFragment newInstance(int page) {
        HowPageFragment fragment = new HowPageFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_PAGE, page);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rewards_how_page, container, false);
        // Pages are 1-based, so page 1 reads index 0. A page outside 1 to 3 throws
        // ArrayIndexOutOfBoundsException, and a fragment built without newInstance has no
        // arguments and fails here.
        int page = getArguments().getInt(ARG_PAGE);
        ((TextView) view.findViewById(R.id.howTitleTextView)).setText(TITLES[page - 1]);
        ((TextView) view.findViewById(R.id.howTextView)).setText(TEXTS[page - 1]);
        ThemeColors.applyTheme(view);
        return view;
    }

    /** Implemented by the host; the pages ask nothing of it yet. */
    public interface HowPageListener {
    }
}
