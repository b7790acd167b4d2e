/*
 * Shows the chosen campus's name and the LoginFragment, then waits for the
 * loginwithemailandpassword broadcast to route the user on. The fragment reports title changes
 * through onEvent. goOn runs only from that broadcast, and only while the screen is resumed.
 */
package menu.quor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

import menu.quor.home.HomeActivity;
import menu.quor.register.details.RegisterDetailsActivity;

import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.LoginFragment;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

/**
 * The sign-in screen for the campus chosen before: hosts LoginFragment and leads on once the server
 * accepts the password, to RegisterDetailsActivity while the profile's phone or email is not yet
 * verified, else to the home screen. Registration that is left before its end comes back here.
 */
public class WelcomeActivity extends BaseActivity implements LoginFragment.OnEventListener {

    public TextView toolbarText;

    public final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            goOn();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Utilities.applyStatusBarFromSettings(this);

        toolbarText = findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarText);
        ((TextView) findViewById(R.id.campusTextView)).setText(AppMediator.getInstance().getCampus().name);

        // After a recreation the fragment manager restores LoginFragment by itself; adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new LoginFragment(), "Login").commit();
        }
    }

    @Override
    public void onEvent(String event) {
        // Events from LoginFragment replace the toolbar title.
        toolbarText.setText(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("loginwithemailandpassword"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    public void goOn() {
        // profile is used without a null check, so the user must already be stored in AppMediator
        // when the login broadcast arrives.
        UserProfile profile = AppMediator.getInstance().getUser();
        Intent intent;
        // Both the phone and the email flag must be 1 to reach home; if either is missing the user
        // goes to the details screen.
        if (!profile.isPhoneVerified() || !profile.isEmailVerified()) {
            intent = new Intent(this, RegisterDetailsActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
            // Going home clears the task so that back cannot return to sign-in. Both paths finish
            // this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }
}
