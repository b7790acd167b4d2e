/*
 * Hosts the profile screens in one container and swaps them in response to clicks from the
 * fragments whose listener interfaces it implements. Each open method replaces the container
 * content, adds the transaction to the back stack under a name and moves accessibility focus to
 * the toolbar title. Results of profile changes come back as local broadcasts. The receivers are
 * registered in onResume and removed in onPause, so they only act while the screen is in the
 * foreground. Most success receivers step back and confirm with a toast; the campus receiver also
 * clears cached campus data and refetches the user, and the phone receiver opens verification.
 * Intent extras choose the first fragment and the exit animation.
 */
package menu.quor.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.Analytics2;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Cafeteria;
import garteto.Location2;
import garteto.PhoneVerificationFragment;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class ProfileActivity extends BaseActivity
        implements EmailFragment.OnFragmentInteractionListener,
        NameFragment.NameListener,
        PasswordFragment.PasswordListener,
        ProfileHomeFragment.ProfileActionListener,
        PhoneVerificationFragment.OnFragmentInteractionListener,
        InboxSubscriptionsFragment.InboxSubscriptionsListener,
        LegalFragment.LegalListener {

    public TextView toolbarTitle;

    /**
     * This is the only failure receiver that tells the user anything; the other failure receivers
     * just log.
     */
    public final BroadcastReceiver subscriptionFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.showErrorToast("Could not update subscriptions");
        }
    };
    public final BroadcastReceiver emailChangedFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedEmail");
        }
    };
    public final BroadcastReceiver nameChangedFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedNameFailed");
        }
    };
    public final BroadcastReceiver passwordChangedFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedPasswordFailed");
        }
    };
    public final BroadcastReceiver phoneChangedFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedPhoneFailed");
        }
    };
    public final BroadcastReceiver campusChangedFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedCampusFailed");
        }
    };
    /**
     * A successful phone change leads on to the code verification screen rather than back.
     */
    public final BroadcastReceiver phoneChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangePhone");
            showPhoneVerify();
        }
    };
    /**
     * Read from the "shouldSlideBack" extra. It chooses a slide instead of a fade when back leaves
     * the activity.
     */
    public boolean shouldSlideBack = false;
    /**
     * True when the activity was opened straight onto subscriptions through the
     * "goToInboxSubscriptionsKey" extra. The first back then leaves through the superclass with a
     * fade and clears the flag.
     */
    public boolean openSubscriptions = false;
    public final BroadcastReceiver inboxSubscriptionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.showShortSuccessToast("Successfully Updated Inbox Subscriptions");
            // When the activity was opened directly on subscriptions, this back leaves the
            // activity.
            onBackPressed();
        }
    };
    /**
     * Each of these success receivers steps back from the edit screen and then confirms with a
     * toast. The actions they listen for are set in onResume.
     */
    public final BroadcastReceiver emailChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedEmail");

            onBackPressed();
            Utilities.showShortSuccessToast("Email Updated");
        }
    };
    public final BroadcastReceiver nameChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedName");

            onBackPressed();
            Utilities.showShortSuccessToast("Name Updated");
        }
    };
    public final BroadcastReceiver passwordChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedPassword");

            onBackPressed();
            Utilities.showShortSuccessToast("Password Updated");
        }
    };
    public final BroadcastReceiver campusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback for mChangedCampus");

            onBackPressed();
            Utilities.showShortSuccessToast("Campus Updated");

            // clear out all old campus info
            AppMediator.getInstance().setCafeterias(new ArrayList<Cafeteria>());
            AppMediator.getInstance().setLocations(new ArrayList<Location2>());

            AppMediator.getInstance().clearCafeteriaFiles();
            AppMediator.getInstance().setCampusChanged(true);

            ServerApi api = new ServerApi(ProfileActivity.this);

            api.getUser();
        }
    };

    /**
     * Every open method follows the same steps: a new fragment with an empty argument bundle, a
     * replace of the container, a back stack entry under a name, and accessibility focus moved to
     * the title.
     */
    @Override
    public void onNameClick() {

        Fragment f = new NameFragment();
        Bundle b = new Bundle();
        f.setArguments(b);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack("Name");
        ft.commit();

        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }

    @Override
    public void onEmailClick() {
        UserProfile user = AppMediator.getInstance().getUser();

        // prevent updating email address
        String message = null;
        // Accounts whose registration_type is "G" or "S" (ignoring case) get a toast and no
        // editor; any other type opens the email screen. A loaded user is required here.
        if (user.registration_type.equalsIgnoreCase("G")) {
            message = "Your email address is linked to your Gmail Account. You cannot change it.";
        } else if (user.registration_type.equalsIgnoreCase("S")) {
            message = "Your email address is linked to your " +
                    "Campus Network ID. You cannot change it.";
        }

        if (message != null) {
            Utilities.showErrorToast(message);
            return;
        }

        Fragment f = new EmailFragment();
        Bundle b = new Bundle();
        f.setArguments(b);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack("Email");
        ft.commit();

        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }

    @Override
    public void onPasswordClick() {

        Fragment f = new PasswordFragment();
        Bundle b = new Bundle();
        f.setArguments(b);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack("Password");
        ft.commit();

        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }

    /**
     * Moves accessibility focus to the title, only when accessibility is enabled.
     */
    public void focusTitleForAccessibility() {
        boolean enabled = AccessibilityUtils.isAccessibilityEnabled(this.getApplicationContext());
        if (!enabled) {
            return;
        }

        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }

    public void showPhoneVerify() {
        Fragment f = new PhoneVerificationFragment();
        Bundle b = new Bundle();
        f.setArguments(b);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack("Phone Verify");
        ft.commit();

        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }

    public void setupLayout() {
        ThemeColors.styleToolbarTitle(toolbarTitle);

        Utilities.applyStatusBarFromSettings(this);

        // styling
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public void showTitle(String title) {
        // Titles are shown upper-cased, so "Email" appears as "EMAIL".
        toolbarTitle.setText(title.toUpperCase());
    }

    @Override
    public void onPhoneVerified() {
        Utilities.showShortSuccessToast("Phone Number Verified");
        FragmentManager fm = getSupportFragmentManager();
        // Pops the first back stack entry and every entry above it, returning to the fragment
        // added in onCreate. It needs at least one entry, which opening the verification screen
        // provides.
        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onCampusClick() {
    }

    @Override
    public void onLegalClick() {
        Fragment f = new LegalFragment();
        Bundle b = new Bundle();
        f.setArguments(b);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack("Legal");
        ft.commit();

        AccessibilityUtils.requestAccessibilityFocus(toolbarTitle, this);
    }

    @Override
    public void onBackPressed() {
        // A press after the activity is destroyed is ignored.
        if (isDestroyed()) {
            return;
        }

        // In subscriptions mode the first back goes to the superclass with a fade and clears the
        // flag, so later presses take the path below.
        if (openSubscriptions) {
            openSubscriptions = false;
            super.onBackPressed();
            overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
            return;
        } else {
            boolean callBack = true;
            // When this manager's back stack has entries, one is popped and nothing else happens.
            // Otherwise the superclass handles the press and an exit animation is chosen.
            if (getFragmentManager() != null) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    callBack = false;
                }
            }
            if (callBack) {
                super.onBackPressed();

                // Slides left-to-right when the caller asked for it, and fades otherwise.
                if (shouldSlideBack) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbarTextView);


        // Styles the toolbar title and the status bar before any fragment is added.
        setupLayout();

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the existing fragments are restored, so adding a first fragment again
            // would stack a duplicate. Returning here also skips focusTitleForAccessibility, the theme pass
            // and the shouldSlideBack read below.
            if (savedInstanceState != null) {
                return;
            }

            // A missing extra leaves openSubscriptions false, so the home fragment opens.
            if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    openSubscriptions = getIntent().getExtras().getBoolean("goToInboxSubscriptionsKey");
                }
            }

            Fragment firstFragment;

            if (openSubscriptions) {
                firstFragment = new InboxSubscriptionsFragment();
            } else {
                firstFragment = new ProfileHomeFragment();
            }

            // The first fragment receives the activity's extras as its arguments. It is added
            // without a back stack entry, so it stays as the base below every screen opened later.
            firstFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, firstFragment).commit();
        }

        focusTitleForAccessibility();

        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        Bundle b = getIntent().getExtras();
        if (b != null) {
            shouldSlideBack = b.getBoolean("shouldSlideBack");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every receiver registered in onResume is removed here, so a receiver added to one list
        // needs its twin in the other. The PROFILE screen timing begun in onResume is completed
        // below.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(emailChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(emailChangedFailedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(nameChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nameChangedFailedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordChangedFailedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(phoneChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(phoneChangedFailedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(campusChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(campusChangedFailedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(inboxSubscriptionsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscriptionFailedReceiver);

        ScreenTracker.complete(Analytics2.PROFILE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Actions come in pairs: the plain name signals success and the same name with "_FAILED"
        // signals failure. For example, "changename" reaches nameChangedReceiver and
        // "changename_FAILED" reaches nameChangedFailedReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(emailChangedReceiver, new IntentFilter("changeemail"));
        LocalBroadcastManager.getInstance(this).registerReceiver(emailChangedFailedReceiver, new IntentFilter("changeemail_FAILED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(nameChangedReceiver, new IntentFilter("changename"));
        LocalBroadcastManager.getInstance(this).registerReceiver(nameChangedFailedReceiver, new IntentFilter("changename_FAILED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(passwordChangedReceiver, new IntentFilter("changepassword"));
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordChangedFailedReceiver, new IntentFilter("changepassword_FAILED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(phoneChangedReceiver, new IntentFilter("registerenterphoneverificationcode"));
        LocalBroadcastManager.getInstance(this).registerReceiver(phoneChangedFailedReceiver, new IntentFilter("registerenterphoneverificationcode_FAILED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(campusChangedReceiver, new IntentFilter("changecampus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(campusChangedFailedReceiver, new IntentFilter("changecampus_FAILED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(inboxSubscriptionsReceiver, new IntentFilter("changeinboxcategories"));
        LocalBroadcastManager.getInstance(this).registerReceiver(subscriptionFailedReceiver, new IntentFilter("changeinboxcategories_FAILED"));

        ScreenTracker.start(Analytics2.PROFILE);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
