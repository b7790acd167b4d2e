/*
 * Lets the user change the email address of the profile held by AppMediator. The host activity
 * must implement OnFragmentInteractionListener, which supplies the title and the back action;
 * onAttach enforces this by throwing. On resume the field is filled from the current user, focused
 * and given the soft keyboard. Both the Update button and the keyboard's done or send key lead to
 * submitEmail. It validates, goes back when the address is unchanged, and otherwise asks for the
 * password before calling ServerApi.changeEmail.
 */
package menu.quor.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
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

public class EmailFragment extends Fragment {

    public TextView emailLabel;
    public EditText emailEditText;
    public Button updateButton;

    /**
     * Set in onAttach and cleared in onDetach. onResume and submitEmail rely on it being set while
     * the fragment is attached.
     */
    public OnFragmentInteractionListener mListener;

    /**
     * Ties the label to the field for accessibility services.
     */
    public void linkFieldLabels() {
        AccessibilityUtils.linkLabel(emailLabel, emailEditText);

        AccessibilityUtils.isAccessibilityEnabled(getContext());
    }

    /**
     * Debounce for the Update button: true for one second after a tap, during which further taps
     * are ignored. For example, taps at 0 ms and 400 ms submit once, and a tap at 1200 ms submits
     * again. The keyboard path does not use this flag.
     */
    public boolean updateInProgress = false;

    public EmailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        mListener.showTitle("EMAIL ADDRESS");

        // When no user is loaded, the field keeps whatever text it already holds.
        if (AppMediator.getInstance().getUser() != null) {
            emailEditText.setText(AppMediator.getInstance().getUser().email);

        }
        emailEditText.setFocusable(true);
        emailEditText.requestFocus();

        if (AccessibilityUtils.isAccessibilityEnabled(getContext())) {
            AccessibilityUtils.announce("Edit your email address");
        }

        // show keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Asks for the keyboard on the focused field; SHOW_IMPLICIT marks the request as not made
        // directly by the user.
        imm.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time, with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();
    }

    @Override
    public android.view.View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_profile_email,
                container,
                false);

        ThemeColors.applyTheme(view);

        emailEditText = (EditText) view.findViewById(R.id.emailEditText);
        updateButton = (Button) view.findViewById(R.id.updateButton);

        emailLabel = (TextView) view.findViewById(R.id.textViewEmail);

        setupEmailFocus();

        Utilities.setTextSizeDefault(emailLabel);

        ThemeColors.styleButton(updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (updateInProgress) {
                    return;
                }

                updateInProgress = true;

                submitEmail();

                // The flag clears after 1000 ms whether or not the change request has finished.
                // The delay is scheduled on the tapped view.
                v.postDelayed(new Runnable() {
                    public void run() {
                        updateInProgress = false;
                    }
                }, 1000);
            }
        });

        // when we chose done on the keyboard, submit the email request
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only done and send submit. Returning false for any other action leaves it to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    Utilities.log("done email clicked");

                    submitEmail();

                    handled = true;
                }
                return handled;
            }
        });

        ThemeColors.styleButton(updateButton);

        EditTextStyler.styleEditText(emailEditText);
        EditTextStyler.setUnderlineColor(emailEditText, ThemeColors.getHighlightColor());

        linkFieldLabels();

        AccessibilityUtils.applyAccessibility(getContext(), view);

        return view;
    }

    public final void setupEmailFocus() {
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The label takes the highlight colour while the field has focus and the inactive
                // colour otherwise.
                int focusColor = ThemeColors.getInactiveColor();
                if (hasFocus) {
                    focusColor = ThemeColors.getHighlightColor();
                }
                emailLabel.setTextColor(focusColor);
            }
        });

        // Clearing first turns the following request into a change of focus, so the listener set
        // above can colour the label.
        emailEditText.clearFocus();
        emailEditText.setFocusable(true);
        emailEditText.requestFocus();
    }

    /**
     * A validation failure ends here after its toast. Clearing focus below turns the label back to
     * the inactive colour.
     */
    public final void submitEmail() {
        if (!validateEmail()) {
            return;
        }

        emailEditText.clearFocus();

        // send update registration request, if changed
        UserProfile user = AppMediator.getInstance().getUser();
        boolean needsChange = true;
        if (user != null) {
            if (user.email.equalsIgnoreCase(emailEditText.getText().toString())) {
                needsChange = false;
            }
        }


        if (needsChange) {
            showPasswordConfirmDialog();
        } else {
            // if no change is needed then go "back"
            mListener.onBackPressed();
        }

    }

    public final void showPasswordConfirmDialog() {
        // The address is read once, when the dialog opens. Edits made while it is shown are not
        // sent.
        final String email = emailEditText.getText().toString();

        AlertDialog.Builder confirmDialogBuilder =
                new AlertDialog.Builder(getContext());

        confirmDialogBuilder.setTitle("Confirm Password");

        confirmDialogBuilder.setMessage("Confirm your password to update your email address");

        // Set up the input
        final EditText passwordInput = new EditText(getContext());
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        passwordInput.setGravity(Gravity.CENTER_HORIZONTAL);

        confirmDialogBuilder.setView(passwordInput);

        // Set up the buttons
        confirmDialogBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = passwordInput.getText().toString();

                // Passwords shorter than 8 characters are rejected locally with a toast, so a
                // 7-character entry sends nothing. The dialog closes either way, and this fragment
                // handles no result of a sent request.
                if (password.length() >= 8) {
                    ServerApi api = new ServerApi(getActivity());
                    api.changeEmail(email, password);
                } else {
                    Utilities.showErrorToast("Password must be at least 8 characters");
                }

            }
        });
        confirmDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        confirmDialogBuilder.show();
    }

    /**
     * An empty field is reported before the format check, so it gives only "Email Address is
     * empty". Whitespace-only text is not empty here and goes on to isValidEmail. Returns true
     * only when no error was found.
     */
    public final boolean validateEmail() {

        String error = null;
        if (emailEditText.getText().toString().equalsIgnoreCase("")) {
            error = "Email Address is empty";
        } else {
            if (!Utilities.isValidEmail(emailEditText.getText().toString())) {
                error = "Email format is invalid.";
            }
        }

        if (error != null) {
            Utilities.showErrorToast(error);
            return false;
        }

        return true;
    }

    public interface OnFragmentInteractionListener {
        void showTitle(String title);

        void onBackPressed();
    }
}
