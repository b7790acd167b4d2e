/*
 * Tests the sign-in screen for a preset campus against the test server. Before each test a new
 * mediator gets campus 1, the activity is started and its fragment tagged "Login" is found. signIn
 * and requestReset drive that fragment's fields and buttons. Because replies come back
 * asynchronously, the tests wait on an effect in the UI, or settle the server rule when no visible
 * change is expected. The covered paths are a successful sign-in, counting failed attempts up to a
 * lockdown that stops even correct passwords, and the forgot-password request with a valid and an
 * invalid email.
 */
package menu.quor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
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
import menu.quor.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    ActivityController<WelcomeActivity> controller;
    WelcomeActivity activity;
    LoginFragment login;

    @Before
    public void signInScreenForNorthCampus() {
        AppMediator.instance = null;
        Campus campus = new Campus();
        campus.campusid = 1;
        campus.name = "North Campus";
        AppMediator.getInstance().setCampus(campus);
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = controller.get();
        // The tests reach the fragment's fields and buttons directly through this reference.
        login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("Login");
    }

    @After
    public void close() {
        controller.close();
    }

    /**
     * clickPending is cleared before every click, so that a value left by an earlier click in the
     * same test does not affect this one.
     */
    void signIn(String email, String password) {
        login.clickPending = false;
        login.mEmailEditText.setText(email);
        login.mPasswordEditText.setText(password);
        login.mLoginButton.performClick();
    }

    @Test
    public void rightPasswordSignsInAndLeadsOn() {
        assertEquals("LOGIN", activity.toolbarText.getText().toString());
        assertEquals("North Campus", ((android.widget.TextView) activity.findViewById(R.id.campusTextView)).getText().toString());

        signIn("sam@north.example", "Passw0rd!");
        // Wait until an activity start has been queued, which marks the end of the sign-in round
        // trip.
        ServerRule.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sam", AppMediator.getInstance().getUser().first_name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefusedAndCountsTowardTheLockdown() {
        signIn("sam@north.example", "WrongPass1");
        // The password field is emptied when the refusal arrives, so that is the signal to wait
        // for.
        ServerRule.await(() -> login.mPasswordEditText.getText().length() == 0);

        assertEquals("The email or password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(AppMediator.getInstance().getUser());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(1, AppMediator.getInstance().failedAttempts);

        // Ten earlier failures plus this eleventh wrong password must turn the lockdown on.
        AppMediator.getInstance().failedAttempts = 10;
        signIn("sam@north.example", "WrongPass1");
        ServerRule.await(() -> login.mPasswordEditText.getText().length() == 0);
        assertTrue(AppMediator.getInstance().isLockdownActive());

        // Locked: even the right password is not sent.
        signIn("sam@north.example", "Passw0rd!");
        // Nothing visible changes when no request is sent, so the test settles pending work rather
        // than waiting on a condition.
        ServerRule.settle();
        assertEquals("The app is locked for your security. Please contact support.", ShadowToast.getTextOfLatestToast());
        assertNull(AppMediator.getInstance().getUser());
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() {
        // A valid email closes the dialog and sends the reset mail; the latest outbox entry must
        // be addressed to that email.
        assertFalse(requestReset("sam@north.example").isShowing());
        assertEquals("If your email matches our records, you will receive a reset password link.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.server.outbox.get(server.server.outbox.size() - 1).startsWith("mail to sam@north.example: reset your password"));

        // The earlier click is reset so that the second forgot-password tap is handled.
        login.clickPending = false;
        requestReset("sam at north");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        // The outbox still holds only the first mail, so the invalid address was never sent.
        assertEquals(1, server.server.outbox.size());
    }

    /**
     * Opens the forgot-password dialog, types the email, presses the positive button and settles
     * server work. The dialog is returned so the caller can check whether it closed.
     */
    AlertDialog requestReset(String email) {
        login.mForgotPasswordButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();
        return dialog;
    }
}
