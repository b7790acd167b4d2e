/*
 * Hosts the rewards store: a toolbar with the user's point total and a two-page pager of
 * RewardsFragment lists, AVAILABLE and MY REWARDS. onCreate builds the views and calls
 * ServerApi.getRewards. The four local broadcast receivers registered in onResume refresh every
 * page when broadcasts with the "getrewards" or "purchasereward" actions arrive, and show error
 * toasts for their _FAILED forms. A reward selected in a fragment comes back through
 * showRedeemDialog; after a points check and the user's confirmation, it is purchased through
 * ServerApi.purchaseReward. The receivers are unregistered in onPause.
 */
package menu.quor.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import garteto.Reward;
import garteto.ScreenTracker;
import garteto.ServerApi;
import androidx.fragment.app.FragmentStatePagerAdapter;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class RewardsStoreActivity extends BaseActivity implements RewardsFragment.OnRewardSelectedListener {
    //adapter for the fragments shown in the pager
    public RewardsPagerAdapter pagerAdapter;
    public ViewPagerCustomDuration viewPager;//view pager
    public TextView pointsTextView;
    public ImageView pointsStarImageView;
    public TextView toolbarTextView;


    // STATIC
    public static void refreshFragmentsFromReceiver(RewardsStoreActivity activity) {
        // Used by the receivers' onReceive methods so they go through the activity instance they
        // were created in.
        activity.refreshFragments();
    }

    /**
     * Called from the dialog's Redeem button with the reward captured when the dialog was built.
     */
    public static void redeemRewardFromDialog(RewardsStoreActivity activity, Reward reward) {
        activity.sendRedeemRequest(reward);
    }

    /**
     * Does nothing unless accessibility is enabled. It then moves accessibility focus to the title
     * and sets the points description, for example "You have 120 points available to spend".
     */
    public void updatePointsDisplay() {
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext()))
            return;

        AccessibilityUtils.requestAccessibilityFocus(toolbarTextView, this);
        AccessibilityUtils.setContentDescription(pointsTextView, "You have " + Utilities.getTextViewText(pointsTextView) + " points available to spend");
    }

    //redeem reward with server
    public final void sendRedeemRequest(Reward reward) {
        // Only sends the request; the result arrives as a "purchasereward" or
        // "purchasereward_FAILED" broadcast, handled by the receivers below.
        ServerApi api = new ServerApi(this);
        api.purchaseReward(reward.rewardid);
    }

    /**
     * Re-runs setupListView on every page fragment the pager adapter has recorded.
     */
    public final void refreshFragments() {
        pagerAdapter.refreshAll();
    }

    // RECEIVERS
    public final BroadcastReceiver getRewardsFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mGetRewardsFailedReceiver rewards activity");
            String message = intent.getStringExtra("message");
            // An absent or empty message shows no toast.
            if (message != null && !message.equalsIgnoreCase("")) {
                Utilities.showErrorToast(message);
            }
        }
    };

    /**
     * Shows the server's message, or a default text if none was given, then requests the rewards
     * again so the pages reflect the server's state.
     */
    public final BroadcastReceiver purchaseRewardFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mPurchaseRewardFailedReceiver rewards activity");
            String message = intent.getStringExtra("message");
            String errorString = "There was an error with this reward.";
            if (message != null && !message.equalsIgnoreCase("")) {
                errorString = message;
            }
            Utilities.showErrorToast(errorString);

            ServerApi api = new ServerApi(RewardsStoreActivity.this);
            api.getRewards();
        }
    };

    /**
     * Fires on "getrewards" and rebuilds every page from the refreshed data.
     */
    public final BroadcastReceiver getRewardsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mGetRewardsReceiver rewards activity");
            refreshFragmentsFromReceiver(RewardsStoreActivity.this);
        }
    };

    /**
     * Fires on "purchasereward": it rebuilds the pages and then shows the user's new point total
     * from the mediator.
     */
    public final BroadcastReceiver purchaseRewardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mPurchaseRewardReceiver rewards activity");
            refreshFragmentsFromReceiver(RewardsStoreActivity.this);
            //server value updated, update on display

            UserProfile user = AppMediator.getInstance().getUser();
            // Looked up again if the field was never set, so the update does not depend on
            // onCreate having assigned it.
            if (pointsTextView == null) {
                pointsTextView = ((TextView) findViewById(R.id.pointsTextView));
            }
            pointsTextView.setText(user.points + "");
            AccessibilityUtils.setContentDescription(pointsTextView, "You have " + Utilities.getTextViewText(pointsTextView) + " points available to spend");
        }
    };

    //== OVERRIDES ==//
    @Override
    public void onBackPressed() {
        // Back on the second page returns to the first page with the pager's animation instead of
        // leaving; only from page 0 does the activity close, with a slide-right transition.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
            return;
        }
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_store);
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        Utilities.applyStatusBarFromSettings(this);

        // The action bar's own title is blanked because the toolbarTextView below shows the title
        // instead.
        this.getSupportActionBar().setTitle("");
        //title
        toolbarTextView = findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTextView);
        toolbarTextView.setText("REWARDS STORE");

        //set pointsTextView here, and save on subsequent calls
        UserProfile user = garteto.AppMediator.getInstance().getUser();
        // Requires a user in the mediator; the total shown comes from user.points.
        pointsTextView = findViewById(R.id.pointsTextView);
        pointsTextView.setText(user.points + "");
        //menu page tab layout star icon
        pointsStarImageView = (ImageView) this.findViewById(R.id.pointsStarImageView);
        //image view icon points color
        ThemeColors.tintImage(pointsStarImageView, ThemeColors.getPointsColor());
        //points number text color
        pointsTextView.setTextColor(ThemeColors.getPointsColor());

        //initialize the view pager and the fragment adapter
        pagerAdapter = new RewardsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setScrollDurationFactor(1.3);
        // A limit of 2 with only two pages keeps both fragments alive, so refreshAll reaches both.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        //optional for increasing the tab height
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 2 dp to pixels, truncating the result: density 3.0 gives 6 px, density 1.75
        // gives 3 px.
        int pixels = (int) (2 * scale);
        tabLayout.setSelectedTabIndicatorHeight(pixels);

        //tab selected color
        ThemeColors.styleTabLayout(tabLayout);

        //try to get rewards with api call
        ServerApi api;
        // The activity is passed to ServerApi only when no rewards are cached yet; otherwise the
        // request is built with null.
        if (AppMediator.getInstance().getRewards().size() == 0) {
            api = new ServerApi(this);
        } else {
            api = new ServerApi(null);
        }

        api.getRewards();

        // Called after the points text is set, so the spoken description includes the current
        // total.
        this.updatePointsDisplay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        //unregister callback receivers
        Utilities.log("onpause menu activity");
        // Every receiver registered in onResume is removed here, so broadcasts received while
        // paused do not reach the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getRewardsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getRewardsFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseRewardReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseRewardFailedReceiver);
        ScreenTracker.complete(Analytics2.REWARDS_STORE);

    }

    @Override
    public void onResume() {
        super.onResume();
        //register callback receivers
        try {
            // Removing them first means each receiver ends up registered once even if onResume
            // runs again without onPause; failures are only logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getRewardsReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getRewardsFailedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseRewardReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseRewardFailedReceiver);
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.log("exception unregistering in rewards store activity");
        }

        // The action strings must match the ones used when the broadcasts are sent; a mismatch
        // means the pages are never refreshed.
        LocalBroadcastManager.getInstance(this).registerReceiver(getRewardsReceiver, new IntentFilter("getrewards"));
        LocalBroadcastManager.getInstance(this).registerReceiver(getRewardsFailedReceiver, new IntentFilter("getrewards_FAILED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseRewardReceiver, new IntentFilter("purchasereward"));
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseRewardFailedReceiver, new IntentFilter("purchasereward_FAILED"));
        ScreenTracker.start(Analytics2.REWARDS_STORE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A null reward does nothing. A reward costing more than the user's points gets a toast and no
     * dialog; otherwise a confirm dialog sends the purchase on Redeem.
     */
    @Override
    public void showRedeemDialog(final Reward reward) {
        Reward selectedReward = reward;
        if (selectedReward == null) {
            return;
        }

        UserProfile user = AppMediator.getInstance().getUser();

        // Equal points are enough: a reward requiring 500 can be redeemed with exactly 500, but
        // not with 499.
        if (selectedReward.points_required > user.points) {
            Utilities.showErrorToast("Sorry, you do not have enough points for this reward.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String rewardTitleText = "" + selectedReward.title;

        builder.setTitle(rewardTitleText)
                .setMessage("Redeem " + selectedReward.points_required + " points for this reward?")
                .setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        redeemRewardFromDialog(RewardsStoreActivity.this, selectedReward);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();

        // The buttons are colored in the show listener because AlertDialog.getButton returns them
        // only once the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeColors.getPositiveColor());
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeColors.getNegativeColor());
            }
        });

        // The window is set to show the soft keyboard before show() is called.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();


    }

    /**
     * A pager adapter that holds the two rewards store pages.
     */
    public class RewardsPagerAdapter extends FragmentStatePagerAdapter {
        //this array holds a ref of fragments for fast access

        public ArrayList<RewardsFragment> fragments = new ArrayList<RewardsFragment>();

        /**
         * Every fragment made by getItem or restored from saved state is added to fragments, so
         * refreshAll reaches each of them.
         */
        public RewardsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, whose positions match the titles below and the view number each
            // RewardsFragment receives.
            int numberOfPages = 2;//available, my rewards
            return numberOfPages;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: {
                    return "AVAILABLE";
                }
                case 1: {
                    return "MY REWARDS";
                }

            }

            // Only positions outside 0 and 1 get an empty title.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            RewardsFragment fragmentToSet;
            // The page position becomes the fragment's view number.
            fragmentToSet = RewardsFragment.newInstance(position);

            fragments.add(fragmentToSet);
            return fragmentToSet;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored from saved state comes back without getItem, so it is kept here too.
            Object page = super.instantiateItem(container, position);
            // The check skips fragments that getItem has already recorded, so none is added twice.
            if (!fragments.contains(page)) {
                fragments.add((RewardsFragment) page);
            }
            return page;
        }

        /**
         * Rebuilds each recorded page in turn; it relies on fragments having been filled by
         * getItem or instantiateItem.
         */
        public void refreshAll() {
            for (RewardsFragment item : fragments) {
                item.setupListView();
            }
        }
    }
}
