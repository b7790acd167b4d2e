package menu.quor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import garteto.ApiUrls;
import utilities.ImageCropper.CropImageActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import menu.quor.StartSelectCampusActivity;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.ServerApi;
import garteto.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    AppMediator mediator;

    @Before
    public void signIn() {
        AppMediator.instance = null;
        mediator = AppMediator.getInstance();
        ServerRule.settle();
        List<Intent> done = server.listen("loginwithemailandpassword");
        new ServerApi(null).loginWithEmailAndPassword("sam@north.example", "Passw0rd!", 1);
        ServerRule.awaitFirst(done);
        ServerRule.settle();
    }

    JsonObject user(int userid) {
        for (JsonElement e : server.server.db.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("userid").getAsInt() == userid) return e.getAsJsonObject();
        }
        return null;
    }

    int serverFlag(String key) {
        return user(1).get(key).getAsInt();
    }

    ProfileActivity open(Intent intent) {
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** A tap, then the second that blocks the next tap. */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the last banner toast. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void eachSwitchReachesTheServerOrTheLocalSetting() {
        ProfileActivity activity = open(new Intent());
        boolean contrast = AccessibilityUtils.isCustomThemeEnabled();
        boolean longer = mediator.isExtendedNotificationDuration();

        for (int id : new int[] {R.id.emailReceiptSwitch, R.id.loyaltyOptInSwitch, R.id.marketingOptInSwitch,
                R.id.highContrastSwitch, R.id.extendNotificationSwitch}) {
            ((Switch) activity.findViewById(id)).toggle();
            ServerRule.settle();
        }

        assertEquals(0, serverFlag("email_receipts"));
        assertEquals(0, serverFlag("opt_in_loyalty"));
        assertEquals(1, serverFlag("opt_in_marketing"));
        assertEquals(1, mediator.getUser().opt_in_marketing);
        assertEquals(!contrast, AccessibilityUtils.isCustomThemeEnabled());
        assertEquals(!longer, mediator.isExtendedNotificationDuration());
    }

    @Test
    public void deletingTheAccountAfterTypingDeleteReturnsToCampusSelection() {
        ProfileActivity activity = open(new Intent());

        tap(activity.findViewById(R.id.deleteAccountLayoutButton));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText confirm = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        confirm.setText("keep");
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Delete Account action was cancelled", toast());
        assertFalse(activity.isFinishing());

        tap(activity.findViewById(R.id.deleteAccountLayoutButton));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        confirm.setText("Delete");
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals(StartSelectCampusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(mediator.getUser());
        ServerRule.settle();
        assertNull(user(1));
    }

    @Test
    public void theNameIsChangedOnTheServer() {
        ProfileActivity activity = open(new Intent());
        tap(activity.findViewById(R.id.nameLayoutButton));
        EditText first = activity.findViewById(R.id.firstNameEditText);
        EditText last = activity.findViewById(R.id.lastNameEditText);
        assertEquals("Sam", first.getText().toString());

        first.setText("J");
        tap(activity.findViewById(R.id.updateButton));
        assertEquals("Enter your entire first name", toast());

        first.setText("Jo");
        last.setText("Park");
        tap(activity.findViewById(R.id.updateButton));
        ServerRule.settle();
        assertEquals("Jo", user(1).get("first_name").getAsString());
        assertEquals("Name Updated", toast());
        assertEquals("Jo Park", ((TextView) activity.findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void theEmailIsChangedWithThePassword() {
        ProfileActivity activity = open(new Intent());
        tap(activity.findViewById(R.id.emailLayoutButton));
        ((EditText) activity.findViewById(R.id.emailEditText)).setText("sam.lee@north.example");

        confirmEmail(activity, "NotMyPassw0rd");
        assertEquals("The current password is incorrect.", toast());
        assertEquals("sam@north.example", user(1).get("email").getAsString());

        confirmEmail(activity, "Passw0rd!");
        assertEquals("sam.lee@north.example", user(1).get("email").getAsString());
        assertEquals("Email Updated", toast());
        assertEquals("sam.lee@north.example", ((TextView) activity.findViewById(R.id.emailTextView)).getText().toString());
    }

    static void confirmEmail(ProfileActivity activity, String password) {
        tap(activity.findViewById(R.id.updateButton));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        ServerRule.settle();
    }

    @Test
    public void thePasswordIsChangedAndABadOneRefused() {
        ProfileActivity activity = open(new Intent());
        tap(activity.findViewById(R.id.passwordLayoutButton));
        EditText current = activity.findViewById(R.id.currentPasswordTextView);
        EditText fresh = activity.findViewById(R.id.newPasswordTextView);
        EditText confirm = activity.findViewById(R.id.confirmNewPasswordTextView);

        current.setText("Passw0rd!");
        fresh.setText("newpass123");
        confirm.setText("newpass123");
        tap(activity.findViewById(R.id.updateButton));
        assertEquals("Password must contain an UPPERCASE letter. Please add one.", toast());

        current.setText("Wrong0ne!");
        fresh.setText("Newpass123");
        confirm.setText("Newpass123");
        tap(activity.findViewById(R.id.updateButton));
        ServerRule.settle();
        assertEquals("The current password is incorrect.", toast());

        current.setText("Passw0rd!");
        tap(activity.findViewById(R.id.updateButton));
        ServerRule.settle();
        assertEquals("Newpass123", user(1).get("password").getAsString());
        assertEquals("Password Updated", toast());
    }

    @Test
    public void inboxSubscriptionsAreToggledAndSaved() {
        ProfileActivity activity = open(new Intent().putExtra("goToInboxSubscriptionsKey", true));
        ServerRule.settle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.rowCheckBox)).isChecked());
        tap(activity.findViewById(R.id.updateButton));
        ServerRule.settle();

        assertEquals("[1]", user(1).get("unsubscribed").toString());
        assertEquals("Successfully Updated Inbox Subscriptions", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLegalRowsOpenTheirPagesAndTheAcknowledgements() {
        ProfileActivity activity = open(new Intent());
        tap(activity.findViewById(R.id.legalLayoutButton));
        ListView list = activity.findViewById(android.R.id.list);

        String[] opened = new String[list.getAdapter().getCount()];
        for (int i = 0; i < opened.length; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened[i] = intent.getComponent().getShortClassName() + " " + intent.getStringExtra("title") + " " + intent.getStringExtra("url");
        }
        assertEquals("[menu.quor.home.customwebview.CustomWebViewActivity Terms of Use " + ApiUrls.termsUrl()
                + ", menu.quor.home.customwebview.CustomWebViewActivity Privacy Policy " + ApiUrls.privacyUrl()
                + ", menu.quor.home.customwebview.CustomWebViewActivity Contests & Rewards " + ApiUrls.rewardsUrl()
                + ", com.google.android.gms.oss.licenses.OssLicensesMenuActivity null null]", Arrays.toString(opened));
    }

    @Test
    public void aCroppedPhotoIsUploadedAndShown() throws Exception {
        ProfileActivity activity = open(new Intent());
        tap(activity.findViewById(R.id.profilePictureImageView));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ServerRule.settle();

        String url = mediator.getUser().getProfileImageUrl();
        assertTrue(url, url.startsWith(ApiUrls.getBaseUrl() + "/images/user1-"));
        assertEquals(url, user(1).get("picture_url").getAsString().replace("{base}", ApiUrls.getBaseUrl()));
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutPlusButton).getVisibility());
    }
}
