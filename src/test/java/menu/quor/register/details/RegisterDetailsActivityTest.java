/*
 * Walks the second seeded user through the registration steps that follow signing in, from
 * affiliation through phone verification and a promo code to the home screen. signInAsAda resets
 * AppMediator, selects campus 2, logs in on the WelcomeActivity and rebuilds the
 * RegisterDetailsActivity from the intent it started. Each step is a fragment found by tag, and
 * awaitStep blocks until that fragment is resumed. Values are checked both in AppMediator and in
 * the server's user record, and the phone code and email link are read from the server's outbox. A
 * second test covers the email-verification step across a recreation.
 */
package menu.quor.register.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.aramark.diningsidekick.R;

import garteto.AppMediator;
import garteto.Campus;
import garteto.LoginFragment;
import garteto.ServerRule;
import menu.quor.WelcomeActivity;
import menu.quor.home.HomeActivity;
import menu.quor.more.support.SupportHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class RegisterDetailsActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    RegisterDetailsActivity activity;

    /**
     * It waits for the fragment to be resumed, not just added, so its views can be tapped at once;
     * it returns the same tagged fragment.
     */
    Fragment awaitStep(final String tag) {
        ServerRule.await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed();
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** Signs Ada in on the sign-in screen and opens the registration screen it leads to. */
    ActivityController<RegisterDetailsActivity> signInAsAda() {
        // Clearing the singleton drops any user or campus left from an earlier test before the
        // campus is set.
        AppMediator.instance = null;
        Campus campus = new Campus();
        campus.campusid = 2;
        AppMediator.getInstance().setCampus(campus);
        ActivityController<WelcomeActivity> welcomeController = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = welcomeController.get();
        LoginFragment login = (LoginFragment) welcome.getSupportFragmentManager().findFragmentByTag("Login");
        login.mEmailEditText.setText("ada@south.example");
        login.mPasswordEditText.setText("Secret#22");
        login.mLoginButton.performClick();
        // Login is asynchronous, so the test waits for the next started activity to appear before
        // taking it.
        ServerRule.await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(RegisterDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The welcome screen is closed so it no longer reacts once the registration screen takes
        // over.
        welcomeController.close();

        ActivityController<RegisterDetailsActivity> controller = Robolectric.buildActivity(RegisterDetailsActivity.class, next).setup();
        activity = controller.get();
        return controller;
    }

    @Test
    public void newUserGoesThroughTheStepsToHome() {
        ActivityController<RegisterDetailsActivity> controller = signInAsAda();
        // Index 1 of the users array is the record for the account signed in here; it is the
        // server's live object, so later reads see each step's changes.
        JsonObject ada = server.server.db.getAsJsonArray("users").get(1).getAsJsonObject();

        awaitStep("Affiliations");
        assertEquals("AFFILIATION", activity.toolbarText.getText().toString());
        tap(R.id.affiliationButton);
        ListView affiliations = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(affiliations).performItemClick(1);
        awaitStep("Programs");
        // Picking item 1 in the dialog saves that affiliation's id to the server record and moves
        // on to the programs step.
        assertEquals(AppMediator.getInstance().getAffiliations().get(1).affiliationid, ada.get("affiliationid").getAsLong());

        ListView programs = activity.findViewById(R.id.programsListView);
        shadowOf(programs).performItemClick(0);
        awaitStep("Phone");
        assertEquals(AppMediator.getInstance().getProgramsOfStudy().get(0).programid, ada.get("programid").getAsLong());

        // Back on the phone step must keep the phone step rather than return to programs, which
        // the next wait checks.
        activity.onBackPressed();
        assertNotNull(awaitStep("Phone"));
        ((android.widget.EditText) activity.findViewById(R.id.phoneEditText)).setText("(555) 987-6543");
        tap(R.id.phoneSendButton);
        awaitStep("Phone Verify");
        String text = server.server.outbox.get(server.server.outbox.size() - 1);
        // The code is whatever follows the last space in the newest outbox message, so the message
        // format must end with it.
        String code = text.substring(text.lastIndexOf(' ') + 1);

        ((android.widget.EditText) activity.findViewById(R.id.codeEditText)).setText(code);
        tap(R.id.verifyButton);
        awaitStep("Promo");
        assertEquals(1, AppMediator.getInstance().getUser().phone_verified);

        ((android.widget.EditText) activity.findViewById(R.id.promoEditText)).setText("FRESHMAN");
        tap(R.id.promoApplyButton);
        awaitStep("Permissions");
        // The promo code adds 500 cents, shown in the toast as five dollars.
        assertEquals(500, ada.get("balance").getAsInt());
        assertEquals("$5.00 of credit was added to your account.", ShadowToast.getTextOfLatestToast());

        tap(R.id.permissionsLaterButton);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        controller.close();
    }

    @Test
    public void unverifiedEmailWaitsForTheEmailedLink() throws Exception {
        JsonObject ada = server.server.db.getAsJsonArray("users").get(1).getAsJsonObject();
        // Marking the phone verified and the email unverified before signing in makes the flow
        // open on the emailverify step.
        ada.addProperty("phone_verified", 1);
        ada.addProperty("email_verified", 0);
        ActivityController<RegisterDetailsActivity> controller = signInAsAda();
        awaitStep("emailverify");

        // recreated as after a rotation: the step comes back and the FAQ button still opens support
        activity = controller.recreate().get();
        awaitStep("emailverify");
        tap(R.id.faqRelativeLayout);
        assertEquals(SupportHomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(R.id.emailCheckButton);
        ServerRule.settle();
        assertEquals("Your email address is not verified yet.", ShadowToast.getTextOfLatestToast());

        tap(R.id.emailResendButton);
        ServerRule.settle();
        String mail = server.server.outbox.get(server.server.outbox.size() - 1);
        // Opening the emailed link's URL is what marks the email verified on the server; the check
        // that follows can then pass.
        new URL(mail.substring(mail.indexOf("http"))).openStream().close();

        tap(R.id.emailCheckButton);
        awaitStep("Promo");
        assertEquals(1, AppMediator.getInstance().getUser().email_verified);
        controller.close();
    }
}
