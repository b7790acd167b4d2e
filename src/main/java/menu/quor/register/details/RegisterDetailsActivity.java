/*
 * Runs a multi-step registration flow inside one fragment container, choosing the first step from
 * the signed-in profile and then moving between steps as the hosted fragments call back through
 * the listener interfaces. onCreate adds the Affiliations, Phone or email-verification step
 * directly, or hands off to showPromoStep. The show…Step methods replace the container and push a
 * back-stack entry named after the fragment's tag, and two of them can fall through to another
 * step. onBackPressed looks up the tags "Phone", "Affiliations" and "Promo" to decide whether back
 * navigation is allowed. goToHome and goToWelcome leave the flow.
 */
package menu.quor.register.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aramark.diningsidekick.R;

import menu.quor.WelcomeActivity;
import menu.quor.home.HomeActivity;
import menu.quor.more.support.SupportHomeActivity;

import garteto.AccessibilityUtils;
import garteto.AffiliationsCallbacks;
import garteto.AffiliationsFragment;
import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.EmailVerifyFragment;
import garteto.FeatureFlags;
import garteto.PermissionsFragment;
import garteto.PhoneFragment;
import garteto.PhoneVerifyFragment;
import garteto.ProgramsFragment;
import garteto.PromoFragment;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class RegisterDetailsActivity extends BaseActivity implements AffiliationsCallbacks.Listener , PromoFragment.Listener, PermissionsFragment.Listener, AffiliationsFragment.Listener, ProgramsFragment.Listener, PhoneFragment.Listener, PhoneVerifyFragment.Listener, EmailVerifyFragment.Listener {

    public TextView toolbarText;
    public RelativeLayout faqLayout;

    public final BroadcastReceiver campusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive only writes a log line and changes no state of the activity.
            Utilities.log("received callback from getcampus");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_details);

        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");
        toolbarText = findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(toolbarText);

        faqLayout = findViewById(R.id.faqRelativeLayout);
        // SRC_ATOP keeps the shape and transparency of the background drawable and paints it in
        // the theme's primary colour.
        faqLayout.getBackground().setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        // Pick the first registration step unless restoring from saved state
        if (findViewById(R.id.fragment_container) != null) {
            // Only whether the "frag" extra is null matters here, and its string value never
            // selects a fragment.
            String frag = null;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                frag = bundle.getString("frag");
            }

            UserProfile profile = AppMediator.getInstance().getUser();
            // With no profile the container stays empty and the rest of onCreate is skipped.
            if (profile == null) {
                // Because of this return, the FAQ bar gets no click listener, and neither setupFaq
                // nor applyTheme runs.
                return;
            }
            boolean phone = profile.isPhoneVerified();
            boolean email = profile.isEmailVerified();
            // Affiliations come first only when no "frag" extra was passed, at least one
            // affiliation exists and the profile's phone_verified field is 0. Otherwise the two
            // verified flags pick the step. On restore the fragment manager brings the step back.
            if (savedInstanceState != null) {
            } else if (frag == null && AppMediator.getInstance().getAffiliations() != null && AppMediator.getInstance().getAffiliations().size() > 0 && AppMediator.getInstance().getUser().phone_verified == 0) {
                AffiliationsFragment firstFragment = new AffiliationsFragment();
                Bundle arguments = getIntent().getExtras();
                firstFragment.setArguments(arguments);

                // The first step is added without a back-stack entry, so it is the root of the
                // container. Its "Affiliations" tag is what onBackPressed looks up.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment, "Affiliations").commit();
            } else if (phone && email) {
                // Unlike the other first steps, this path commits with replace and a back-stack
                // entry, or goes on to the permissions step if the promo feature is off.
                showPromoStep();
            } else if (!phone) {
                PhoneFragment firstFragment = new PhoneFragment();
                Bundle arguments = getIntent().getExtras();
                firstFragment.setArguments(arguments);

                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment, "Phone").commit();
            } else if (!email) {
                EmailVerifyFragment firstFragment = new EmailVerifyFragment();
                Bundle arguments = getIntent().getExtras();
                firstFragment.setArguments(arguments);

                // The "emailverify" tag is not one that onBackPressed checks, so back on this step
                // always gets the default handling.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment, "emailverify").commit();
            }

            faqLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are debounced. For example, a double tap 200 ms apart opens support
                    // once, because the flag is cleared only 1000 ms after the first tap.
                    if(clickPending){ return;}

                    clickPending = true;

                    openSupportFromActivity(RegisterDetailsActivity.this);

                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickPending = false;
                        }
                    }, 1000);
                }
            });
        }

        setupFaq();
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));
    }

    /**
     * Does nothing unless accessibility services are on. In that case it moves focus to the
     * toolbar title and gives the FAQ bar a spoken label.
     */
    public void setupFaq(){
        if(!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())){ return; }

        AccessibilityUtils.requestAccessibilityFocus(toolbarText, this);
        AccessibilityUtils.setContentDescription(faqLayout, "Frequently Asked Questions");
    }

    /**
     * Static entry point that only delegates to the instance's openSupportHome.
     */
    public static void openSupportFromActivity(RegisterDetailsActivity activity){
        activity.openSupportHome();
    }

    public final void openSupportHome(){
        Intent supportIntent = new Intent(this, SupportHomeActivity.class);
        startActivity(supportIntent);
        // The custom animation pair replaces the default activity transition when support opens.
        overridePendingTransition(R.anim.holdwithalpha, R.anim.holdwithalpha_out);
    }

    /**
     * Shared between the FAQ click listener and the Runnable it posts, and both run on the main
     * thread.
     */
    public boolean clickPending = false;

    @Override
    public void goToWelcome(){
        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        startActivity(welcomeIntent);
        // finish removes the registration screen, so back from the welcome screen does not return
        // here.
        finish();
    }

    @Override
    public void setToolbarTitle(String title){
        // The title is upper-cased with the default locale, so "profile" is shown as "PROFILE".
        toolbarText.setText(title.toUpperCase());
    }

    @Override
    public void onBackPressed(){
        // The lookups use the same tags that the step methods and onCreate pass to the fragment
        // manager.
        Fragment promoFragment = getSupportFragmentManager().findFragmentByTag("Promo");
        Fragment affiliationsFragment = getSupportFragmentManager().findFragmentByTag("Affiliations");
        Fragment phoneFragment = getSupportFragmentManager().findFragmentByTag("Phone");

        // The first of Phone, Affiliations and Promo that exists and whose isVisible() is true ends the
        // handling here. The default back behaviour runs only when none of them qualifies.
        if(phoneFragment != null && phoneFragment.isVisible()){
        } else if(affiliationsFragment != null && affiliationsFragment.isVisible()){
        } else if(promoFragment != null && promoFragment.isVisible()){
        } else {
            // For example, on the Permissions or Phone Verify step, the default handling pops that
            // step's back-stack entry and shows the previous step.
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void showPromoStep() {
        // When the flag is absent, the promo step is skipped entirely and permissions are shown at
        // once.
        if(FeatureFlags.hasFeatureWithKey("FEA_REGISTER_SHOWENTERPROMO")) {
            PromoFragment promoFragment = new PromoFragment();
            Bundle arguments = new Bundle();
            promoFragment.setArguments(arguments);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace removes whatever step is in the container. The back-stack name equals the
            // tag, but onBackPressed never lets back reverse this while Promo is visible.
            transaction.replace(R.id.fragment_container, promoFragment, "Promo");
            transaction.addToBackStack("Promo");
            transaction.commit();
            // Commit the transaction
        }else{
            showPermissionsStep();
        }
    }

    @Override
    public void showPermissionsStep() {
        // Always shows permissions, with no condition, and back from this step uses the default
        // pop because "Permissions" is not among the checked tags.
        PermissionsFragment permissionsFragment = new PermissionsFragment();
        Bundle arguments = new Bundle();
        permissionsFragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, permissionsFragment, "Permissions");
        transaction.addToBackStack("Permissions");
        transaction.commit();
        // Commit the transaction
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void showPhoneStep(){
        // The arguments Bundle is empty here, whereas the Phone step added in onCreate receives
        // the intent's extras.
        PhoneFragment phoneFragment = new PhoneFragment();
        Bundle arguments = new Bundle();

        //Store arg
        phoneFragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.fragment_container, phoneFragment, "Phone");
        transaction.addToBackStack("Phone");
        transaction.commit();
    }

    @Override
    public void showPhoneVerifyStep(){
        PhoneVerifyFragment phoneVerifyFragment = new PhoneVerifyFragment();
        Bundle arguments = new Bundle();

        //Store arg
        phoneVerifyFragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The "Phone Verify" tag is not checked by onBackPressed, so back here pops to whatever
        // step was replaced, normally Phone.
        transaction.replace(R.id.fragment_container, phoneVerifyFragment, "Phone Verify");
        transaction.addToBackStack("Phone Verify");
        transaction.commit();
    }

    @Override
    public void goToHome() {
        // loginWithToken(true) is invoked before Home is started, with a null constructor
        // argument.
        new ServerApi(null).loginWithToken(true);

        Intent homeIntent = new Intent(this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so back from Home cannot reach
        // registration or welcome screens. finish then ends this activity as well.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);

        finish();
    }

    @Override
    public void showProgramsStep() {
        // A null list and an empty list are treated alike, and both skip straight to the phone
        // step with no Programs entry pushed.
        if(AppMediator.getInstance().getProgramsOfStudy() == null || AppMediator.getInstance().getProgramsOfStudy().size() == 0) {
            showPhoneStep();
            return;
        }

        ProgramsFragment programsFragment = new ProgramsFragment();
        Bundle arguments = new Bundle();
        programsFragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, programsFragment, "Programs");
        transaction.addToBackStack("Programs");
        transaction.commit();
    }
}
