/*
 * Shows one list of reward challenges, chosen by the view number in the fragment's arguments. View
 * 0 lists open challenges, cut down so each type keeps one entry, or for type 0 one entry per
 * challenge key, with the lowest target_occurrences. View 1 lists completed challenges in
 * descending completed_datetime order. setupListView reads the challenges from the AppMediator
 * singleton, rebuilds items and hands them to the ChallengeAdapter. Tapping a row on view 0 routes
 * by challenge key either to openAppRating or to a callback on the host activity, which onAttach
 * requires to implement OnChallengeActionListener.
 */
package menu.quor.rewards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import garteto.Analytics;
import garteto.AppMediator;
import garteto.Challenge;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

import singletons.MyApplication;

public class ChallengesFragment extends Fragment {
    static final String ARG_VIEWNUMBER = "view_number";
    /**
     * Set by a handled row tap and cleared 1000 ms later, so repeated taps in that window are
     * ignored.
     */
    public boolean clickLocked = false;
    public ListView listView;
    public ChallengeAdapter adapter;
    public List<Challenge> challenges;
    /**
     * Rows given to the adapter; filled in place by setupListView once it exists, so the list the
     * adapter was built with stays current.
     */
    public ArrayList<Object> items;
    /**
     * 0 selects open challenges and 1 completed ones; read from the arguments in onCreateView.
     */
    public int viewNumber;

    public int tabIndex = 0;

    /**
     * Host activity, set in onAttach and cleared in onDetach; dispatchChallengeAction calls it
     * without a null check.
     */
    public OnChallengeActionListener listener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon
     * screen orientation changes).
     */
    public ChallengesFragment() {
    }

    /**
     * The view number goes into the arguments Bundle rather than a field, so the fragment manager
     * can recreate the fragment with the same value.
     */
    public static ChallengesFragment newInstance(int viewNumber) {
        ChallengesFragment fragment = new ChallengesFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_VIEWNUMBER, viewNumber);
        fragment.setArguments(b);
        return fragment;

    }

    /**
     * Works in place on the caller's list in three passes: drop completed or disabled entries,
     * sort by type, then remove duplicates. Worked example: two type 3 entries with targets 5 and
     * 3 sort together; at j = 0 the later target 3 is lower, so the target 5 entry is removed, j
     * steps back and the lone target 3 entry remains. With equal targets the later entry is
     * removed.
     */
    public static void filterAndSortChallenges(List<Challenge> items) {
        //if these 2 objects are the same type
        //keep the one with the lowest target occurrences

        int i = 0;
        // When an entry is removed, i is decremented before the increment, so the element shifted
        // into slot i is still checked.
        while (i < items.size()) {
            Challenge c0 = items.get(i);
            if (c0.is_completed == 1 || c0.is_disabled == 1) {
                if (i >= 0 && i < items.size()) {
                    items.remove(i);
                    i--;
                }
            }
            i++;
        }

        //now sort them
        Collections.sort(items, new Comparator<Challenge>() {
            @Override
            public int compare(Challenge ra1, Challenge ra2) {
                // Ascending by type; Collections.sort is stable, so entries of one type keep their
                // prior relative order and ties in the next pass favour the earlier one.
                return ra1.type - ra2.type;
            }
        });

        int j = 0;
        int insideIterator = 0;

        // After the sort all entries of one type are adjacent, so each entry only needs comparing
        // with the ones after it.
        for (j = 0; j < items.size(); j++) {
            Challenge c0 = items.get(j);
            boolean foundMatch = false;
            // Scans forward from j + 1 and stops at the first entry of another type, which sets
            // foundMatch.
            for (insideIterator = j + 1; insideIterator < items.size() && !foundMatch;
                 insideIterator++) {

                if (insideIterator < items.size()) {
                    Challenge c1 = items.get(insideIterator);
                    if (c1.type == c0.type) {
                        // Type 0 entries are treated as duplicates only when their challenge keys
                        // match; type 0 entries with other keys are left alone, and the scan moves
                        // on.
                        if (c0.type == 0) {
                            //only check for keys that are the same
                            //check target occurrences here
                            if (c0.challengekey.equals(c1.challengekey)) {
                                // The entry at j has the lower or equal target, so the later one
                                // goes; insideIterator steps back because the next element shifted
                                // into its slot.
                                if (c1.target_occurrences >= c0.target_occurrences) {
                                    items.remove(c1);
                                    if (insideIterator >= j) {
                                        insideIterator--;
                                    }
                                } else {
                                    items.remove(c0);
                                    // Stepping back so the element shifted into slot j, also
                                    // slot 0, gets checked next.
                                    j--;
                                    break;
                                }
                            }
                        } else {
                            //check target occurrences here
                            if (c1.target_occurrences >= c0.target_occurrences) {
                                // Non-zero types are compared by type alone, whatever their keys,
                                // keeping the lower target in the same way as the type 0 branch.
                                items.remove(c1);
                                if (insideIterator >= j) {
                                    insideIterator--;
                                }
                            } else {
                                // The later entry has the lower target, so the entry at j is
                                // dropped and j is rescanned, as in the type 0 branch.
                                items.remove(c0);
                                j--;
                                break;
                            }
                        }
                    } else {
                        // Reaching a different type ends the scan for this j, because the sort
                        // placed all equal types before it.
                        foundMatch = true;
                    }
                }

            }

        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from calling into an activity it no
        // longer belongs to.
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
     * Rebuilds the rows from the mediator's current challenges and pushes them to the adapter if
     * one exists. onCreateView calls it before the adapter is built, and the whole body is inside
     * a catch that discards any exception.
     */
    public void setupListView() {
        try {

            // With no challenge data at all, the list is replaced by an empty one.
            if (AppMediator.getInstance().getChallenges() == null) {
                items = new ArrayList<Object>();
                adapter.setItems(items);
                return;
            }

            // Any other view number leaves challenges as it was from the previous call.
            if (viewNumber == 0) {
                challenges = getAvailableChallenges();
            } else if (viewNumber == 1) {
                challenges = getCompletedChallenges();
            }

            Utilities.log("fragment menu - setuplistview called - view#" + viewNumber);

            // Clearing rather than replacing keeps the list object that the adapter already holds.
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }

            UserProfile user = AppMediator.getInstance().getUser();

            // The RATEAPP row, matched without regard to case, is left out when a user exists
            // whose registration type is not S, again ignoring case. It is shown when there is no
            // user.
            for (int i = 0; i < challenges.size(); i++) {
                Challenge challenge = challenges.get(i);
                if (challenge.challengekey.equalsIgnoreCase("RATEAPP")
                        && user != null && !user.registration_type.equalsIgnoreCase("S")) {
                    //skip the rate app challenge unless the registration type is S
                } else {
                    items.add(challenge);
                }
            }


            // On the first call from onCreateView the adapter is still null, and the list built
            // here is then passed to its constructor.
            if (adapter != null) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Attaching to a context that does not implement OnChallengeActionListener fails at once
        // with a RuntimeException.
        if (activity instanceof OnChallengeActionListener) {
            listener = (OnChallengeActionListener) activity;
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
        View view = inflater.inflate(R.layout.fragment_rewards_challenges,
                container, false);

        ThemeColors.applyTheme(view);
//		Set the adapter
        listView = (ListView) view.findViewById(R.id.list);
        // Doubling the default scroll friction makes flings stop sooner.
        listView.setFriction(ViewConfiguration.getScrollFriction() * 2);

        // Retrieve which list this fragment shows
        viewNumber = getArguments().getInt(
                ARG_VIEWNUMBER);

        // viewNumber must be read first, since setupListView uses it to pick the list.
        setupListView();

        // Built over the items list that setupListView just filled.
        adapter = new ChallengeAdapter(
                getActivity(),
                items,
                viewNumber);

        listView.setAdapter(adapter);


        // Set OnItemClickListener so we can be notified on item clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // A second tap within the lock window is ignored without reading the row.
                if (clickLocked)
                    return;
                clickLocked = true;

                Challenge item = (Challenge) adapter.getItem(position);
                handleChallengeClick(item);

                // The unlock is posted to the tapped row view's message queue and runs after 1000
                // ms.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 1000);

            }

        });

        return view;
    }

    /**
     * Taps on the completed view (view 1) are logged and ignored.
     */
    public final void handleChallengeClick(Challenge challenge) {
        Utilities.log("View num clicked is = " + viewNumber);

        // Only handle if the fragment is on the available tab
        if (viewNumber != 0) return;

        dispatchChallengeAction(challenge);
    }

    /**
     * Starts the action that belongs to an open challenge.
     */
    public final void dispatchChallengeAction(Challenge challenge) {
        // Completed or disabled challenges are never dispatched.
        if (challenge.is_completed != 0 || challenge.is_disabled != 0) return;

        // challenge.type is used as an ordinal of ChallengeType, so it must lie within the enum's
        // range or the array lookup throws.
        ChallengeAdapter.ChallengeType challengeType = ChallengeAdapter.ChallengeType.values()[challenge.type];
        // Only the c_none, c_numberOfReferrals and c_numberOfContestEntries types lead to an
        // action; other types do nothing.
        boolean isHandled = challenge.is_completed == 0 && (challengeType == ChallengeAdapter.ChallengeType.c_none ||
                challengeType == ChallengeAdapter.ChallengeType.c_numberOfReferrals ||
                challengeType == ChallengeAdapter.ChallengeType.c_numberOfContestEntries);

        if (!isHandled) return;

        // Checked in this order and the first match wins. The first three keys must match exactly,
        // while REFERFRIEND and CONTESTENTRY only need to appear somewhere in the key; an
        // unmatched key does nothing.
        if (challenge.challengekey.equals("ADDPAYMENTMETHOD")) {
            listener.onAddPaymentMethodRequested();
        } else if (challenge.challengekey.equals("RATEAPP")) {
            openAppRating();
        } else if (challenge.challengekey.equals("ADDPROFILEPIC")) {
            listener.onAddProfilePicRequested();
        } else if (challenge.challengekey.contains("REFERFRIEND")) {
            listener.onReferFriendRequested();
        } else if (challenge.challengekey.contains("CONTESTENTRY")) {
            listener.onContestEntryRequested();
        }
    }

    public final Intent buildMarketIntent(String uriPrefix) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(String.format("%s?id=%s", uriPrefix, MyApplication.getAppContext().getPackageName()))
        );
        // NO_HISTORY keeps the store page out of the back stack once left, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        );
        return intent;
    }

    /**
     * Takes challenges that are neither disabled nor completed, then dedupes and sorts them
     * through filterAndSortChallenges. An absent mediator list yields an empty result.
     */
    public final List<Challenge> getAvailableChallenges() {
        List<Challenge> all = new ArrayList<Challenge>();
        if (AppMediator.getInstance().getChallenges() != null) {
            for (int i = 0; i < AppMediator.getInstance().getChallenges().size(); i++) {
                Challenge challenge = AppMediator.getInstance().getChallenges().get(i);
                //skip disabled or completed items
                if (challenge.is_disabled == 0 && challenge.is_completed == 0) {
                    all.add(challenge);
                }
            }
        }

        filterAndSortChallenges(all);
        return all;

    }

    /**
     * Keeps only challenges that are completed and not disabled, and returns an empty list when
     * the mediator has none.
     */
    public final List<Challenge> getCompletedChallenges() {
        List<Challenge> all = new ArrayList<Challenge>();
        if (AppMediator.getInstance().getChallenges() != null) {
            for (int i = 0; i < AppMediator.getInstance().getChallenges().size(); i++) {
                Challenge challenge = AppMediator.getInstance().getChallenges().get(i);
                if (!(challenge.is_disabled == 0 && challenge.is_completed == 1))
                    continue;
                all.add(challenge);
            }
        }

        // Arguments are swapped (ra2 before ra1), so the order follows completed_datetime's
        // compareTo in reverse.
        Collections.sort(all, new Comparator<Challenge>() {
            @Override
            public int compare(Challenge ra1, Challenge ra2) {
                return ra2.completed_datetime.compareTo(ra1.completed_datetime);
            }
        });
        return all;

    }

    /**
     * Logs a ratedapp analytics event, then opens the store listing for this app and reports the
     * rating through ServerApi.rateApp.
     */
    public void openAppRating() {
        ServerApi api = new ServerApi(null);

        Analytics.logEvent("ratedapp", getActivity());

        // The market scheme is tried first; if no installed app handles it, startActivity throws
        // ActivityNotFoundException.
        try {
            Intent intent = buildMarketIntent("market://details");
            startActivity(intent);
            api.rateApp();
        } catch (android.content.ActivityNotFoundException anfe) {
            // Falls back to the web listing URL. rateApp runs only after a startActivity call
            // returns, and a failure here is not caught.
            Utilities.logException(anfe);
            Intent intent = buildMarketIntent("http://play.google.com/store/apps/details");
            startActivity(intent);
            api.rateApp();
        }

    }

    /**
     * Must be implemented by the activity hosting the fragment; each method matches one challenge
     * key routed by dispatchChallengeAction.
     */
    public interface OnChallengeActionListener {
        void onAddPaymentMethodRequested();

        void onAddProfilePicRequested();

        void onReferFriendRequested();

        void onContestEntryRequested();
    }
}
