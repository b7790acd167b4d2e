/*
 * Hosts a single CustomWebViewFragment under a themed toolbar. It takes the page url, toolbar
 * title and two display switches from the launching intent's extras and passes them to the
 * fragment. Without extras it falls back to an empty url and title, which leaves the fragment
 * showing its bare layout. Screen time is tracked between onResume and onPause.
 */
package menu.quor.home.customwebview;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import garteto.Analytics2;
import garteto.BaseActivity;
import garteto.ScreenTracker;
import garteto.ThemeColors;
import garteto.Utilities;

public class CustomWebViewActivity extends BaseActivity implements CustomWebViewFragment.FragmentInteractionListener {

    public TextView titleTextView;

    /**
     * Shows the title in upper case, so "Daily Menu" appears as "DAILY MENU".
     */
    public void setToolbarTitle(String title) {
        title = title.toUpperCase();

        titleTextView.setText(title);
    }

    public String url, title;
    public boolean showHud = false;
    public boolean showBackForward = false;

    @Override
    public void onBackPressed() {

        // Pops a fragment back-stack entry when there is one; otherwise the activity closes and
        // plays the slide-out-right exit animation.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();

            // override default exit animation
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_webview);

        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");
        // apply theme to content
        ThemeColors.applyTheme((ViewGroup) findViewById( android.R.id.content ));

        setIntent(getIntent());
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            url     = extras.getString("url");
            title   = extras.getString("title");
            showHud = extras.getBoolean("showHud");
            showBackForward = extras.getBoolean("showBackForward");
        } else {
            url     = "";
            title   = "";
            showHud = false;
            // With no extras, back/forward controls default to shown, unlike getBoolean above,
            // which returns false for a missing key.
            showBackForward = true;
            Utilities.log("extras for custom web view was null");
        }

        titleTextView = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(titleTextView);

        setToolbarTitle(title);

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the existing fragment, so adding another
            // here would stack a duplicate over it.
            if (savedInstanceState != null) {
                return;
            }

            CustomWebViewFragment customWebViewFragment = CustomWebViewFragment.newInstance(url, showHud, showBackForward);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, customWebViewFragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with ScreenTracker.start in onResume, so each visible stretch is recorded once.
        ScreenTracker.complete(Analytics2.CUSTOM_WEBVIEW);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker.start(Analytics2.CUSTOM_WEBVIEW);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
