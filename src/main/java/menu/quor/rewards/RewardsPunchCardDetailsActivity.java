/*
 * Shows the punch card held in AppMediator.currentPunchCard: its name, subtitle, available
 * rewards, cover image, description sections, applicable locations and a grid of punch badges.
 * onCreate hides each section whose text is empty and lists locations resolved through
 * LocationRepository. It then calls the static populateBadges, which sizes the badges to the
 * screen and spreads them over up to three rows. updateProgressText then gives the badge container
 * a spoken progress summary when accessibility is on. The card is kept in a field so onResume can
 * report its punchid to screen tracking.
 */
package menu.quor.rewards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import garteto.AccessibilityUtils;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.Cafeteria;
import garteto.ImageLoader;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.PunchCard;
import garteto.ScreenTracker;
import garteto.ThemeColors;
import garteto.Utilities;

public class RewardsPunchCardDetailsActivity extends BaseActivity {
    public TextView titleText;
    public LinearLayout badgeRow1, badgeRow2, badgeRow3, badgeContainer;

    /**
     * Stays null when AppMediator holds no card; onCreate then stops early and onResume reports 0.
     */
    public PunchCard card = null;


    /**
     * Static, so any caller with three rows can fill them. It returns without changes if the card
     * or any row is null. Otherwise it clears and hides all three rows, then re-adds one badge per
     * punch and shows only the rows that received badges.
     */
    public static void populateBadges(PunchCard punchCard, Context context, LinearLayout row1, LinearLayout row2, LinearLayout row3, boolean clickable) {

        if (punchCard == null || row1 == null || row2 == null || row3 == null)
            return;

        row1.removeAllViews();
        row2.removeAllViews();
        row3.removeAllViews();

        row1.setVisibility(View.GONE);
        row2.setVisibility(View.GONE);
        row3.setVisibility(View.GONE);

        // The context is cast to Activity, so callers must pass an Activity.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int displayW = size.x;

        int punchesPerRow = punchCard.getDisplayPunchesPerRow();

        int drawablewidth = 60;

        // leave a side margin on both edges, scaled from a 720px-wide layout
        displayW = displayW - (2 * (int) (drawablewidth * (size.x / (float) 720)));
        // The base gap is given in units of a 720-pixel-wide screen and scaled below.
        int margins = 14;

        // narrower gaps when five or more punches share a row
        if (punchesPerRow >= 5)
            margins = 9;

        // scale the margin to the screen width
        margins = (int) ((size.x / (float) 720) * margins);

        // Badge width comes from the space left after the gaps. On a 1080-pixel screen the scale
        // is 1.5, the side margin is 180, and 900 pixels remain; at 4 per row the gap is 21, so
        // the width is (900 - 168) / 4 = 183.
        int w = (displayW - (margins * 2 * punchesPerRow)) / punchesPerRow;

        // Badges are square and never wider than 300 pixels.
        if (w > 300)
            w = 300;
        int h = w;

        // One LayoutParams object is shared by every badge, so all badges get the same size and
        // margins.
        LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imgparams.width = w;
        imgparams.height = h;

        imgparams.setMargins(margins, 0, margins, 0);
        for (int i = 0; i < punchCard.number_of_punches; i++) {
            final ImageView badge = new ImageView(context);
            badge.setLayoutParams(imgparams);

            // The first getNumberOfEarnedPunches badges show the earned image. With 10 punches and
            // 3 earned, indices 0 to 2 are earned and 3 to 9 are empty.
            if (i + 1 <= punchCard.getNumberOfEarnedPunches())
                punchCard.setEarningPunchImageView(badge);
            else
                punchCard.setEmptyPunchImageView(badge);

            // first row:
            if (i < punchesPerRow) {
                row1.addView(badge);
                row1.setVisibility(View.VISIBLE);
            }

            if (i >= punchesPerRow && i < 2 * punchesPerRow) {
                row2.addView(badge);
                row2.setVisibility(View.VISIBLE);
            }

            // Every badge from index 2 * punchesPerRow on goes to row3, so row3 has no cap. At 4
            // per row, 12 punches give rows of 4, 4 and 4, while 14 give 4, 4 and 6.
            if (i >= (2 * punchesPerRow)) {
                row3.addView(badge);
                row3.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Does nothing unless accessibility is enabled. It reads the card from AppMediator again
     * rather than from the field, and resets the container's label before setting a summary such
     * as "You have earned 3 punches of 10 toward your next reward".
     */
    public void updateProgressText() {
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext()))
            return;
        AccessibilityUtils.requestAccessibilityFocus(titleText, this);

        AccessibilityUtils.resetAccessibilityLabel(badgeContainer);

        PunchCard card = AppMediator.getInstance().currentPunchCard;
        String progress = "";
        progress += "You have earned " + Integer.toString(card.getNumberOfEarnedPunches()) + " punches of " + card.number_of_punches;
        progress += " toward your next reward";
        AccessibilityUtils.setContentDescription(badgeContainer, progress);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_punchcard_details);
        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("");
        titleText = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(titleText);

        getLayoutInflater();


        String title = "Punch Card".toUpperCase();
        titleText.setText(title);

        card = AppMediator.getInstance().currentPunchCard;

        // Without a card the screen keeps only the generic "PUNCH CARD" title.
        if(card == null)
            return;

        int displayW = Utilities.getScreenWidth(this);
        title = card.name.toUpperCase();
        titleText.setText(title);

        TextView subtitle = (TextView) findViewById(R.id.subtitleTextView);

        // The subtitle must be non-null, since its length is read; an empty one hides the view.
        if (card.subtitle.length() > 0)
            subtitle.setText(card.subtitle);
        else
            subtitle.setVisibility(View.GONE);

        TextView availableTextView = (TextView) findViewById(R.id.hasRewardTextView);

        // The label switches between singular and plural, so 1 gives "1 Reward Available!" and 3
        // gives "3 Rewards Available!"; with none, the view is hidden.
        if (card.getNumberOfAvailableRewards() > 0) {
            String extra = "";
            if (card.getNumberOfAvailableRewards() == 1)
                extra = " Reward";
            else
                extra = " Rewards";

            availableTextView.setText(Integer.toString(card.getNumberOfAvailableRewards()) + extra + " Available!");
            ThemeColors.applyBoldStyle(availableTextView);
            availableTextView.setTextColor(ThemeColors.getAccentColor());
        } else
            availableTextView.setVisibility(View.GONE);

        // cover image keeps a 960x540 aspect ratio
        int height = (int) (displayW / (float) 960 * 540);

        ImageView image = (ImageView) findViewById(R.id.punchCoverImageView);

        // The cover is center-cropped to the full screen width and a 16:9 height; 1080 pixels wide
        // gives a height of 607. An empty URL hides the image.
        if (card.getCoverImageUrl().length() > 0)
            ImageLoader.get().load(card.getCoverImageUrl()).centerCrop().resize(displayW, height).into(image);
        else
            image.setVisibility(View.GONE);

        LinearLayout earnLayout = (LinearLayout) findViewById(R.id.earn_description_LinearLayout);
        TextView earnDescription = (TextView) findViewById(R.id.earn_description_TextView);

        // Each description section is hidden when its text is empty, and the same rule holds for
        // the redeem and other sections below.
        if (card.earn_description.length() > 0) {
            earnDescription.setText(card.earn_description);
        } else
            earnLayout.setVisibility(View.GONE);

        LinearLayout redeemLayout = (LinearLayout) findViewById(R.id.redeem_description_LinearLayout);
        TextView redeemDescription = (TextView) findViewById(R.id.redeem_description_TextView);

        if (card.redeem_description.length() > 0) {
            redeemDescription.setText(card.redeem_description);
        } else
            redeemLayout.setVisibility(View.GONE);

        LinearLayout otherLayout = (LinearLayout) findViewById(R.id.other_description_LinearLayout);
        TextView otherDescription = (TextView) findViewById(R.id.other_description_TextView);

        if (card.other_description.length() > 0) {
            otherDescription.setText(card.other_description);
        } else
            otherLayout.setVisibility(View.GONE);

        LinearLayout locationLayout = (LinearLayout) findViewById(R.id.locations_description_LinearLayout);
        TextView locationDescription = (TextView) findViewById(R.id.locations_description_TextView);
        TextView locationTitle = (TextView) findViewById(R.id.locations_title_TextView);

        // Ids that LocationRepository cannot resolve are skipped. A resolved location shows its
        // cafeteria name in parentheses when that cafeteria is found.
        if (card.locationids != null && card.locationids.size() > 0) {
            StringBuilder locationDescriptionBuilder = new StringBuilder();

            for (int i = 0; i < card.locationids.size(); i++) {
                Location2 loc = LocationRepository.getLocation(card.locationids.get(i));
                if (loc == null)
                    continue;

                Cafeteria cafeteria = LocationRepository.getCafeteria(loc.cafeteriaid);

                String append = "";
                if (cafeteria != null)
                    append = " (" + cafeteria.getName() + ")";


                // Separates shown entries with newlines so there are none after the last one.
                if (locationDescriptionBuilder.length() > 0)
                    locationDescriptionBuilder.append("\n");

                locationDescriptionBuilder.append("\u2022 ");
                locationDescriptionBuilder.append(loc.name + append);

            }

            locationDescription.setText(locationDescriptionBuilder.toString());
            // The plural heading depends on the number of ids, including skipped ones, so two ids
            // with one unresolved give the plural heading over a single entry.
            locationTitle.setText(card.locationids.size() > 1 ? "APPLICABLE LOCATIONS" : "APPLICABLE LOCATION");
        } else
            locationLayout.setVisibility(View.GONE);

        badgeRow1 = (LinearLayout) findViewById(R.id.badgeLinearLayout1);
        badgeRow2 = (LinearLayout) findViewById(R.id.badgeLinearLayout2);
        badgeRow3 = (LinearLayout) findViewById(R.id.badgeLinearLayout3);

        badgeContainer = (LinearLayout)findViewById(R.id.badgeLinearContainer);

        // The badge rows must be looked up just before this call, since populateBadges leaves the
        // rows untouched if any of them is null.
        populateBadges(card, this, badgeRow1, badgeRow2, badgeRow3, true);

        // The spoken summary is set after the badge rows are built.
        updateProgressText();

        // The theme is applied last, after every view has been filled and the badges added.
        ThemeColors.applyTheme((ViewGroup) this.findViewById(android.R.id.content));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        ScreenTracker.complete(Analytics2.PUNCH_CARD);
    }

    @Override
    public void onResume() {
        super.onResume();
        PunchCard punchcard = card;
        // Reports the card's punchid narrowed to int, or 0 when there is no card.
        ScreenTracker.start(Analytics2.PUNCH_CARD, 0, 0, punchcard != null ? (int) punchcard.punchid : 0);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
}
