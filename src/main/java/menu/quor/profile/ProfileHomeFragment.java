/*
 * A profile settings screen that inflates its rows and five switches, fills them from the user and
 * campus held by AppMediator, and passes row taps to the host activity through
 * ProfileActionListener. Each switch change goes straight out, either as a ServerApi request or as
 * a local setting. A new photo takes this path: a tap on the photo, a camera permission check, the
 * cropper activity, then onActivityResult decodes the cropped file and uploads it. Two local
 * broadcast receivers are registered in onResume and removed in onPause; one asks the server for
 * the user again, the other redraws the photo. One clickLocked flag is shared by every tap
 * handler.
 */
package menu.quor.profile;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import menu.quor.StartSelectCampusActivity;
import menu.quor.home.HomeActivity;

import garteto.Analytics2;
import garteto.AccessibilityUtils;
import garteto.AppMediator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Campus;
import androidx.core.content.ContextCompat;
import garteto.EditTextStyler;
import garteto.FeatureFlags;
import garteto.ImageLoader;
import garteto.ImageOptions;
import garteto.OrderHomeFragment;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

import singletons.MyApplication;

import utilities.ImageCropper.CropImage;
import utilities.ImageCropper.CropImageView;

public class ProfileHomeFragment extends Fragment {

    /**
     * Bound in onCreateView, so they are null before the view exists; reapplyTheme and
     * updateProfileImage test some of them for null before use.
     */
    public ImageView plusCircleImageView, profileImageView, poweredByImageView;
    public RelativeLayout plusButtonLayout, phoneLayout, nameLayout, emailLayout, passwordLayout, campusLayout, legalLayout, deleteAccountLayout, loyaltyOptInLayout, marketingOptInLayout, highContrastLayout;
    public TextView phoneTextView, emailTextView, nameTextView, passwordTextView, campusTextView, legalTextView;
    public ImageView campusIconImageView;
    public Switch emailReceiptSwitch, loyaltyOptInSwitch, marketingOptInSwitch, highContrastSwitch, extendNotificationSwitch;
    /**
     * Set in onAttach and cleared in onDetach; the row handlers and onResume call it without a
     * null check.
     */
    public ProfileActionListener listener;

    /**
     * Registered for "notification_image_upload_success"; on each broadcast it starts a new user
     * fetch through a ServerApi built with a null argument.
     */
    public final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new ServerApi(null).getUser();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity so the detached fragment no longer calls into
        // it.
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts sent while paused are not
        // received; the next onResume refreshes the text and photo through updateProfileInfo
        // instead.
        unregisterReceivers();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // onResume() runs again only when the fragment is visible to the user and isResumed() holds, which
        // refreshes the receivers and the profile text.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results can arrive with empty arrays when the request is interrupted, so
        // nothing is opened then.
        if (permissions.length == 0 || grantResults.length == 0) { return; }
        // Only the first entry is read and requestCode is not checked; this works because the only
        // request made here asks for CAMERA alone.
        if (permissions[0].equals(Manifest.permission.CAMERA) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            openImageCropper();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first means repeated onResume() calls, such as the one from setUserVisibleHint, do not register
        // the same receiver twice. Exceptions from unregistering are ignored there.
        unregisterReceivers();
        registerReceivers();

        // listener is set in onAttach and cleared in onDetach, so calling onResume after onDetach would throw a
        // NullPointerException here.
        this.listener.showTitle("PROFILE");
        updateProfileInfo();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only delegates; this fragment writes nothing of its own into the bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Both receivers use the LocalBroadcastManager for the fragment's context and must be removed
     * by unregisterReceivers; onResume calls that first so each receiver is held at most once.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.uploadReceiver, new IntentFilter("notification_image_upload_success"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.mediatorReceiver, new IntentFilter("notification_mediator_user_updated"));
    }

    public void setContentDescriptions() {
        // The descriptions are set only when accessibility is on at view creation; turning it on
        // later leaves these views without them until onCreateView runs again.
        if (!AccessibilityUtils.isAccessibilityEnabled(getContext())) { return; }
        AccessibilityUtils.setContentDescription(profileImageView, "Set profile image");
        AccessibilityUtils.setContentDescription(emailReceiptSwitch, "Toggle to get an email receipt after placing an order");
        AccessibilityUtils.setContentDescription(loyaltyOptInSwitch, "Toggle to opt in or out of the loyalty program");
        AccessibilityUtils.setContentDescription(marketingOptInSwitch, "Toggle to opt in or out of the promos and new offers");
    }

    /**
     * Redraws only the profile image. The text fields are refreshed through onResume().
     */
    public final BroadcastReceiver mediatorReceiver = new BroadcastReceiver() {
        // Registered for "notification_mediator_user_updated" while the fragment is resumed.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateProfileImage();
        }
    };

    // Blocks repeated taps for a second after a click
    public boolean clickLocked = false;


    /**
     * Re-tints the plus circle and switches, broadcasts a rewards table refresh, reapplies the
     * header colors, reapplies the status bar for each fragment AccessibilityUtils tracks,
     * refreshes the order home when one is tracked, and finally refreshes ProfileActivity. Any
     * exception is logged, and the steps after it are skipped.
     */
    public final void reapplyTheme() {
        try {
            // A null plusCircleImageView means onCreateView has not run yet, so the switches are
            // also unbound and applySwitchTints would fail; this check prevents that.
            if (plusCircleImageView == null || HomeActivity.getInstance() == null) { return; }
            //Update theme color layer
            ThemeColors.tintImage(plusCircleImageView, ThemeColors.getPrimaryColor());
            applySwitchTints();

            Intent intent = new Intent("notification_refresh_rewards_table");
            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
            if (HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().applyHeaderColors();
                AccessibilityUtils.getInstance().refresh();
                if (AccessibilityUtils.getInstance().getFragments() != null) {
                    for (int i = 0; i < AccessibilityUtils.getInstance().getFragments().size(); i++) {
                        // Each entry is cast to Fragment; an entry of another type throws
                        // ClassCastException, which the catch below logs, ending the loop.
                        Fragment fragment = (Fragment) AccessibilityUtils.getInstance().getFragments().get(i);
                        if (fragment != null) {
                            Utilities.applyStatusBarFromSettings(fragment.getActivity());
                            if (fragment instanceof OrderHomeFragment) {
                                ((HomeActivity) fragment.getActivity()).refreshOrderHome();
                            }
                        }
                    }
                }
                // Assumes the host is a ProfileActivity; another host type throws
                // ClassCastException here, which is logged like the other failures.
                ProfileActivity activity = (ProfileActivity) getActivity();
                if (activity != null) {
                    activity.refreshTheme();
                }
            }
        } catch (Exception e) {
            // The exception is only logged, so the theme may be left partly applied.
            Utilities.logException(e);
        }
    }

    /**
     * Shows a dialog with a text field; deletion runs only when the typed text, lowercased, equals
     * "delete". For example "Delete" and "DELETE" pass, while " delete" with a leading space fails
     * because the text is not trimmed.
     */
    public final void showDeleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Delete Account");
        builder.setMessage("This action cannot be undone.");

        final EditText confirmInput = new EditText(getContext());
        confirmInput.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmInput.setHint("Type delete here to confirm");
        confirmInput.setTextSize(20);
        confirmInput.setGravity(Gravity.CENTER);
        builder.setView(confirmInput);

        builder.setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // getActivity() is read several times in this branch; it is non-null only while
                // the fragment is attached.
                if (confirmInput.getText().toString().toLowerCase().equals("delete")) {
                    Utilities.showSuccessToast("Your account has been deleted");
                    // After the delete request, the local data in AppMediator is cleared, campus
                    // selection is started, and finish() closes the current activity so Back does
                    // not return to the profile.
                    new ServerApi(getActivity()).logoutAndDelete();
                    AppMediator.getInstance().clearAllData();
                    Intent intent= new Intent(getActivity(), StartSelectCampusActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else {
                    // Any other text, including an empty field, only shows this toast; the dialog
                    // still closes as AlertDialog buttons dismiss it.
                    Utilities.showErrorToast("Delete Account action was cancelled");
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // getButton returns the button only after show(), so the accent color is set afterwards.
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeColors.getAccentColor());
    }

    /**
     * Sends 1 when the switch is on and 0 when off; it runs on every change the listener sees, so
     * each toggle is one server request.
     */
    public final void updateEmailReceipt() {
        Boolean toggleState = emailReceiptSwitch.isChecked();
        int val = toggleState ? 1 : 0;

        new ServerApi(getActivity()).changeEmailReceipts(val);
    }

    public final void updateExtendNotification() {
        Boolean toggleState = extendNotificationSwitch.isChecked();
        // This setting is stored through AppMediator only and is not sent to the server.
        AppMediator.getInstance().setExtendedNotificationDuration(toggleState);
    }

    /**
     * Opens the cropper with guidelines, a 400 by 400 aspect ratio (square), and JPEG output at
     * quality 100. Passing this fragment to start() routes the result to onActivityResult below. A
     * failure to launch is ignored, so the tap then does nothing.
     */
    public final void openImageCropper() {
        try {
            Context ctx = getContext();
            // A detached fragment has no context, so the cropper is not opened.
            if (ctx == null) { return; }
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(400, 400)
                    .setOutputCompressQuality(100)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .start(ctx, this);

        } catch (Exception e) { }
    }

    /**
     * Stores the new high contrast flag, then redraws the tints on this and other screens through
     * reapplyTheme.
     */
    public final void updateHighContrast() {
        Boolean toggleState = highContrastSwitch.isChecked();
        AccessibilityUtils.getInstance().setHighContrast(toggleState);
        reapplyTheme();
    }




    /**
     * Before API 23 (M) permissions are granted at install, so true is returned; a null context
     * returns false, which makes the photo tap request the permission.
     */
    public boolean hasCameraPermission() {
        Context ctx = getContext();
        if (ctx == null) { return false; }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return (ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        }
        else { return true; }
    }

    /**
     * Same 1 or 0 mapping as updateEmailReceipt, sent as one request per toggle.
     */
    public final void updateLoyaltyOptIn() {
        Boolean toggleState = loyaltyOptInSwitch.isChecked();
        int val = toggleState ? 1 : 0;
        new ServerApi(getActivity()).changeLoyaltyOptIn(val);
    }

    /**
     * Same 1 or 0 mapping, for the marketing opt-in.
     */
    public final void updateMarketingOptIn() {
        Boolean toggleState = marketingOptInSwitch.isChecked();
        int val = toggleState ? 1 : 0;
        new ServerApi(getActivity()).changeMarketingOptIn(val);
    }

    /**
     * Needs the user, the campus, the photo view and the plus layout; if any is null nothing is
     * drawn and the previous image stays.
     */
    public void updateProfileImage() {
        UserProfile profile = AppMediator.getInstance().getUser();
        Campus campus = AppMediator.getInstance().getCampus();
        if (profileImageView == null || profile == null || campus == null || plusButtonLayout == null) { return; }

        // A non-empty URL loads the remote image, showing the placeholder while loading and on
        // error, and hides the plus button; an empty URL shows the placeholder and makes the plus
        // button visible.
        if (!profile.getProfileImageUrl().equalsIgnoreCase("")) {
            ImageLoader.get()
                    .load(profile.getProfileImageUrl())
                    .transform(new ImageOptions(7, true))
                    .placeholder(R.drawable.profile_placeholder)
                    .error(R.drawable.profile_placeholder)
                    .into(profileImageView);
            plusButtonLayout.setVisibility(View.GONE);
        }
        else {
            plusButtonLayout.setVisibility(View.VISIBLE);
            ImageLoader.get()
                    .load(R.drawable.profile_placeholder)
                    .transform(new ImageOptions(7, true))
                    .into(profileImageView);
        }
    }

    /**
     * Returns without changes when there is no user. Otherwise it redraws the photo and sets
     * phone, email, name and campus text. The password row is hidden unless registration_type
     * equals "E", ignoring case; nothing here shows it again, so once hidden it stays hidden for
     * this view.
     */
    public final void updateProfileInfo() {
        UserProfile profile = AppMediator.getInstance().getUser();
        Campus campus = AppMediator.getInstance().getCampus();
        if (profile == null) { return; }

        //Load image
        updateProfileImage();

        //Phone
        String phone = Utilities.formatPhoneNumber(profile.phone_number);
        // When the formatted number is empty, the label "Phone Number" is shown instead.
        if (phone.equalsIgnoreCase("")) { phone = "Phone Number"; }
        phoneTextView.setText(phone);

        //Email
        emailTextView.setText(profile.email);

        //Name
        String name = profile.first_name + " " + profile.last_name;
        // First and last name are joined by one space, for example "Ann" and "Lee" give "Ann Lee";
        // a null part appears as the text null.
        nameTextView.setText(name);

        //Campus
        if (campus != null) { campusTextView.setText(campus.name); }

        //Password visibility
        if (!profile.registration_type.equalsIgnoreCase("E")) { passwordLayout.setVisibility(View.GONE); }
    }

    /**
     * Any exception is ignored, so this can run on every onResume and onPause whatever the current
     * registration state.
     */
    public void unregisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.uploadReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.mediatorReceiver);
        } catch (Exception e) { }
    }

    /**
     * A null bitmap is ignored; uploadReceiver listens for the upload success broadcast.
     */
    public void uploadProfileImage(Bitmap bitmap) {
        if (bitmap == null) { return; }
        ServerApi api = new ServerApi(null);
        api.uploadProfileImage(bitmap, getContext());
    }


    /**
     * Tints all five switches, so all must be bound. Each ColorStateList lists the unchecked state
     * first; the first matching state wins, so an unchecked switch gets the off color and a
     * checked one the on color. The same two lists are shared by all five switches.
     */
    public final void applySwitchTints() {
        // thumb (knob)
        ColorStateList thumb = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // off
                        new int[]{android.R.attr.state_checked}   // on
                },
                new int[]{
                        ThemeColors.getSwitchThumbOffColor(), // off knob
                        ThemeColors.getPrimaryColor()  // on knob
                }
        );

        emailReceiptSwitch.setThumbTintList(thumb);
        marketingOptInSwitch.setThumbTintList(thumb);
        loyaltyOptInSwitch.setThumbTintList(thumb);
        highContrastSwitch.setThumbTintList(thumb);
        extendNotificationSwitch.setThumbTintList(thumb);

        // track (rail)
        ColorStateList track = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // off
                        new int[]{android.R.attr.state_checked}   // on
                },
                new int[]{
                        ThemeColors.getSwitchTrackOffColor(), // off track
                        ThemeColors.getSwitchTrackOnColor()  // on track
                }
        );

        // OVERLAY blends the tint with the track drawable instead of replacing its color.
        emailReceiptSwitch.setTrackTintList(track);
        emailReceiptSwitch.setTrackTintMode(PorterDuff.Mode.OVERLAY);

        marketingOptInSwitch.setTrackTintList(track);
        marketingOptInSwitch.setTrackTintMode(PorterDuff.Mode.OVERLAY);

        loyaltyOptInSwitch.setTrackTintList(track);
        loyaltyOptInSwitch.setTrackTintMode(PorterDuff.Mode.OVERLAY);

        highContrastSwitch.setTrackTintList(track);
        highContrastSwitch.setTrackTintMode(PorterDuff.Mode.OVERLAY);

        extendNotificationSwitch.setTrackTintList(track);
        extendNotificationSwitch.setTrackTintMode(PorterDuff.Mode.OVERLAY);
    }

    /**
     * Only the crop result is handled. A null data intent returns early, so a crop closed without
     * data shows no message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) { return; }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK && result != null) {
                Uri resultUri = result.getUri();
                try {
                    // Decodes the cropped file from its Uri; any failure is ignored, so nothing is
                    // uploaded and no message is shown.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), resultUri);
                    if (bitmap != null) {
                        uploadProfileImage(bitmap);
                    }
                }
                catch (Exception e) { }
            }
            // cropping failed
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                // The error code branch tells the user the crop failed; the upload is not
                // attempted.
                Utilities.showErrorToast("The photo could not be cropped.");
            }
        }
    }

    /**
     * The host must implement ProfileActionListener, otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileActionListener) {
            this.listener = (ProfileActionListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Inflates the layout, binds the rows, sets visibility from feature flags, styles the icons,
     * attaches the tap handlers, seeds and wires the switches, then tints and themes the whole
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_home, container, false);

        profileImageView = view.findViewById(R.id.profilePictureImageView);
        poweredByImageView = view.findViewById(R.id.poweredByImageView);
        phoneLayout = view.findViewById(R.id.phoneLayoutButton);

        nameLayout = view.findViewById(R.id.nameLayoutButton);
        emailLayout = view.findViewById(R.id.emailLayoutButton);
        passwordLayout = view.findViewById(R.id.passwordLayoutButton);
        campusLayout = view.findViewById(R.id.campusLayoutButton);
        legalLayout = view.findViewById(R.id.legalLayoutButton);
        deleteAccountLayout = view.findViewById(R.id.deleteAccountLayoutButton);
        marketingOptInLayout = view.findViewById(R.id.marketingOptInLayout);
        loyaltyOptInLayout = view.findViewById(R.id.loyaltyOptInLayout);
        highContrastLayout = view.findViewById(R.id.highContrastLayout);

        //Show delete account option only when the feature is enabled
        if (FeatureFlags.hasFeatureWithKey("FEA_REGISTER_ALLOW_DELETE_ACCOUNT")) {
            deleteAccountLayout.setVisibility(View.VISIBLE);
        }
        else {
            deleteAccountLayout.setVisibility(View.GONE);
        }

        Campus campus = AppMediator.getInstance().getCampus();
        if (campus != null) {
            // The loyalty row is shown only when the campus has loyalty_enabled above 0 and the
            // flag is on; otherwise its visibility stays as the layout sets it. With no campus the
            // row is also left as laid out.
            if (campus.loyalty_enabled > 0 && FeatureFlags.hasFeatureWithKey("FEA_PROFILE_OPTIN_SHOW_LOYALTY_TOGGLE")) {
                loyaltyOptInLayout.setVisibility(View.VISIBLE);
            }
        }
        // The marketing row follows the same rule with only the flag, not the campus.
        if (FeatureFlags.hasFeatureWithKey("FEA_PROFILE_OPTIN_SHOW_MARKETING_TOGGLE")) {
            marketingOptInLayout.setVisibility(View.VISIBLE);
        }

        //Image views
        ImageView nameIv = view.findViewById(R.id.nameIconImageView);
        // Each row icon, including the campus icon kept as a field, is styled the same way by
        // EditTextStyler.styleIcon.
        ImageView emailIv = view.findViewById(R.id.emailIconImageView);
        ImageView legalIv = view.findViewById(R.id.legalIconImageView);
        ImageView passIv = view.findViewById(R.id.passwordIconImageView);
        ImageView emailReceiptIv = view.findViewById(R.id.emailReceiptIconImageView);
        ImageView marketingIv = view.findViewById(R.id.marketingOptInIconImageView);
        ImageView loyaltyIv = view.findViewById(R.id.loyaltyOptInIconImageView);
        ImageView hcIv = view.findViewById(R.id.highContrastIconImageView);
        ImageView exnIv = view.findViewById(R.id.extendNotificationIconImageView);
        ImageView deleteIv = view.findViewById(R.id.deleteAccountIconImageView);
        campusIconImageView = view.findViewById(R.id.campusIconImageView);

        EditTextStyler.styleIcon(nameIv);
        EditTextStyler.styleIcon(emailIv);
        EditTextStyler.styleIcon(legalIv);
        EditTextStyler.styleIcon(passIv);
        EditTextStyler.styleIcon(emailReceiptIv);
        EditTextStyler.styleIcon(marketingIv);
        EditTextStyler.styleIcon(loyaltyIv);
        EditTextStyler.styleIcon(campusIconImageView);
        EditTextStyler.styleIcon(hcIv);
        EditTextStyler.styleIcon(exnIv);
        EditTextStyler.styleIcon(deleteIv);

        //Plus button
        plusButtonLayout = view.findViewById(R.id.relativeLayoutPlusButton);
        plusCircleImageView = view.findViewById(R.id.profilePictureImageViewPlusCircle);
        // The initial tint. reapplyTheme applies it again after a theme change.
        ThemeColors.tintImage(plusCircleImageView, ThemeColors.getPrimaryColor());

        // The phone row is always hidden here, so the text updateProfileInfo writes into
        // phoneTextView is not seen.
        phoneLayout.setVisibility(View.GONE);

        //Click listeners
        nameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // clickLocked is shared by every tap handler, so a tap on one row also blocks the
                // other rows and the photo for one second. Each handler clears it with a runnable
                // posted on the tapped view after 1000 ms.
                if (clickLocked) { return; }
                clickLocked = true;

                listener.onNameClick();

                v.postDelayed(new Runnable() {
                    public void run() { clickLocked = false; }
                }, 1000);
            }
        });
        emailLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickLocked) { return; }
                clickLocked = true;

                listener.onEmailClick();

                v.postDelayed(new Runnable() {
                    public void run() { clickLocked = false; }
                }, 1000);
            }
        });
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickLocked) { return; }
                clickLocked = true;

                listener.onPasswordClick();

                v.postDelayed(new Runnable() {
                    public void run() { clickLocked = false; }
                }, 1000);
            }
        });
        campusLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickLocked) { return; }
                clickLocked = true;

                listener.onCampusClick();

                v.postDelayed(new Runnable() {
                    public void run() { clickLocked = false; }
                }, 1000);
            }
        });
        legalLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickLocked) { return; }
                clickLocked = true;

                listener.onLegalClick();

                v.postDelayed(new Runnable() {
                    public void run() { clickLocked = false; }
                }, 1000);
            }
        });
        deleteAccountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickLocked) { return; }
                clickLocked = true;

                // Delete is handled by this fragment, not passed to the listener.
                showDeleteAccountDialog();

                v.postDelayed(new Runnable() {
                    public void run() { clickLocked = false; }
                }, 1000);
            }
        });

        //Text views
        phoneTextView = view.findViewById(R.id.phoneTextView);
        // Bound only after the tap handlers are set; updateProfileInfo writes into them in
        // onResume, which runs after this method.
        emailTextView = view.findViewById(R.id.emailTextView);
        passwordTextView = view.findViewById(R.id.passwordTextView);
        nameTextView = view.findViewById(R.id.nameTextView);
        campusTextView = view.findViewById(R.id.campusTextView);
        legalTextView = view.findViewById(R.id.legalTextView);

        emailReceiptSwitch = view.findViewById(R.id.emailReceiptSwitch);
        loyaltyOptInSwitch = view.findViewById(R.id.loyaltyOptInSwitch);
        marketingOptInSwitch = view.findViewById(R.id.marketingOptInSwitch);
        highContrastSwitch = view.findViewById(R.id.highContrastSwitch);
        extendNotificationSwitch = view.findViewById(R.id.extendNotificationSwitch);

        //Text
        legalTextView.setText("Legal");
        // These two labels are fixed and not read from the profile.
        passwordTextView.setText("Change Password");

        //  Hide this
        poweredByImageView.setVisibility(View.GONE);

        //Set switch states
        UserProfile profile = AppMediator.getInstance().getUser();
        // Switches are seeded before their listeners are attached, so setting the stored state
        // does not send server requests. With no user, all five keep their layout state, including
        // the two that do not read the profile.
        if (profile != null) {
            // Only a value of 1 checks a switch; 0 or any other number leaves it off.
            emailReceiptSwitch.setChecked(profile.email_receipts == 1);
            marketingOptInSwitch.setChecked(profile.opt_in_marketing == 1);
            loyaltyOptInSwitch.setChecked(profile.opt_in_loyalty == 1);
            highContrastSwitch.setChecked(AccessibilityUtils.getInstance().isCustomThemeEnabled());
            extendNotificationSwitch.setChecked(AppMediator.getInstance().isExtendedNotificationDuration());
        }
        // Listeners attached from here on fire on every change, including any later setChecked
        // call.
        emailReceiptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateEmailReceipt();
            }
        });
        marketingOptInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateMarketingOptIn();
            }
        });
        loyaltyOptInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLoyaltyOptIn();
            }
        });
        highContrastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHighContrast();
            }
        });
        extendNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateExtendNotification();
            }
        });

        // The tints need all five switches found above. reapplyTheme reapplies them when the
        // theme changes.
        applySwitchTints();

        //Profile picture
        profileImageView.setOnClickListener(new  View.OnClickListener() {
            // The lock is taken before the permission check, so a second tap while the permission
            // dialog opens is ignored.
            public void onClick(View v) {
                if (clickLocked) { return; }
                clickLocked = true;

                // With permission the cropper opens now; without it the CAMERA request is made,
                // and the cropper opens from onRequestPermissionsResult.
                boolean permitted = hasCameraPermission();
                if (permitted) {
                    //Open image cropper
                    openImageCropper();
                } else {
                    // Only CAMERA is requested, with code 1. onRequestPermissionsResult opens the cropper when it sees
                    // CAMERA granted as the first result.
                    requestPermissions(new String[]{Manifest.permission.CAMERA},1);
                }

                v.postDelayed(new Runnable() {
                    public void run() { clickLocked = false; }
                }, 1000);

                // The tap event is recorded whether the cropper opened or permission was asked,
                // but not when clickLocked blocked the tap.
                ScreenTracker.add(Analytics2.EVENT_PROFILE_PHOTO_TAP);
            }
        });

        //Accessibility
        setContentDescriptions();
        // Runs last so the theme covers every view bound and configured above.
        ThemeColors.applyTheme(view);
        return view;
    }

    /**
     * The host activity must implement this, as onAttach requires. It handles the title and the row
     * taps, except delete, which this fragment handles itself.
     */
    public interface ProfileActionListener {
        /**
         * Called from each onResume with "PROFILE".
         */
        void showTitle(String title);
        void onNameClick();
        void onEmailClick();
        void onPasswordClick();
        void onCampusClick();
        void onLegalClick();
    }
}
