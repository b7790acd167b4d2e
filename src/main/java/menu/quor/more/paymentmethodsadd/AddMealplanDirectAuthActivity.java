/*
 * Collects a username and password for the campus meal plan and sends them with
 * ServerApi.addMealPlanDirectAuth. onCreate reads the user and campus from the AppMediator
 * singleton. When either is missing it returns before wiring any views, so the field references
 * stay null. A submit from the button or the keyboard send action runs submitCredentials, then
 * submitAccount, then validateInput. The outcome comes back only as local broadcasts named
 * "addmealplandirectauth" and "addmealplandirectauth_FAILED", whose receivers exist only between
 * onResume and onPause. Success logs analytics, dismisses the progress hud, shows a toast and
 * leaves the screen, and the typed text is wiped on back and on destroy.
 */
package menu.quor.more.paymentmethodsadd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import garteto.AccessibilityUtils;
import garteto.Analytics;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Campus;
import garteto.EditTextStyler;
import garteto.Location2;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class AddMealplanDirectAuthActivity extends BaseActivity {

    public UserProfile user;
    public Campus campus;
    public TextView toolbarTextView;
    public EditText usernameField;
    public EditText passwordField;
    public TextView userLabel;
    public TextView passLabel;
    public Button addCardButton;
    /**
     * Handles the "addmealplandirectauth_FAILED" broadcast registered in onResume; it only writes
     * a log line and leaves the screen and the fields as they are.
     */
    public final BroadcastReceiver failedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mCardAddedFailed failed");
        }
    };
    /**
     * Debounce flag for the add button: set on a tap and reset by a Runnable posted 1000 ms later;
     * the keyboard send path does not read it.
     */
    public boolean submitting = false;

    /**
     * Stops before any request when validation fails. The request call returns nothing here; the
     * screen learns the result only through addedReceiver or failedReceiver.
     */
    public final void submitAccount() {
        if (!validateInput()) {
            return;
        }
        usernameField.clearFocus();
        passwordField.clearFocus();
        ServerApi api = new ServerApi(AddMealplanDirectAuthActivity.this);
        api.addMealPlanDirectAuth(usernameField.getText().toString(), passwordField.getText().toString());
    }

    /**
     * Does nothing unless accessibility is on; otherwise it moves focus to the toolbar title and
     * sets spoken descriptions for the title and both labels.
     */
    public void setupAccessibility() {
        if (!AccessibilityUtils.isAccessibilityEnabled(this.getApplicationContext())) return;

        AccessibilityUtils.requestAccessibilityFocus(toolbarTextView, this);

        AccessibilityUtils.setContentDescription(toolbarTextView, "Add Campus Card. Enter your username and password details below.");
        AccessibilityUtils.setContentDescription(userLabel, "Enter your username or email address in the box below.");
        AccessibilityUtils.setContentDescription(passLabel, "Enter your password in the box below.");
    }

    public final void clearFields() {
        // The fields stay unassigned when onCreate stopped without a user or campus.
        if (usernameField == null) return;
        usernameField.setText("");
        passwordField.setText("");
    }

    /**
     * On success, onMealplanAdded runs before onBackPressed, so the toast is shown and then the
     * fields are cleared and the screen closes with the slide animation.
     */
    public final BroadcastReceiver addedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from apicardadded success");
            onMealplanAdded();
            onBackPressed();
        }
    };

    /**
     * Reads campus, which onCreate assigns. The hud is dismissed only when the mediator holds one
     * that is showing.
     */
    public final void onMealplanAdded(){
        Analytics.logEvent("added_mealplan", AddMealplanDirectAuthActivity.this);
        if (AppMediator.getInstance().getProgressHud() != null && AppMediator.getInstance().getProgressHud().isShowing())
            AppMediator.getInstance().getProgressHud().dismiss();
        Utilities.showShortSuccessToast(campus.mealplan_name + " Added Successfully");
    }

    /**
     * Checks the username first, so each failed attempt gives at most one toast. A username must
     * be at least 2 characters and a password at least 4: "ab" with "abc" fails on the password
     * and moves focus there, and "a" fails on the username whatever the password is.
     */
    public final boolean validateInput() {
        if (usernameField.getText().toString().length() < 2) {
            Utilities.showErrorToast("Please enter your username or email address.");
            usernameField.setFocusable(true);
            usernameField.requestFocus();
            return false;
        }
        if (passwordField.getText().toString().length() < 4) {
            Utilities.showErrorToast("Please enter your account password.");
            passwordField.setFocusable(true);
            passwordField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Text is wiped before super finishes the activity; the slide-out animation is set after
        // super.
        clearFields();
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mealplan_directauth);

        // Theme is applied to the whole content view before any view is looked up or styled.
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        user = AppMediator.getInstance().getUser();
        campus = AppMediator.getInstance().getCampus();
        // With no user or campus only the toolbar is set up; clearFields and onResume check
        // usernameField for null to cover this case.
        if (user == null || campus == null)
            return;

        toolbarTextView = findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarTextView);
        toolbarTextView.setText("" + campus.mealplan_name.toUpperCase());

        LinearLayout accountLayout = (LinearLayout) findViewById(R.id.accountTypeLinearLayout);
        // Account-type row is hidden; the null check tolerates a layout without that view.
        if (accountLayout != null) accountLayout.setVisibility(View.GONE);

        usernameField = (EditText) findViewById(R.id.usernameEditText);
        passwordField = (EditText) findViewById(R.id.passwordEditText);
        userLabel = (TextView) findViewById(R.id.userTextView);
        passLabel = (TextView) findViewById(R.id.passTextView);

        // Label and hint default to "User ID" and are replaced by the campus placeholder only when
        // it is non-null and non-empty.
        String userLabelText = "User ID";
        if (campus != null && campus.mealplan_ldap_placeholder != null && campus.mealplan_ldap_placeholder.length() > 0){
            userLabelText = campus.mealplan_ldap_placeholder;
        }
        userLabel.setText(userLabelText);
        usernameField.setHint(userLabelText);
        passwordField.setHint("Password");
        passLabel.setText("Password");

        addCardButton = (Button) findViewById(R.id.addCardButton);
        addCardButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        ThemeColors.styleButton(addCardButton);

        EditTextStyler.styleEditText(usernameField);
        EditTextStyler.styleEditText(passwordField);
        EditTextStyler.setUnderlineColor(usernameField, ThemeColors.getAccentColor());
        EditTextStyler.setUnderlineColor(passwordField, ThemeColors.getAccentColor());

        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Taps within 1000 ms of a submit are dropped: taps at 0 ms and 400 ms send one
                // request, and a third tap at 1100 ms sends another.
                if (submitting)
                    return;
                submitting = true;
                submitCredentials(AddMealplanDirectAuthActivity.this);
                // ignore further taps for a second
                v.postDelayed(new Runnable(){
                    public void run() {
                        submitting = false;
                    }
                }, 1000);
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action submits; any other action returns false so the editor's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Utilities.log("add card triggered from kb");
                    submitCredentials(AddMealplanDirectAuthActivity.this);
                    return true;
                }
                return false;
            }
        });

        Analytics.logEvent("viewed_mealplan", this);
        setupAccessibility();
    }

    /**
     * Static entry point used by both the button and the keyboard listener; it forwards to
     * submitAccount on the given activity.
     */
    public static void submitCredentials(AddMealplanDirectAuthActivity activity) {
        activity.submitAccount();
    }

    @Override
    public void onDestroy() {
        // Clears both fields; clearFields returns early when onCreate stopped before assigning
        // them.
        clearFields();
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registration in onResume, so result broadcasts sent while
        // paused do not reach this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(failedReceiver);
        ScreenTracker.complete(Analytics2.ADD_MEALPLAN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without accessibility, focus goes to the username field if it exists; with
        // accessibility, an empty announcement is made instead.
        if (!AccessibilityUtils.isAccessibilityEnabled(this.getApplicationContext())) {
            if (usernameField != null) {
                usernameField.setFocusable(true);
                usernameField.requestFocus();
            }
        }else AccessibilityUtils.announce("");
        LocalBroadcastManager.getInstance(this).registerReceiver(addedReceiver, new IntentFilter("addmealplandirectauth"));
        LocalBroadcastManager.getInstance(this).registerReceiver(failedReceiver, new IntentFilter("addmealplandirectauth_FAILED"));
        // Screen tracking includes the location id when a current location exists;
        // ScreenTracker.complete in onPause ends it.
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        if (location != null)
            ScreenTracker.start(Analytics2.ADD_MEALPLAN, Analytics2.AnalyticsEvent.tr_location.ordinal(), location.locationid, "");
        else
            ScreenTracker.start(Analytics2.ADD_MEALPLAN);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
