/*
 * Invite-a-friend screen that shows the user's referral code, a reward headline and instructions,
 * and launches a share chooser. onCreate reads the user and campus from AppMediator. It builds the
 * headline and instructions from the campus referrer fields, preferring a money credit over
 * points, and builds a conversion line from the user's referral counts. shareInvite builds the
 * shared message from the separate referral fields, which the text presents as the new user's
 * reward, and appends an app link. onResume and onPause bracket ScreenTracker timing for this
 * screen.
 */
package menu.quor.more;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import garteto.AccessibilityUtils;
import garteto.AppBundle;
import garteto.AppMediator;
import garteto.Analytics;
import garteto.Analytics2;
import garteto.BaseActivity;
import garteto.Campus;
import garteto.Challenge;
import garteto.EditTextStyler;
import garteto.ScreenTracker;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class ReferralActivity extends BaseActivity {

    public UserProfile userProfile;
    public Campus campus;
    /**
     * Debounce flag for the invite button, cleared one second after each accepted tap.
     */
    public boolean sharing = false;
    /**
     * Picks the back animation, slide when true and fade when false. It defaults to true but is
     * replaced from the shouldSlideBack extra whenever the intent has extras.
     */
    public boolean slideBack = true;

    public TextView titleTextView;
    public TextView instructionsTextView;
    public TextView codeHeadingTextView;
    public TextView codeTextView;
    public Button shareButton;
    public TextView conversionTextView;
    public TextView toolbarTitle;

    public void setupAccessibility() {

        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) return;

        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (slideBack) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_referral);
        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // userProfile and campus are used below and in shareInvite without null checks.
        userProfile = AppMediator.getInstance().getUser();
        campus = AppMediator.getInstance().getCampus();

        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTitle);
        toolbarTitle.setText("Invite a Friend".toUpperCase());

        //apply header styling, color, etc.
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        titleTextView = (TextView)findViewById(R.id.titleTextView);
        instructionsTextView = (TextView)findViewById(R.id.instructionsTextView);
        codeHeadingTextView = (TextView)findViewById(R.id.codeHeadingTextView);
        codeTextView = (TextView)findViewById(R.id.codeTextView);
        conversionTextView = (TextView)findViewById(R.id.conversionTextView);

        String instructions = "";
        String title = "";
        String conversionText;

        long inviteFriendChallengePoints = Challenge.getInviteFriendChallengePoints();
        // The points headline adds the challenge points to the campus referrer points, e.g. 50 +
        // 100 = 150.
        long referralPoints = inviteFriendChallengePoints + campus.referrer_points;

        // Credit is in cents and shown with two decimals, so 250 shows as $2.50. A positive credit
        // wins, and the points branch runs only when there is no credit.
        if (campus.referrer_credit > 0) {
            // referrer_number_of_orders picks the wording: 0 means the reward comes on
            // registration, 1 on the first order, and more means a per-order reward capped at that
            // many orders.
            if (campus.referrer_number_of_orders == 0) {
                instructions = "Invite a friend & you'll get a credit of $" + String.format("%.2f", campus.referrer_credit / 100.0) + " when they register with your code.";
                title = "EARN $" + String.format("%.2f", campus.referrer_credit / 100.0);
            } else if (campus.referrer_number_of_orders == 1) {
                instructions = "Invite a friend & you'll get a kickback of $" + String.format("%.2f", campus.referrer_credit / 100.0) + " when they place their first order.";
                title = "EARN $" + String.format("%.2f", campus.referrer_number_of_orders * campus.referrer_credit / 100.0);
            } else {
                instructions = "Invite a friend & you'll get a kickback of $" + String.format("%.2f", campus.referrer_credit / 100.0) + " every time they order. Max " + campus.referrer_number_of_orders + " orders.";
                // The cap is orders times credit, so 3 orders at 250 cents gives "EARN UP TO
                // $7.50".
                title = "EARN UP TO $" + String.format("%.2f", campus.referrer_number_of_orders * campus.referrer_credit / 100.0);
            }
        } else if (referralPoints > 0 && Campus.isPointsEnabled()) {
            if (campus.referrer_number_of_orders == 0) {
                // The split wording appears only when both parts are positive; otherwise the
                // combined total is shown.
                if (inviteFriendChallengePoints > 0 && campus.referrer_points > 0) {
                    instructions = "Invite a friend. You'll earn " + campus.referrer_points + " Points plus an extra " + inviteFriendChallengePoints + " for completing a challenge.";
                } else {
                    instructions = "Invite a friend & you'll earn " + referralPoints + " Points!";
                }

                title = "EARN " + referralPoints;
            } else if (campus.referrer_number_of_orders == 1) {
                instructions = "Invite a friend & you'll get a kickback of " + referralPoints + " Points when they place their first order.";
                title = "EARN " + referralPoints;
            } else {
                // The per-order case uses referrer_points alone, without challenge points, so 4
                // orders at 100 points gives "EARN UP TO 400 POINTS".
                instructions = "Invite a friend & you'll get a kickback of " + campus.referrer_points + " Points every time they order. Max " + campus.referrer_number_of_orders + " orders.";
                title = "EARN UP TO " + campus.referrer_number_of_orders * campus.referrer_points;
            }

            // Every title built in the points branch gets this suffix.
            title += " POINTS";
        }

        // With no referrals the conversion line is left empty; otherwise it shows the total
        // referred and how many have placed an order.
        if (userProfile.number_of_referrals == 0) {
            conversionText = "";
        } else {
            conversionText = "You've referred " + userProfile.number_of_referrals + " friends.\n" + userProfile.number_of_referrals_converted + " have placed an order.";
        }

        // This check runs after the branches above and overrides them. With no credit and no
        // points, or with points disabled, the instructions are cleared and a generic title is
        // shown, even if a credit headline was built.
        if ((campus.referrer_credit == 0 && referralPoints == 0) || Campus.isPointsDisabled()) {
            instructions = "";
            title = "INVITE A FRIEND";
        }

        ImageView referImageView = (ImageView) findViewById(R.id.referImageView);
        EditTextStyler.markSelected(referImageView);

        titleTextView.setText(title);
        titleTextView.setTypeface(ThemeColors.getTitleTypeface());

        instructionsTextView.setText(instructions);
        conversionTextView.setText(conversionText);

        codeHeadingTextView.setText("Share Your Promo Code");

        codeTextView.setText(userProfile.referral_code);
        codeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        codeTextView.setTextColor(ThemeColors.getPrimaryColor());

        shareButton = (Button) findViewById(R.id.shareButton);
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within one second of an accepted tap are dropped, so a quick double tap
                // opens one chooser.
                if (sharing) return;
                sharing = true;

                ReferralActivity.this.shareInvite();

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sharing = false;
                    }
                }, 1000);
            }
        });

        shareButton.setText("INVITE");

        Analytics.logEvent("viewed_inviteafriend", this);

        ThemeColors.styleButton(shareButton);

        setupAccessibility();

        // This is read last in onCreate and used only by onBackPressed. Bundle.getBoolean returns
        // false for a missing key, so extras without shouldSlideBack select the fade animation.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            slideBack = extras.getBoolean("shouldSlideBack");
        }
    }

    public final void shareInvite() {

        // The default link comes from the package name, and a non-empty app_url in the app bundle
        // replaces it.
        String appLink = "http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();

        AppBundle bundle = AppMediator.getInstance().getBundle();

        if (bundle.app_url != null && bundle.app_url.length() > 0) {
            appLink = bundle.app_url;
        }

        // The leading space separates the link from the sentence it is appended to.
        appLink = " " + appLink;

        String appName = Utilities.getAppName(getApplicationContext());

        String text = "";

        // Branches are checked in order, credit before points, and within each: more than one
        // order, then 0, then 1. Credit is in cents, so 500 shows as $5.00. Any other case, such
        // as no credit and no points, falls back to the generic bonus text.
        if (campus.referral_credit > 0 && campus.referral_number_of_orders > 1) {
            text = "Download " + appName + " and use promo " + userProfile.referral_code + "  to earn $" + String.format("%.2f", campus.referral_credit / 100.0) + " off your first " + campus.referral_number_of_orders + " orders!";
        } else if (campus.referral_credit > 0 && campus.referral_number_of_orders == 0) {
            text = "Download " + appName + " and use promo " + userProfile.referral_code + " to earn $" + String.format("%.2f", campus.referral_credit / 100.0) + " off your first order!";
        } else if (campus.referral_credit > 0 && campus.referral_number_of_orders == 1) {
            text = "Download " + appName + " and use promo " + userProfile.referral_code + " to earn $" + String.format("%.2f", campus.referral_credit / 100.0) + " when you place your first order!";
        } else if (campus.referral_points > 0 && campus.referral_number_of_orders > 1) {
            text = "Download " + appName + " and use promo " + userProfile.referral_code + "  to earn " + campus.referral_points + " Points off your first " + campus.referral_number_of_orders + " orders!";
        } else if (campus.referral_points > 0 && campus.referral_number_of_orders == 0) {
            text = "Download " + appName + " and use promo " + userProfile.referral_code + " to earn " + campus.referral_points + " Bonus Points off your first order!";
        } else if (campus.referral_points > 0 && campus.referral_number_of_orders == 1) {
            text = "Download " + appName + " and use promo " + userProfile.referral_code + " to earn " + campus.referral_points + " Points when you place your first order!";
        } else {
            text = "Download " + appName + " and use promo " + userProfile.referral_code + " for a special bonus!";
        }

        text += appLink;

        // ACTION_SEND with text/plain offers apps that accept shared text. The subject carries the
        // app name, and the chooser is titled "Invite a Friend".
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, appName);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, "Invite a Friend"));

    }

    /**
     * Tracking starts here and completes in onPause under the same REFERRAL key, so each resume
     * and pause pair brackets one span.
     */
    @Override
    public void onResume() {
        super.onResume();

        //for screen analytics
        ScreenTracker.start(Analytics2.REFERRAL);
    }

    @Override
    public void onPause() {
        super.onPause();

        //for screen analytics
        ScreenTracker.complete(Analytics2.REFERRAL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
