/*
 * Shows one list of contests, chosen by the view number in the fragment's arguments. View 0 holds
 * open contests ordered by remaining amount, view 1 full contests in reverse date order, and any
 * other number the contests the user has entered, grouped by state. setupListView rebuilds the
 * rows from the AppMediator singleton, pushes them to the ContestAdapter and, on view 0 only,
 * swaps the list for an empty-state text when there are none. Tapping a contest on view 0 passes
 * it to the host activity, which onAttach requires to implement OnContestSelectedListener.
 */
package menu.quor.rewards;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import garteto.AppMediator;
import garteto.Contest;
import garteto.ContestAdapter;
import garteto.ThemeColors;
import garteto.Utilities;

public class ContestsFragment extends Fragment {
    static final String ARG_VIEWNUMBER = "view_number";
    public boolean clickLocked = false;
    public ListView listView;
    public ContestAdapter adapter;
    public List<Contest> contests;
    public ArrayList<Object> items;
    // activity implements this interface to trigger a contest selected event
    public OnContestSelectedListener listener;
    /**
     * Text shown in place of the list when view 0 has no contests.
     */
    public TextView emptyView;
    /**
     * 0 selects open contests, 1 full contests, and any other value the user's own contests.
     */
    public int viewNumber;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ContestsFragment() {
    }

    public static ContestsFragment newInstance(int viewNumber) {
        ContestsFragment fragment = new ContestsFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_VIEWNUMBER, viewNumber);
        fragment.setArguments(b);
        return fragment;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Unlike the challenge list, each call builds a new items list and hands it to the adapter
     * through setItems. Any exception inside is caught and discarded.
     */
    public void setupListView() {
        try {


            // With no contest data, the rows become an empty list; the contest getters below
            // depend on this early return because they do not check for null.
            if (garteto.AppMediator.getInstance().getContests() == null) {
                items = new ArrayList<Object>();
                adapter.setItems(items);
                return;
            }

            if (viewNumber == 0) {
                contests = getOpenContests();
            } else if (viewNumber == 1) {
                contests = getFullContests();
            } else {
                contests = getMyContests();
            }

            Utilities.log("fragment menu - setuplistview called - view#" + viewNumber);

            // A new list each time, so the adapter only sees it through setItems or, on the first
            // call, through its constructor.
            items = new ArrayList<Object>();
            for (int i = 0; i < contests.size(); i++) {
                Contest contest = contests.get(i);
                items.add(contest);
            }

            if (adapter != null) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }

            // The empty text replaces the list only on view 0; the other views keep showing a list
            // even when it has no rows.
            if (listView != null && items != null && emptyView != null) {
                if (items.size() == 0 && viewNumber == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Attaching to a context that does not implement OnContestSelectedListener fails at once
        // with a RuntimeException.
        if (activity instanceof OnContestSelectedListener) {
            listener = (OnContestSelectedListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contests_store,
                container, false);

        emptyView = ((TextView) view.findViewById(R.id.noContestsTextView));


//		Set the adapter
        listView = (ListView) view.findViewById(R.id.list);
        listView.setFriction(ViewConfiguration.getScrollFriction() * 2);
        // Both views start hidden; the final visibility is decided once the rows and adapter are
        // in place.
        listView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.GONE);

        // Retrieve which list this fragment shows
        viewNumber = getArguments().getInt(
                ARG_VIEWNUMBER);

        // Needs listView, emptyView and viewNumber already set, since it chooses the list by view
        // number and toggles both views.
        setupListView();

        adapter = new ContestAdapter(
                getActivity(),
                items,
                viewNumber);

        listView.setAdapter(adapter);

        // Both are hidden again here; the check below sets the visibility that stays.
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Set OnItemClickListener so we can be notified on item clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // Taps within 1000 ms of a handled tap are ignored.
                if (clickLocked)
                    return;
                clickLocked = true;

                // ListView positions count header rows while the adapter's do not, so the header
                // count is subtracted before the lookup.
                position -= (listView.getHeaderViewsCount());

                Object item = adapter.getItem(position);
                handleContestClick(item);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 1000);

            }

        });

        // Repeats the empty-state rule from setupListView so the layout is right once the adapter
        // is attached.
        if (items.size() == 0 && viewNumber == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        ThemeColors.applyTheme(view);
        return view;
    }

    /**
     * Ignores rows that are not Contest objects, and notifies the host only on view 0.
     */
    public final void handleContestClick(Object item) {
        if (item instanceof Contest) {
            Contest contest = (Contest) item;

            Utilities.log("View num clicked is = " + viewNumber);

            if (viewNumber == 0) {
                listener.onContestSelected(contest);
            }

        }
    }

    /**
     * Keeps contests whose is_contest_full is 0, sorted with Contest.compareRemaining. Assumes the
     * mediator's contest list is non-null.
     */
    public final List<Contest> getOpenContests() {
        List<Contest> all = new ArrayList<Contest>();
        for (int i = 0; i < AppMediator.getInstance().getContests().size(); i++) {
            Contest contest = AppMediator.getInstance().getContests().get(i);
            if (contest.is_contest_full == 0) {
                all.add(contest);
            }
        }

        java.util.Collections.sort(all, new Comparator<Contest>() {
            @Override
            public int compare(Contest ra1, Contest ra2) {
                return ra1.compareRemaining(ra2);
            }
        });
        return all;

    }

    /**
     * Keeps contests whose is_contest_full is 1.
     */
    public final List<Contest> getFullContests() {
        List<Contest> all = new ArrayList<Contest>();
        for (int i = 0; i < AppMediator.getInstance().getContests().size(); i++) {
            Contest contest = AppMediator.getInstance().getContests().get(i);
            if (contest.is_contest_full == 1) {
                all.add(contest);
            }
        }

        java.util.Collections.sort(all, new Comparator<Contest>() {
            @Override
            public int compare(Contest ra1, Contest ra2) {
                return ra1.compareDate(ra2);
            }
        });
        // Reversing after the compareDate sort puts the list in the opposite order from
        // compareDate.
        java.util.Collections.reverse(all);
        return all;

    }

    /**
     * Collects contests the user has entered (user_entry_count above 0). It returns them as open
     * ones first, then full but not awarded, then awarded, each group sorted by Contest.compareTo.
     */
    public final List<Contest> getMyContests() {
        //first get all of my contests,
        //then we can filter further
        List<Contest> entered = new ArrayList<Contest>();
        for (int i = 0; i < AppMediator.getInstance().getContests().size(); i++) {
            Contest contest = AppMediator.getInstance().getContests().get(i);
            if (contest.user_entry_count > 0) {
                entered.add(contest);
            }
        }

        List<Contest> notFull = new ArrayList<Contest>();
        List<Contest> notawarded = new ArrayList<Contest>();
        List<Contest> awarded = new ArrayList<Contest>();

        // A full contest whose is_contest_awarded is neither 0 nor 1 falls through every branch
        // and is left out.
        for (int i = 0; i < entered.size(); i++) {
            Contest contest = entered.get(i);
            if (contest.is_contest_full == 0) {
                notFull.add(contest);
            } else if (contest.is_contest_awarded == 0) {
                notawarded.add(contest);
            } else if (contest.is_contest_awarded == 1) {
                awarded.add(contest);
            }
        }

        java.util.Collections.sort(notFull, new Comparator<Contest>() {
            @Override
            public int compare(Contest ra1, Contest ra2) {
                return ra1.compareTo(ra2);
            }
        });

        java.util.Collections.sort(notawarded, new Comparator<Contest>() {
            @Override
            public int compare(Contest ra1, Contest ra2) {
                return ra1.compareTo(ra2);
            }
        });

        java.util.Collections.sort(awarded, new Comparator<Contest>() {
            @Override
            public int compare(Contest ra1, Contest ra2) {
                return ra1.compareTo(ra2);
            }
        });

        // Joins the three groups in order; for example two open, one unawarded and three awarded
        // entries give positions 0-1, 2 and 3-5.
        List<Contest> newList = new ArrayList<Contest>();

        for (int i = 0; i < notFull.size(); i++) {
            newList.add(notFull.get(i));
        }

        for (int i = 0; i < notawarded.size(); i++) {
            newList.add(notawarded.get(i));
        }

        for (int i = 0; i < awarded.size(); i++) {
            newList.add(awarded.get(i));
        }

        return newList;


    }

    /**
     * Implemented by the hosting activity to receive the contest tapped on the open view.
     */
    public interface OnContestSelectedListener {
        void onContestSelected(Contest contest);
    }
}
