/*
 * Lets the user change their password. onCreateView binds three fields for the current password,
 * the new password and its confirmation, together with their labels. It makes each label change
 * color when its field gains or loses focus, and links the update button and the keyboard's done
 * or send action on the confirmation field to savePassword. savePassword checks the input with
 * validatePassword and only then sends the current and new passwords through
 * ServerApi.changePassword. validatePassword needs a loaded user profile and runs simple checks on
 * emptiness, length and matching before the profile-based check in Utilities. onResume sets the
 * title and handles focus, the keyboard and screen-reader announcements in the same way as the
 * name screen.
 */
package menu.quor.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.EditTextStyler;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

/**
 * A simple {@link Fragment} subclass.
 */
public class PasswordFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. onResume calls showTitle on it.
     */
    public PasswordListener listener;

    public EditText currentPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public TextView currentLabel;
    public TextView newLabel;
    public TextView confirmLabel;
    /**
     * Debounce flag for the update button only. A press sets it, and a runnable posted for 1000 ms
     * clears it.
     */
    public boolean updatePending = false;

    public Button updateButton;

    public PasswordFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public void onPause() {super.onPause();}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_password, container, false);

        ThemeColors.applyTheme(view);

        // Intialize edittext and textviews
        currentPasswordField = view.findViewById(R.id.currentPasswordTextView);
        newPasswordField = view.findViewById(R.id.newPasswordTextView);
        confirmPasswordField = view.findViewById(R.id.confirmNewPasswordTextView);
        updateButton = view.findViewById(R.id.updateButton);
        currentLabel = view.findViewById(R.id.textViewCurrentPassword);
        newLabel = view.findViewById(R.id.textViewNewPassword);
        confirmLabel = view.findViewById(R.id.textViewConfirmPassword);

        ThemeColors.styleButton(updateButton);

        Utilities.setTextSizeDefault(currentLabel);
        Utilities.setTextSizeDefault(newLabel);
        Utilities.setTextSizeDefault(confirmLabel);

        // Runs after every field and label is bound, because the focus listeners use both.
        setupFocusListeners();

        // Button onclick listener
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(updatePending)
                    return;

                updatePending = true;
                savePassword();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePending = false;
                    }
                }, 1000);
            }
        });

        // On editor action when user enters done
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_ACTION_SEND)) {
                    Utilities.log("done update password clicked");
                    // Not guarded by updatePending, so each done or send press on the confirmation
                    // field starts its own save.
                    savePassword();
                    return true;
                }
                return false;
            }
        });

        EditTextStyler.styleEditText(currentPasswordField);
        EditTextStyler.styleEditText(newPasswordField);
        EditTextStyler.styleEditText(confirmPasswordField);
        EditTextStyler.setUnderlineColor(currentPasswordField, ThemeColors.getHighlightColor());
        EditTextStyler.setUnderlineColor(newPasswordField, ThemeColors.getHighlightColor());
        EditTextStyler.setUnderlineColor(confirmPasswordField, ThemeColors.getHighlightColor());

        linkFieldLabels();

        AccessibilityUtils.applyAccessibility(getContext(), view);

        return view;
    }

    /**
     * Pairs each label with its field through AccessibilityUtils.linkLabel, so assistive tools can
     * read the label for that field.
     */
    public void linkFieldLabels(){
        AccessibilityUtils.linkLabel(currentLabel, currentPasswordField);
        AccessibilityUtils.linkLabel(newLabel, newPasswordField);
        AccessibilityUtils.linkLabel(confirmLabel, confirmPasswordField);

        boolean screenreader = AccessibilityUtils.isAccessibilityEnabled(getContext());
    }

    /**
     * A label takes the highlight color while its field has focus and the inactive color
     * otherwise. Focus ends on the current-password field.
     */
    public final void setupFocusListeners(){
        currentPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    currentLabel.setTextColor(ThemeColors.getHighlightColor());
                }
                else{
                    currentLabel.setTextColor(ThemeColors.getInactiveColor());
                }
            }
        });

        newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    newLabel.setTextColor(ThemeColors.getHighlightColor());
                }
                else{
                    newLabel.setTextColor(ThemeColors.getInactiveColor());
                }
            }
        });

        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    confirmLabel.setTextColor(ThemeColors.getHighlightColor());
                }
                else{
                    confirmLabel.setTextColor(ThemeColors.getInactiveColor());
                }
            }
        });

        currentPasswordField.clearFocus();
        currentPasswordField.setFocusable(true);
        newPasswordField.setFocusable(true);
        confirmPasswordField.setFocusable(true);

        currentPasswordField.requestFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PasswordListener) {
            listener = (PasswordListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.showTitle("CHANGE PASSWORD");

        boolean screenreader = AccessibilityUtils.isAccessibilityEnabled(getContext());
        // With a screen reader on, focus is not moved and an announcement is made instead.
        // Otherwise the current-password field takes focus.
        if (!screenreader) {
            this.currentPasswordField.setFocusable(true);
            this.currentPasswordField.requestFocus();
        } else
            AccessibilityUtils.announce("Change your password");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Requested after the focus step. SHOW_IMPLICIT is only a hint, so the keyboard may not
        // appear.
        imm.showSoftInput(currentPasswordField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public final void savePassword(){
        if(!validatePassword())
            return;
        String current_password, new_password;
        current_password = currentPasswordField.getText().toString();
        // The confirmation value is not sent. validatePassword has already required it to equal
        // the new password.
        new_password = newPasswordField.getText().toString();

        // Clearing focus fires the focus listeners, which return all three labels to the inactive
        // color.
        currentPasswordField.clearFocus();
        newPasswordField.clearFocus();
        confirmPasswordField.clearFocus();

        ServerApi server = new ServerApi(getActivity());
        server.changePassword(current_password, new_password);
    }

    public final boolean validatePassword(){
        // With no profile the input is rejected silently, because Utilities.validatePassword needs the
        // profile's names and email.
        UserProfile profile = AppMediator.getInstance().getUser();
        if(profile == null)
            return false;
        // The first failing check wins. The length check comes before the match check, so a
        // 7-character new password gets the length message even when the confirmation differs.
        // Lengths of 8 and 20 pass, while 7 and 21 fail.
        String message = null;
        if(currentPasswordField.getText().toString().equalsIgnoreCase(""))
            message = "Current Password is empty.";
        else if(newPasswordField.getText().toString().equalsIgnoreCase(""))
            message = "New Password is empty.";
        else if(confirmPasswordField.getText().toString().equalsIgnoreCase(""))
            message = "Confirm New Password is empty.";
        else if(newPasswordField.getText().toString().length() < 8 || newPasswordField.getText().toString().length() > 20)
            message = "New Password must be between 8 and 20 characters.";
        else if(!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
            message = "New Password does not match Confirm New Password.";

        // A basic-check failure shows its message and returns before the profile-based check runs.
        if(message != null){
            Utilities.showErrorToast(message);
            return false;
        }
        else{
            // Reached only after every basic check passes. Any non-empty result from Utilities.validatePassword
            // is shown and rejects the change.
            message = Utilities.validatePassword(newPasswordField.getText().toString(), profile.first_name,
                    profile.last_name, profile.email);
            if(message.length() > 0){
                Utilities.showErrorToast(message);
                return false;
            }
        }

        // Reached only when every check passes, so savePassword goes on to send the change.
        return true;
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface PasswordListener {
        public void showTitle(String title);
    }
}
