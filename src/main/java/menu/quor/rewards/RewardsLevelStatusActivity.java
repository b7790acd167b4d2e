/*
 * Shows the user's current and next rewards level above a list of the ways the user can earn
 * points. onCreate reads the user from AppMediator and labels the header with challenges_level and
 * challenges_level + 1. loadItems chooses the list rows from that user's point values, and the
 * rows are handed to a LevelStatusAdapter. An info area, hidden at creation, opens
 * RewardsHowActivity when clicked. Screen tracking starts in onResume and completes in onPause.
 */
package menu.quor.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import garteto.AccessibilityUtils;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.ScreenTracker;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class RewardsLevelStatusActivity extends BaseActivity {
    public LinearLayout infoLayout;
    public ImageView infoImage;
    public TextView currentLevelText, nextLevelText, toolbarText;
    /**
     * Holds ItemType values in display order; loadItems reuses this same list object after the
     * first call.
     */
    public ArrayList<Object> items;
    public ListView levelList;
    public LevelStatusAdapter adapter;

    /**
     * Does nothing unless accessibility is enabled. Otherwise it moves focus to the toolbar title
     * and gives spoken text matching the visible labels; for level 3 it reads "Current level is 3"
     * and "Next level is 4".
     */
    public void updateLevelInfo() {
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext()))
            return;
        AccessibilityUtils.requestAccessibilityFocus(toolbarText, this);
        AccessibilityUtils.setContentDescription(infoLayout, "More Info");
        UserProfile user = AppMediator.getInstance().getUser();
        AccessibilityUtils.setContentDescription(currentLevelText, "Current level is " + user.challenges_level + "; You will earn more points when you reach the next level.");
        AccessibilityUtils.setContentDescription(nextLevelText, "Next level is " + (user.challenges_level + 1));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_level_status);
        // Runs right after setContentView so the theme reaches the freshly inflated views.
        ThemeColors.applyTheme((ViewGroup) this.findViewById(android.R.id.content));

        UserProfile user = AppMediator.getInstance().getUser();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utilities.applyStatusBarFromSettings(this);
        // The action bar title is blanked because toolbarText shows the title instead.
        getSupportActionBar().setTitle("");
        toolbarText = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarText);
        toolbarText.setText("LEVEL STATUS");
        infoLayout = (LinearLayout)findViewById(R.id.infoLinearLayout);
        infoLayout.setVisibility(View.GONE);
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHowActivity();
            }
        });
        infoImage = (ImageView)findViewById(R.id.infoImageView);
        ThemeColors.tintImage(infoImage, ThemeColors.getIconColor());

        currentLevelText = (TextView)findViewById(R.id.currentLevelTextView);

        nextLevelText = (TextView)findViewById(R.id.nextLevelTextView);
        nextLevelText.setTypeface(ThemeColors.getTypeface());

        // For challenges_level 2 the labels read "CURRENT (2)" and "NEXT (3)".
        currentLevelText.setText("CURRENT (" + user.challenges_level + ")");
        nextLevelText.setText("NEXT (" + (user.challenges_level + 1) + ")");
        nextLevelText.setTextColor(ThemeColors.getAccentColor());

        levelList = (ListView) findViewById(R.id.list);
        // The adapter is still null here, so loadItems only builds the list and skips the refresh
        // step; the list must exist before the adapter is built from it.
        loadItems();
        adapter = new LevelStatusAdapter(this, items);
        levelList.setAdapter(adapter);
        levelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // ListView positions count header views, so subtracting them gives the adapter
                // index; with one header, position 1 maps to item 0.
                int idx = i - levelList.getHeaderViewsCount();
                Object obj = adapter.getItem(idx);
            }
        });
        updateLevelInfo();
    }

    public void openHowActivity() {
        Intent intent = new Intent(this, RewardsHowActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Rebuilds the rows from the current user. Any exception is caught and dropped, so the list
     * keeps whatever was added before the failure; a null user, for example, leaves only the
     * overview row.
     */
    public void loadItems() {

        try {

            if(items == null)
                items = new ArrayList<>();
            else
                items.clear();

            // The overview row is always first, whatever the user's values.
            items.add(ItemType.u_overview);

            UserProfile user = AppMediator.getInstance().getUser();

            // Each earning row appears only for a positive value. With base points 10, reorder 0
            // and rate 5, the rows are overview, order, rate.
            if(user.points_base_per_order > 0)
                items.add(ItemType.u_order);

            if(user.points_reorder_bonus > 0)
                items.add(ItemType.u_reorder);

            if(user.points_consecutivedays_bonus > 0)
                items.add(ItemType.u_consecutive);

            if(user.points_rateorder_bonus > 0)
                items.add(ItemType.u_rate);

            if(user.points_open_message > 0)
                items.add(ItemType.u_messages);

            // Only later calls reach this step, because onCreate calls loadItems before the
            // adapter exists.
            if(adapter != null) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.log("onpause level status activity");
        ScreenTracker.complete(Analytics2.LEVEL_STATUS);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserProfile user = AppMediator.getInstance().getUser();
        // Tracking starts only when a user is present and records the user's level.
        if(user != null)
            ScreenTracker.start(Analytics2.LEVEL_STATUS, AppMediator.getInstance().getUser().challenges_level);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * The kinds of rows the level list can hold; loadItems adds them in this declared order.
     */
    public enum ItemType {
        u_overview, u_order, u_reorder, u_consecutive, u_rate, u_messages, u_count
    }
}
