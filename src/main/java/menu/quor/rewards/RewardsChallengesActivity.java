/*
 * Shows the user's challenges in two tabs, Active and Completed, with counts in the tab titles. It
 * also routes each challenge action from ChallengesFragment to the matching screen. onCreate sets
 * up the toolbar, the points label and the pager, then asks ServerApi for challenges. The
 * "getchallenges" broadcast, received between onResume and onPause, leads to refreshTabTitles.
 * That method recomputes both titles from the challenges in AppMediator, writes them onto the
 * tabs, has each ChallengesFragment held by the adapter rebuild its list, and restyles the tab
 * layout. Counts are worked out again on every getPageTitle call rather than stored.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aramark.diningsidekick.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import menu.quor.home.viewpagerhelp.ViewPagerCustomDuration;
import menu.quor.more.ReferralActivity;
import menu.quor.more.paymentmethods.PaymentMethodsActivity;
import menu.quor.profile.ProfileActivity;

import garteto.AccessibilityUtils;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Challenge;
import garteto.FeatureFlags;
import garteto.ScreenTracker;
import garteto.ServerApi;
import androidx.fragment.app.FragmentStatePagerAdapter;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

/**
 * Acts as the OnChallengeActionListener for its fragments. Each callback either opens another
 * screen or, for a disabled account, shows a dialog.
 */
public class RewardsChallengesActivity extends BaseActivity implements ChallengesFragment.OnChallengeActionListener {
    public ViewPagerCustomDuration pager;
    public ChallengesPagerAdapter adapter;
    public TextView toolbarTextView;
    public TextView pointsTextView;
    public ImageView pointsStarImageView;
    /**
     * Assigned in onCreate before setupWithViewPager. getPageTitle styles it, and refreshTabTitles
     * checks it for null before writing titles.
     */
    public TabLayout tabLayout;

    @Override
    public void onAddProfilePicRequested() {
        // Opens the profile screen with the shouldSlideBack extra set, and slides it in from the
        // right.
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("shouldSlideBack", true);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onAddPaymentMethodRequested() {
        // Stops here for a disabled account, where is_disabled is 1. The user gets the dialog
        // instead of the payment screen.
        if (AppMediator.getInstance().getUser().is_disabled == 1) {
            showAccountDisabledDialog();
            return;
        }
        Intent i = new Intent(this, PaymentMethodsActivity.class);
        // Opens the payment methods screen with the fromCheckout extra set.
        i.putExtra("fromCheckout", true);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void refreshPoints() {
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            return;
        }

        AccessibilityUtils.requestAccessibilityFocus(toolbarTextView, this);

        // The spoken text is built from the label's current text, for example "You have 120
        // points".
        String pointsText = "You have " + Utilities.getTextViewText(pointsTextView)+ " points";
        AccessibilityUtils.setContentDescription(pointsTextView, pointsText);
    }

    public final void showAccountDisabledDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Account Disabled");
        dialogBuilder.setMessage("Please contact support.");
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so back presses and outside touches do not close it; only the Ok button
        // dismisses it.
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }


    public class ChallengesPagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<ChallengesFragment> fragments = new ArrayList<ChallengesFragment>();

        public ChallengesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two pages: position 0 is Active and position 1 is Completed.
            return 2;
        }

        public final int countActive() {
            int count = 0;
            // With a null or empty challenge list, the count stays 0 and the tab title gets no
            // suffix.
            if ((AppMediator.getInstance().getChallenges() != null) &&
                    (AppMediator.getInstance().getChallenges().size() != 0))
            {
                List<Challenge> activeChallenges = new ArrayList<Challenge>();
                for (Challenge c : AppMediator.getInstance().getChallenges()) {
                    // Builds a new list of clones, so the list passed to filterAndSortChallenges
                    // is not the one AppMediator returns.
                    activeChallenges.add(c.clone());
                }

                ChallengesFragment.filterAndSortChallenges(activeChallenges);
                // Counts the rows the Active tab shows, which leaves RATEAPP out unless the
                // user's registration_type is "S".
                UserProfile user = AppMediator.getInstance().getUser();
                for (Challenge c : activeChallenges) {
                    // Example: four challenges remain after filtering and one of them is RATEAPP.
                    // With registration_type "E" the count is 3; with "S", or with no user, it is
                    // 4.
                    if (!c.challengekey.equalsIgnoreCase("RATEAPP") || user == null || user.registration_type.equalsIgnoreCase("S")) {
                        count++;
                    }
                }
            }
            return count;
        }

        public final int countCompleted() {
            int count = 0;
            if ((AppMediator.getInstance().getChallenges() != null) &&
                    (AppMediator.getInstance().getChallenges().size() != 0)) {

                // Counts over the raw list with no filtering. A challenge counts only when it is
                // both enabled (is_disabled 0) and completed (is_completed 1).
                for (int i = 0; i < AppMediator.getInstance().getChallenges().size(); i++) {
                    Challenge challengeCurrent = AppMediator.getInstance().getChallenges().get(i);
                    if ((challengeCurrent.is_disabled == 0) && (challengeCurrent.is_completed == 1)) {
                        count++;
                    }
                }
            }
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int activeCount = countActive();
            int completedCount = countCompleted();
            // Each suffix appears only when its count is above zero; for example, 3 active gives
            // "Active (3)", while 0 completed gives plain "Completed".
            String activeText = ((activeCount > 0) ? (" (" + activeCount + ")") : "");
            String completedText = ((completedCount > 0) ? (" (" + completedCount + ")") : "");
            String title = "";
            switch (position) {
                case 0:
                    title = "Active" + activeText;
                    break;
                case 1:
                    title = "Completed" + completedText;
                    break;
            }
            // Styles the tab layout on every title request, including while TabLayout builds its
            // tabs from the adapter.
            ThemeColors.styleTabLayout(tabLayout);
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            ChallengesFragment fCurrent = ChallengesFragment.newInstance(position);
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
                fragments.add((ChallengesFragment) page);
            }
            return page;
        }

        public void refreshFragments() {
            for (ChallengesFragment fragment : fragments) {
                fragment.setupListView();
            }
            // Restyles the tabs once all lists have been rebuilt.
            refreshTabLayout();
        }

    }

    public void refreshTabLayout()
    {
        // Looks the tab layout up by id instead of using the field.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ThemeColors.styleTabLayout(tabLayout);
    }

    public final BroadcastReceiver mGetChallengesFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mGetChallengesFailedReceiver rewards activity");
            String errorMessage = intent.getStringExtra("message");
            // Handles "getchallenges_FAILED". It shows the message extra only when that extra is
            // present and non-empty.
            if ((errorMessage != null) && (!errorMessage.equalsIgnoreCase(""))) {
                Utilities.showErrorToast(errorMessage);
            }
        }
    };

    public final BroadcastReceiver mGetChallengesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mGetChallengesReceiver rewards activity");
            // Handles "getchallenges" by recomputing the titles and redrawing both lists.
            refreshChallenges(RewardsChallengesActivity.this);
        }
    };

    public static void refreshChallenges(RewardsChallengesActivity activity) {
        activity.refreshTabTitles();
    }

    public final void refreshTabTitles() {
        CharSequence activeTitle = adapter.getPageTitle(0);
        CharSequence completedTitle = adapter.getPageTitle(1);
        // The titles are written onto the tabs directly, because the tab layout was set up with
        // autoRefresh off and does not repopulate itself when the adapter changes. The guard skips
        // this unless exactly two tabs exist.
        if ((activeTitle != null) && (completedTitle != null) && (tabLayout != null) && (tabLayout.getTabCount() == 2)) {
            tabLayout.getTabAt(0).setText(activeTitle);
            tabLayout.getTabAt(1).setText(completedTitle);
        }

        adapter.refreshFragments();

        // Notifies the pager after the fragments are refreshed, so it checks its pages against the
        // adapter again.
        adapter.notifyDataSetChanged();
    }

    public static void onChallengesLoaded(List<Challenge> challenges) {}

    @Override
    public void onContestEntryRequested() {
        // Opens the contests screen, sliding in from the right.
        startActivity(new Intent(RewardsChallengesActivity.this, ContestsStoreActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onReferFriendRequested() {
        Intent referralIntent = new Intent(this, ReferralActivity.class);
        referralIntent.putExtra("shouldSlideBack", true);
        startActivity(referralIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // Back first scrolls, with animation, to the Active tab. Only on that tab does it leave
        // the screen with a slide-out animation.
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_rewards_challenges);
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utilities.applyStatusBarFromSettings(RewardsChallengesActivity.this);
        getSupportActionBar().setTitle("");
        toolbarTextView = (TextView)findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTextView);
        toolbarTextView.setText("CHALLENGES");

        UserProfile user = AppMediator.getInstance().getUser();
        pointsTextView = (TextView)findViewById(R.id.pointsTextView);
        pointsStarImageView = (ImageView)findViewById(R.id.pointsStarImageView);
        // The empty-string prefix turns the int into text. Passing a bare int to setText would be
        // read as a string resource id.
        pointsTextView.setText("" + user.points);

        ThemeColors.tintImage(pointsStarImageView, ThemeColors.getPrimaryColor());
        pointsTextView.setTextColor(ThemeColors.getPrimaryColor());

        // The label and its star icon are passed to FeatureFlags.hideIfPointsDisabled.
        FeatureFlags.hideIfPointsDisabled(pointsTextView);
        FeatureFlags.hideIfPointsDisabled(pointsStarImageView);

        // Pager adapter
        adapter = new ChallengesPagerAdapter(getSupportFragmentManager());
        pager = (ViewPagerCustomDuration) findViewById(R.id.pager);
        pager.setScrollDurationFactor(1.3);
        // A factor of 1.3 slows tab-change scrolls. An offscreen limit of 2 is above the two
        // pages, so both stay alive.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The false argument turns off automatic tab rebuilding; refreshTabTitles instead sets the
        // titles by hand.
        tabLayout.setupWithViewPager(pager, false);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = metrics.density;
        // Sets the indicator to 3 dp in pixels, truncated to an int; for example, density 2.0
        // gives 6 px.
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * scale));
        ThemeColors.styleTabLayout(tabLayout);

        ServerApi api = null;
        // The activity is passed to ServerApi only when no challenges are cached; with a non-empty
        // list it gets null. The fetch is made either way.
        if ((AppMediator.getInstance().getChallenges() != null) && (AppMediator.getInstance().getChallenges().size() != 0)) {
            api = new ServerApi(null);
        } else {
            api = new ServerApi(RewardsChallengesActivity.this);
        }
        api.getChallenges();

        refreshPoints();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.log("onpause challenges activity");
        // Undoes the two registrations from onResume and closes the screen-time span opened there.
        LocalBroadcastManager.getInstance(RewardsChallengesActivity.this).unregisterReceiver(mGetChallengesReceiver);
        LocalBroadcastManager.getInstance(RewardsChallengesActivity.this).unregisterReceiver(mGetChallengesFailedReceiver);

        ScreenTracker.complete(Analytics2.CHALLENGES);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Removing the receivers before registering them again keeps each one registered at
            // most once, so a broadcast is not handled twice.
            LocalBroadcastManager.getInstance(RewardsChallengesActivity.this).unregisterReceiver(mGetChallengesReceiver);
            LocalBroadcastManager.getInstance(RewardsChallengesActivity.this).unregisterReceiver(mGetChallengesFailedReceiver);
        } catch(Exception e) {
            Utilities.logException(e);
            Utilities.log("exception unregistering in rewards challenges activity");
        }

        // "getchallenges" goes to the success receiver and "getchallenges_FAILED" goes to the
        // failure receiver.
        LocalBroadcastManager.getInstance(RewardsChallengesActivity.this).registerReceiver(mGetChallengesReceiver, new IntentFilter("getchallenges"));
        LocalBroadcastManager.getInstance(RewardsChallengesActivity.this).registerReceiver(mGetChallengesFailedReceiver, new IntentFilter("getchallenges_FAILED"));

        ScreenTracker.start(Analytics2.CHALLENGES);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
