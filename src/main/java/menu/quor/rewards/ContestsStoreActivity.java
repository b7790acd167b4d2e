/*
 * Shows a three-tab pager of contest lists, fetches contests from the server, and lets the user
 * spend points to enter a contest. onCreate builds the toolbar, the points label and the pager,
 * then asks ServerApi for contests. Results come back as local broadcasts, which the receivers
 * registered in onResume handle until onPause. A successful fetch or entry calls refreshTabs,
 * which asks each ContestsFragment held by the adapter to rebuild its list; a successful entry
 * also rewrites the points label from the user in AppMediator. Picking a contest in a fragment
 * runs onContestSelected, which checks points, confirms in a dialog and then submits the entry.
 */
package menu.quor.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aramark.diningsidekick.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import menu.quor.home.viewpagerhelp.ViewPagerCustomDuration;

import garteto.AccessibilityUtils;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Contest;
import garteto.ScreenTracker;
import garteto.ServerApi;
import androidx.fragment.app.FragmentStatePagerAdapter;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

/**
 * Acts as the OnContestSelectedListener for its fragments. The public view and adapter fields are
 * filled in onCreate and stay null until it runs.
 */
public class ContestsStoreActivity extends BaseActivity implements ContestsFragment.OnContestSelectedListener {
    public ViewPagerCustomDuration pager;
    public ContestsPagerAdapter adapter;
    public TextView toolbarTextView;
    public TextView pointsTextView;
    public ImageView pointsStarImageView;

    /**
     * Fragments are added to the list each time getItem builds one or the pager gets one back from
     * saved state. refreshFragments acts on every fragment in that list.
     */
    public class ContestsPagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<ContestsFragment> fragments = new ArrayList<ContestsFragment>();

        public ContestsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three pages. Positions 0 to 2 match the titles below and are the values
            // handed to ContestsFragment.newInstance.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "ACTIVE";
                case 1:
                    return "COMPLETE";
                case 2:
                    return "MY CONTESTS";
            }
            // Any position outside 0 to 2 gets an empty title.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment is told which tab it serves by its position, so position 2 builds the
            // MY CONTESTS list.
            ContestsFragment fCurrent = ContestsFragment.newInstance(position);
            fragments.add(fCurrent);
            return fCurrent;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored from saved state comes back without getItem, so it is kept here too.
            Object page = super.instantiateItem(container, position);
            // A newly built page has already been added by getItem inside super.instantiateItem,
            // so the contains check keeps it from going into the list twice.
            if (!fragments.contains(page)) {
                fragments.add((ContestsFragment) page);
            }
            return page;
        }

        /**
         * Reached through refreshTabs after a contest broadcast arrives, and re-runs setupListView
         * on every fragment collected in the list.
         */
        public void refreshFragments() {
            for (ContestsFragment fragment : fragments) {
                fragment.setupListView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the ACTIVE or COMPLETE tab... Back first scrolls, with animation, to the first tab.
        // Only on the first tab does it leave the screen with a slide-out animation.
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Handles "getcontests_FAILED". It shows the message extra only when that extra is present and
     * non-empty, so a failure without a message shows nothing.
     */
    public final BroadcastReceiver mGetContestsFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mGetContestsFailedReceiver rewards activity");
            String errorMessage = intent.getStringExtra("message");
            if ((errorMessage != null) && (!errorMessage.equalsIgnoreCase(""))) {
                Utilities.showErrorToast(errorMessage);
            }
        }
    };

    public final BroadcastReceiver mSubmitEntryFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mSubmitEntryFailedReceiver rewards activity");
                String errorMessage = intent.getStringExtra("message");
                // A missing or empty message falls back to a fixed text, so a failed entry always
                // shows a toast.
                if ((errorMessage == null) || (errorMessage.equalsIgnoreCase(""))) {
                    errorMessage = "There was an error entering this contest.";
                }
                Utilities.showErrorToast(errorMessage);
                // Asks for the contests again, so the tabs are redrawn once the matching
                // "getcontests" broadcast arrives.
                new ServerApi(ContestsStoreActivity.this).getContests();
        }
    };

    public final BroadcastReceiver mGetContestsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mGetContestsReceiver rewards activity");
            // Handles "getcontests" by redrawing every tab's list.
            refreshContests(ContestsStoreActivity.this);
        }
    };

    public final BroadcastReceiver mSubmitEntryGetContestsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles "submitcontestentry": the entry went through, so both the lists and the
            // points balance are redrawn.
            Utilities.log("received callback from mSubmitEntryGetContestsReceiver rewards activity");

            refreshContests(ContestsStoreActivity.this);

            // If the field was never set, the label is found again by id rather than failing on
            // null.
            if (pointsTextView == null) {
                pointsTextView = (TextView)findViewById(R.id.pointsTextView);
            }
            // The label is rewritten from the user's points in AppMediator, and the spoken
            // description is built from that text; for example, 80 gives "You have 80 points
            // available to spend".
            pointsTextView.setText(""+AppMediator.getInstance().getUser().points);
            String pointsText = "You have " + Utilities.getTextViewText(pointsTextView) + " points available to spend";
            AccessibilityUtils.setContentDescription(pointsTextView, pointsText);
        }
    };

    public void refreshPoints() {
        // Only has an effect while accessibility is on; otherwise the label keeps no spoken
        // description from here.
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            return;
        }

        // Moves accessibility focus to the toolbar title before the points description is set.
        AccessibilityUtils.requestAccessibilityFocus(toolbarTextView, this);

        String pointsText = "You have " + Utilities.getTextViewText(pointsTextView)+ " points available to spend";
        AccessibilityUtils.setContentDescription(pointsTextView, pointsText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contests_store);
        // Applies the theme colors to the whole content view, right after the layout is inflated.
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utilities.applyStatusBarFromSettings(ContestsStoreActivity.this);
        getSupportActionBar().setTitle("");
        toolbarTextView = (TextView)findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTextView);
        toolbarTextView.setText("CONTESTS");

        UserProfile user = AppMediator.getInstance().getUser();
        pointsTextView = (TextView)findViewById(R.id.pointsTextView);
        // The empty-string prefix turns the int into text. Passing a bare int to setText would be
        // read as a string resource id.
        pointsTextView.setText("" + user.points);

        pointsStarImageView = (ImageView)findViewById(R.id.pointsStarImageView);
        ThemeColors.tintImage(pointsStarImageView, ThemeColors.getPrimaryColor());
        pointsTextView.setTextColor(ThemeColors.getPrimaryColor());

        // Pager adapter
        adapter = new ContestsPagerAdapter(getSupportFragmentManager());
        pager = (ViewPagerCustomDuration) findViewById(R.id.pager);
        // A factor of 1.3 slows tab-change scrolls. An offscreen limit of 2 keeps all three pages
        // alive from any position.
        pager.setScrollDurationFactor(1.3);
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Creates one tab per adapter page, titled from getPageTitle.
        tabLayout.setupWithViewPager(pager);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = metrics.density;
        // Sets the indicator to 3 dp in pixels, truncated to an int; for example, density 1.5
        // gives 4.5, which becomes 4 px.
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * scale));
        ThemeColors.styleTabLayout(tabLayout);

        ServerApi api = null;
        // The activity is passed to ServerApi only when AppMediator holds no contests yet; with a
        // cached list it gets null instead. The fetch is made either way.
        if (AppMediator.getInstance().getContests().size() == 0) {
            api = new ServerApi(ContestsStoreActivity.this);
        } else {
            api = new ServerApi(null);
        }
        api.getContests();

        refreshPoints();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Static entry point used by the receivers; it only forwards to refreshTabs on the given
     * activity.
     */
    public static void refreshContests(ContestsStoreActivity activity) {
        activity.refreshTabs();
    }

    /**
     * Static entry point used by the confirm dialog; it only forwards to enterContest.
     */
    public static void enterContestFromDialog(ContestsStoreActivity activity, Contest contest) {
        activity.enterContest(contest);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.log("onpause menu activity");
        // Undoes the four registrations made in onResume, so no broadcast reaches this screen
        // while it is paused.
        LocalBroadcastManager.getInstance(ContestsStoreActivity.this).unregisterReceiver(mGetContestsReceiver);
        LocalBroadcastManager.getInstance(ContestsStoreActivity.this).unregisterReceiver(mGetContestsFailedReceiver);
        LocalBroadcastManager.getInstance(ContestsStoreActivity.this).unregisterReceiver(mSubmitEntryGetContestsReceiver);
        LocalBroadcastManager.getInstance(ContestsStoreActivity.this).unregisterReceiver(mSubmitEntryFailedReceiver);

        // Closes the screen-time span that onResume opened with ScreenTracker.start.
        ScreenTracker.complete(Analytics2.CONTESTS);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Removing the receivers before registering them again keeps each one registered at
            // most once, so a broadcast is not handled twice.
            LocalBroadcastManager.getInstance(ContestsStoreActivity.this).unregisterReceiver(mGetContestsReceiver);
            LocalBroadcastManager.getInstance(ContestsStoreActivity.this).unregisterReceiver(mGetContestsFailedReceiver);
            LocalBroadcastManager.getInstance(ContestsStoreActivity.this).unregisterReceiver(mSubmitEntryGetContestsReceiver);
            LocalBroadcastManager.getInstance(ContestsStoreActivity.this).unregisterReceiver(mSubmitEntryFailedReceiver);
        } catch(Exception e) {
            Utilities.logException(e);
            Utilities.log("exception unregistering in rewards store activity");
        }

        // These four actions are fetch success, fetch failure, entry success and entry failure;
        // each goes to its own receiver above.
        LocalBroadcastManager.getInstance(ContestsStoreActivity.this).registerReceiver(mGetContestsReceiver, new IntentFilter("getcontests"));
        LocalBroadcastManager.getInstance(ContestsStoreActivity.this).registerReceiver(mGetContestsFailedReceiver, new IntentFilter("getcontests_FAILED"));
        LocalBroadcastManager.getInstance(ContestsStoreActivity.this).registerReceiver(mSubmitEntryGetContestsReceiver, new IntentFilter("submitcontestentry"));
        LocalBroadcastManager.getInstance(ContestsStoreActivity.this).registerReceiver(mSubmitEntryFailedReceiver, new IntentFilter("submitcontestentry_FAILED"));

        ScreenTracker.start(Analytics2.CONTESTS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onContestSelected(final Contest contest) {
        // A null selection is ignored.
        if (contest == null) {
            return;
        }
        // The entry is refused only when the cost is strictly greater than the balance. For
        // example, a cost of 50 with 30 points shows the toast, while 50 with 50 points goes on to
        // the dialog.
        if (contest.points_per_entry > AppMediator.getInstance().getUser().points) {
            Utilities.showErrorToast("Sorry, you do not have enough points to enter this contest.");
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContestsStoreActivity.this);
        dialogBuilder.setTitle(contest.title + "");
        dialogBuilder.setMessage(
                "Enter this contest for " + contest.points_per_entry + " points?");
        dialogBuilder.setPositiveButton("Enter",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming submits the entry; its result arrives later as a
                        // "submitcontestentry" or "submitcontestentry_FAILED" broadcast.
                        enterContestFromDialog(ContestsStoreActivity.this, contest);
                    }
                });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        // AlertDialog creates its buttons only when the dialog is shown, so the colors are set in
        // onShow, where getButton returns them.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button negativeLink = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeLink.setTextColor(ThemeColors.getNegativeColor());
                Button positiveLink = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveLink.setTextColor(ThemeColors.getPositiveColor());
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public final void enterContest(Contest contest) {
        ServerApi api = new ServerApi(ContestsStoreActivity.this);
        // Sends only the contest's id. The lists and points change only when the success broadcast
        // arrives.
        api.submitContestEntry(contest.contestid);
    }

    public final void refreshTabs() {
        // Redraws all contest tabs from the fragments the adapter has collected.
        adapter.refreshFragments();
    }
}
