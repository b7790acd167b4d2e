/*
 * Shows a three-page "how it works" walkthrough in a pager, with a row of dot indicators. onCreate
 * builds the pager and calls createDots, which makes one dot per adapter page and highlights the
 * first. Because the activity is the pager's page-change listener, onPageSelected then resets
 * every dot and highlights the dot of the new page. Each page is a HowPageFragment numbered from
 * 1.
 */
package menu.quor.rewards;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import menu.quor.home.viewpagerhelp.ViewPagerCustomDuration;

import garteto.AccessibilityUtils;
import garteto.Analytics;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.core.content.ContextCompat;
import garteto.EditTextStyler;
import garteto.ScreenTracker;
import androidx.fragment.app.FragmentStatePagerAdapter;
import garteto.ThemeColors;
import garteto.Utilities;
import androidx.viewpager.widget.ViewPager;

public class RewardsHowActivity extends BaseActivity implements HowPageFragment.HowPageListener, ViewPager.OnPageChangeListener {
    public ViewPagerCustomDuration pager;
    public HowPagerAdapter adapter;
    public TextView toolbarTextView;
    public LinearLayout dotsLayout;
    public ImageView[] dots;
    /**
     * Set in createDots from the adapter count; it bounds the loops over dots.
     */
    public int pageCount;

    public class HowPagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<HowPageFragment> fragments = new ArrayList<HowPageFragment>();

        public HowPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Three pages, so createDots makes three dots.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "HOW IT WORKS";
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are numbered from 1, so position 0 builds page 1 and position 2 builds page 3.
            HowPageFragment fCurrent = HowPageFragment.newInstance(position + 1);
            fragments.add(fCurrent);
            return fCurrent;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen from any page, with a slide-out animation.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void focusTitleForAccessibility() {
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            return;
        }

        AccessibilityUtils.requestAccessibilityFocus(toolbarTextView, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_how);
        Utilities.applyStatusBarFromSettings(RewardsHowActivity.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbarTextView = (TextView)findViewById(R.id.toolbarTextView);
        toolbarTextView.setText("HOW IT WORKS");
        ThemeColors.styleToolbarTitle(toolbarTextView);

        AppMediator.getInstance().getUser();

        dotsLayout = (LinearLayout)findViewById(R.id.viewPagerCountDots);

        // Pager adapter
        adapter = new HowPagerAdapter(getSupportFragmentManager());
        pager = (ViewPagerCustomDuration) findViewById(R.id.pager);
        pager.setScrollDurationFactor(1.3);
        // A limit of 10 is above the three pages, so every page stays alive.
        pager.setOffscreenPageLimit(10);
        pager.setAdapter(adapter);
        // Registers this activity for page changes, which onPageSelected uses to move the
        // highlight.
        pager.addOnPageChangeListener(RewardsHowActivity.this);

        createDots();

        // Logs the "viewed_rewardshowitworks" event once for each onCreate.
        Analytics.logEvent("viewed_rewardshowitworks", RewardsHowActivity.this);

        focusTitleForAccessibility();

        // Runs after the dots are added, so they are part of the view tree passed to applyTheme.
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));
    }

    public final void createDots()
    {
        pageCount = adapter.getCount();
        // Must run after the adapter is set, because the dot count comes from adapter.getCount.
        dots = new ImageView[pageCount];
        for(int i=0; i<pageCount; i++) {
            dots[i] = new ImageView(RewardsHowActivity.this);

            dots[i].setImageDrawable(ContextCompat.getDrawable(RewardsHowActivity.this, R.drawable.pager_nonselecteditem_dot_bucket));
            // The margin is 24 px on each side, so neighbouring dots end up 48 px apart.
            int offsetFromEdge = 24;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(offsetFromEdge, 0, offsetFromEdge, 0);

            dotsLayout.addView(dots[i], params);
        }
        // The first page is shown at start, so its dot is highlighted here.
        highlightDot(0);
    }

    public final void highlightDot(int index)
    {
        // The index must lie between 0 and pageCount - 1. It sets the selected drawable and then
        // marks the dot with EditTextStyler.markSelected.
        dots[index].setImageDrawable(ContextCompat.getDrawable(RewardsHowActivity.this, R.drawable.pager_selecteditem_dot_bucket3));
        EditTextStyler.markSelected(dots[index]);
    }

    @Override
    public void onPause() {
        super.onPause();

        ScreenTracker.complete(Analytics2.HOW_IT_WORKS);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker.start(Analytics2.HOW_IT_WORKS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Resets every dot to the unselected drawable and clears any color filter on it, so only
        // the dot picked next is highlighted.
        for(int i=0; i<pageCount; i++) {
            dots[i].setImageDrawable(ContextCompat.getDrawable(RewardsHowActivity.this, R.drawable.pager_nonselecteditem_dot_bucket));
            dots[i].clearColorFilter();
        }

        // Logs the 1-based page number, so position 0 is logged as page 1.
        Utilities.log("page changed to "+(position + 1));
        highlightDot(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
