/*
 * Exercises ProfileActivity and the screens it opens, signed in as the seed's first user, by
 * tapping real views and reading both the app state and the server's JSON records. The open
 * helpers build each activity, set it up and record its controller, and an @After step closes
 * every recorded controller so no screen keeps receiving broadcasts in later tests. The answered
 * helper starts listening for the server's reply (or the call's _FAILED broadcast) before running
 * a step, then waits and idles the main looper so toasts and view updates are in place. The tap
 * helper advances the clock one second after each click so the next tap is not blocked.
 */
package menu.quor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import menu.quor.StartSelectCampusActivity;
import menu.quor.home.HomeActivity;

import garteto.AccessibilityUtils;
import garteto.ApiUrls;
import garteto.AppMediator;
import garteto.ServerRule;

import utilities.ImageCropper.CropImageActivity;

/** The profile jobs, signed in as the seed's first user against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    AppMediator mediator;

    @Before
    public void signIn() {
        // Every test starts already signed in, and mediator is read only after signing in so it
        // refers to the signed-in instance.
        ServerRule.signIn();
        mediator = AppMediator.getInstance();
    }

    /** Does the step, then waits for the server's answer (the first action, or the call's _FAILED). */
    void answered(Runnable step, String... actions) {
        // The success action is the first name and the failure action is built from the last one,
        // so a step whose reply comes under a different action than the call it makes passes both,
        // as the photo upload does.
        List<Intent> answers = server.listen(actions[0], actions[actions.length - 1] + "_FAILED");
        step.run();
        ServerRule.awaitFirst(answers);
        // Idling after the reply lets the activity's handlers post their toasts and redraws before
        // the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JsonObject user(int userid) {
        // The lookup scans the users array on each call and returns null when no record has that
        // id, which the delete test uses to prove removal.
        for (JsonElement e : server.server.db.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("userid").getAsInt() == userid) return e.getAsJsonObject();
        }
        return null;
    }

    /** The screens a test opened, closed after it so that none of them hears the next test's broadcasts. */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume before it is recorded for
        // closing.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    ProfileActivity open(Intent intent) {
        return open(ProfileActivity.class, intent);
    }

    /** The profile home, then the screen behind one of its rows. */
    ProfileActivity openRow(int row) {
        ProfileActivity activity = open(new Intent());
        // The second of idle time inside tap lets the row's screen appear before the test looks
        // for its views.
        tap(activity.findViewById(row));
        return activity;
    }

    /** A tap, then the second that blocks the next tap. */
    static void tap(View view) {
        view.performClick();
        // Without the one-second advance, a second tap right after the first would be swallowed by
        // the screen's tap block.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the last banner toast. */
    static String toast() {
        // The latest toast's view is cast to TextView, so it assumes the toast shows plain text.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void eachSwitchReachesTheServerOrTheLocalSetting() {
        ProfileActivity activity = open(new Intent());
        // The two local settings are read first, so the test checks that each one flipped rather
        // than assuming a starting value.
        boolean contrast = AccessibilityUtils.isCustomThemeEnabled();
        boolean longer = mediator.isExtendedNotificationDuration();

        // The three server-backed switches each wait for their own change call; the last two
        // switches are local and are checked without a server reply.
        answered(((Switch) activity.findViewById(R.id.emailReceiptSwitch))::toggle, "changeemailreceipts");
        answered(((Switch) activity.findViewById(R.id.loyaltyOptInSwitch))::toggle, "changeoptinloyalty");
        answered(((Switch) activity.findViewById(R.id.marketingOptInSwitch))::toggle, "changeoptinmarketing");
        ((Switch) activity.findViewById(R.id.highContrastSwitch)).toggle();
        ((Switch) activity.findViewById(R.id.extendNotificationSwitch)).toggle();

        // Expected values follow from the seed: email receipts and loyalty start at 1 and drop to
        // 0, while marketing starts at 0 and becomes 1 in both the record and the cached user.
        assertEquals(0, user(1).get("email_receipts").getAsInt());
        assertEquals(0, user(1).get("opt_in_loyalty").getAsInt());
        assertEquals(1, user(1).get("opt_in_marketing").getAsInt());
        assertEquals(1, mediator.getUser().opt_in_marketing);
        assertEquals(!contrast, AccessibilityUtils.isCustomThemeEnabled());
        assertEquals(!longer, mediator.isExtendedNotificationDuration());
    }

    /** Opens the delete dialog and confirms it with the typed word. */
    static void confirmDelete(ProfileActivity activity, String typed) {
        tap(activity.findViewById(R.id.deleteAccountLayoutButton));
        // The dialog's custom view holds the EditText as its first child, which is where the typed
        // word goes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(typed);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void deletingTheAccountAfterTypingDeleteReturnsToCampusSelection() {
        ProfileActivity activity = open(new Intent());

        // Any word other than the expected one cancels the delete with a toast and leaves the
        // screen open and the account in place.
        confirmDelete(activity, "keep");
        assertEquals("Delete Account action was cancelled", toast());
        assertFalse(activity.isFinishing());

        // Only after the confirmed delete does the app start campus selection, finish, clear the
        // cached user and remove the server record.
        answered(() -> confirmDelete(activity, "Delete"), "logoutanddelete");
        assertEquals(StartSelectCampusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(mediator.getUser());
        assertNull(user(1));
    }

    @Test
    public void theNameIsChangedOnTheServer() {
        ProfileActivity activity = openRow(R.id.nameLayoutButton);
        EditText first = activity.findViewById(R.id.firstNameEditText);
        // The first-name field is prefilled from the signed-in user before any edit.
        assertEquals("Sam", first.getText().toString());

        first.setText("J");
        tap(activity.findViewById(R.id.updateButton));
        // A one-letter first name is refused locally with a toast, before any server call.
        assertEquals("Enter your entire first name", toast());

        first.setText("Jo");
        ((EditText) activity.findViewById(R.id.lastNameEditText)).setText("Park");
        // Two letters pass the local check, so this tap reaches the server and the header's full
        // name shows the new first and last name.
        answered(() -> tap(activity.findViewById(R.id.updateButton)), "changename");
        assertEquals("Jo", user(1).get("first_name").getAsString());
        assertEquals("Name Updated", toast());
        assertEquals("Jo Park", ((TextView) activity.findViewById(R.id.nameTextView)).getText().toString());
    }

    /** Taps Update, types the password into the dialog and confirms. */
    void confirmEmail(ProfileActivity activity, String password) {
        tap(activity.findViewById(R.id.updateButton));
        // The password prompt is a platform AlertDialog whose whole view is the EditText, unlike
        // the delete dialog's appcompat custom frame.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        answered(() -> tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE)), "changeemail");
    }

    @Test
    public void theEmailIsChangedWithThePassword() {
        ProfileActivity activity = openRow(R.id.emailLayoutButton);
        ((EditText) activity.findViewById(R.id.emailEditText)).setText("sam.lee@north.example");

        // A wrong password reaches the server, which refuses it, so the stored email stays
        // unchanged.
        confirmEmail(activity, "NotMyPassw0rd");
        assertEquals("The current password is incorrect.", toast());
        assertEquals("sam@north.example", user(1).get("email").getAsString());

        confirmEmail(activity, "Passw0rd!");
        assertEquals("sam.lee@north.example", user(1).get("email").getAsString());
        assertEquals("Email Updated", toast());
        assertEquals("sam.lee@north.example", ((TextView) activity.findViewById(R.id.emailTextView)).getText().toString());
    }

    @Test
    public void thePasswordIsChangedAndABadOneRefused() {
        ProfileActivity activity = openRow(R.id.passwordLayoutButton);
        EditText current = activity.findViewById(R.id.currentPasswordTextView);
        EditText fresh = activity.findViewById(R.id.newPasswordTextView);
        EditText confirm = activity.findViewById(R.id.confirmNewPasswordTextView);

        current.setText("Passw0rd!");
        fresh.setText("newpass123");
        confirm.setText("newpass123");
        tap(activity.findViewById(R.id.updateButton));
        // The first attempt lacks an uppercase letter and is refused locally, before any server
        // call.
        assertEquals("Password must contain an UPPERCASE letter. Please add one.", toast());

        current.setText("Wrong0ne!");
        fresh.setText("Newpass123");
        confirm.setText("Newpass123");
        // This new password passes the local rules, but the wrong current one makes the server
        // refuse it.
        answered(() -> tap(activity.findViewById(R.id.updateButton)), "changepassword");
        assertEquals("The current password is incorrect.", toast());

        current.setText("Passw0rd!");
        answered(() -> tap(activity.findViewById(R.id.updateButton)), "changepassword");
        // With the right current password the server stores the new one as plain text in its
        // record, which is what the assertion reads.
        assertEquals("Newpass123", user(1).get("password").getAsString());
        assertEquals("Password Updated", toast());
    }

    @Test
    public void inboxSubscriptionsAreToggledAndSaved() {
        HomeActivity home = open(HomeActivity.class, new Intent());
        // The subscriptions screen is reached through the home drawer, which starts
        // ProfileActivity with its own intent rather than through a profile row.
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_inboxsubscriptions));
        ProfileActivity[] started = new ProfileActivity[1];
        // The categories are fetched when the started screen is created, so opening it happens
        // inside answered and is held through the array.
        answered(() -> started[0] = open(shadowOf(home).getNextStartedActivity()), "getinboxcategories");
        ProfileActivity activity = started[0];
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Clicking row 0 unchecks that category; the redrawn row's box confirms it before saving.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.rowCheckBox)).isChecked());
        answered(() -> tap(activity.findViewById(R.id.updateButton)), "changeinboxcategories");

        // The unsubscribed list holds the id of the unchecked category, and the screen finishes
        // after a successful save.
        assertEquals("[1]", user(1).get("unsubscribed").toString());
        assertEquals("Successfully Updated Inbox Subscriptions", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLegalRowsOpenTheirPagesAndTheAcknowledgements() {
        ProfileActivity activity = openRow(R.id.legalLayoutButton);
        ListView list = activity.findViewById(android.R.id.list);

        // Each legal row is clicked in turn, and the started intent is reduced to class, title and
        // url so the whole list can be compared at once.
        String[] opened = new String[list.getAdapter().getCount()];
        for (int i = 0; i < opened.length; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            // Idling one second after each click clears the tap block so the next row's click is
            // handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened[i] = intent.getComponent().getShortClassName() + " " + intent.getStringExtra("title") + " " + intent.getStringExtra("url");
        }
        // With loyalty enabled there are four rows, and only the last one, the acknowledgements,
        // carries no title or url extras.
        assertEquals("[menu.quor.home.customwebview.CustomWebViewActivity Terms of Use " + ApiUrls.termsUrl()
                + ", menu.quor.home.customwebview.CustomWebViewActivity Privacy Policy " + ApiUrls.privacyUrl()
                + ", menu.quor.home.customwebview.CustomWebViewActivity Contests & Rewards " + ApiUrls.rewardsUrl()
                + ", com.google.android.gms.oss.licenses.OssLicensesMenuActivity null null]", Arrays.toString(opened));
    }

    @Test
    public void withoutLoyaltyTheThirdLegalRowIsTheAcknowledgements() {
        // Turning loyalty off on the cached campus before opening drops the rewards row, so the
        // acknowledgements move up to index 2.
        mediator.getCampus().loyalty_enabled = 0;
        ProfileActivity activity = openRow(R.id.legalLayoutButton);
        ListView list = activity.findViewById(android.R.id.list);

        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(OssLicensesMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCampusSignInKeepsItsEmailAndHasNoPasswordRow() {
        // Registration type S marks an account signed in through the campus network, which hides
        // the password row and makes the email screen read-only.
        mediator.getUser().registration_type = "S";
        ProfileActivity activity = openRow(R.id.emailLayoutButton);

        assertEquals(View.GONE, activity.findViewById(R.id.passwordLayoutButton).getVisibility());
        assertEquals("Your email address is linked to your Campus Network ID. You cannot change it.", toast());
        // No email field is built for this account type, so findViewById returns null.
        assertNull(activity.findViewById(R.id.emailEditText));
    }

    @Test
    public void aCroppedPhotoIsUploadedAndShown() throws Exception {
        ProfileActivity activity = open(new Intent());
        // Tapping the picture asks for the camera permission; the test grants it and feeds the
        // result back by hand, since Robolectric shows no permission dialog.
        tap(activity.findViewById(R.id.profilePictureImageView));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // The cropper asks for a picture; a landscape one is picked, and its crop goes back to the profile.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The cropper is built from the intent the profile started for a result, so its result can
        // later be handed back to the profile.
        CropImageActivity cropper = open(CropImageActivity.class, crop);
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 300 by 200 PNG in the cache directory serves as the picked landscape image.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cropper's own picker request is answered with the file's URI, after which the
        // cropper sets its result.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload is confirmed by the image-upload notification, and a failure arrives as
        // uploadprofileimage_FAILED, so both names are passed.
        answered(() -> shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent()),
                "notification_image_upload_success", "uploadprofileimage");

        String url = mediator.getUser().getProfileImageUrl();
        // The stored URL starts with the base URL, the images path and the user's id; the server
        // record keeps a base placeholder that is expanded before comparing.
        assertTrue(url, url.startsWith(ApiUrls.getBaseUrl() + "/images/user1-"));
        assertEquals(url, user(1).get("picture_url").getAsString().replace("{base}", ApiUrls.getBaseUrl()));
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutPlusButton).getVisibility());
    }
}
