/*
 * Login screen fragment that collects an email and password, validates them and starts a login
 * request through `ServerApi`. Results come back as local broadcasts: four receivers are
 * registered in `onResume` and unregistered in `onPause`, so they only act while the fragment is
 * resumed. A failed login feeds an attempt counter in `AppMediator`, and `attemptLogin` checks
 * that counter's lockdown state before anything else. A forgot-password dialog sends a reset
 * request the same way. The host activity must implement `OnEventListener`, which is told "LOGIN"
 * on every resume.
 */
package garteto;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

public class LoginFragment extends Fragment {
    /**
     * Keys into the arguments bundle, read once in `onCreate`.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public String firstParam;
    public String secondParam;

    /**
     * Debounce flag shared by the login and forgot-password buttons, so a tap on either blocks
     * both for one second.
     */
    public boolean clickPending = false;

    public EditText mEmailEditText;
    public EditText mPasswordEditText;
    public Button mForgotPasswordButton;
    public TextView mTextViewEmail;
    public TextView mTextViewPassword;
    public Button mLoginButton;


    public OnEventListener mEventListener;
    /**
     * Makes the login button reveal happen once per fragment instance, however often the password
     * text changes afterwards.
     */
    public boolean mPasswordWatched = false;


    /**
     * Reacts to the "resetpassword" action; the toast is worded so it does not reveal whether the
     * email exists.
     */
    public final BroadcastReceiver mRegisterForgotSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mRegisterForgotSuccessReceiver");
            Utilities.showSuccessToast("If your email matches our records, you will receive a reset password link.");
        }
    };

    public final BroadcastReceiver mRegisterForgotFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mRegisterForgotFailedReceiver");
            // Failure broadcasts may carry a "message" extra that is shown to the user verbatim.
            String message = intent.getStringExtra("message");
            // A missing or empty "message" extra falls back to a generic reset-failure text.
            if (message == null || message.equalsIgnoreCase("")) {
                message = "Sorry, the password was not reset. Please try again.";
            }

            Utilities.showErrorToast(message);
        }
    };

    public final BroadcastReceiver mLoginSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A successful login clears the lockdown state kept by `AppMediator`; no navigation is
            // done here.
            AppMediator.getInstance().resetLockdownState();
        }
    };

    public final BroadcastReceiver mLoginFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each failed login is counted toward the lockdown checked in `attemptLogin`. The
            // password is cleared so the user retypes it, and the login button stays visible
            // because `mPasswordWatched` remains true.
            AppMediator.getInstance().recordFailedAttempt();
            mPasswordEditText.getText().clear();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both parameters stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_home_login, container, false);
        ThemeColors.applyTheme(view);

        mEmailEditText = (EditText) view.findViewById(R.id.loginEmailText);
        mPasswordEditText = (EditText) view.findViewById(R.id.loginPasswordText);
        mForgotPasswordButton = (Button) view.findViewById(R.id.forgotPasswordButton);
        mTextViewEmail = (TextView) view.findViewById(R.id.textViewEmail);
        mTextViewPassword = (TextView) view.findViewById(R.id.textViewPassword);
        mLoginButton = (Button) view.findViewById(R.id.loginLoginButton);
        // Starts hidden; the password text watcher reveals it.
        mLoginButton.setVisibility(View.GONE);

        ThemeColors.styleButton(mLoginButton);

        EditTextStyler.styleEditText(mEmailEditText);
        EditTextStyler.styleEditText(mPasswordEditText);
        EditTextStyler.setUnderlineColor(mEmailEditText, ThemeColors.getAccentColor());
        EditTextStyler.setUnderlineColor(mPasswordEditText, ThemeColors.getAccentColor());
        ThemeColors.styleSecondaryButton(mForgotPasswordButton);

        Utilities.setTextSizeDefault(mTextViewEmail);
        Utilities.setTextSizeDefault(mTextViewPassword);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is set before `attemptLogin` and cleared by a runnable posted to the
                // button 1000 ms later. A second tap within that second returns here without doing
                // anything.
                if (clickPending) { return; }

                clickPending = true;
                attemptLogin();
                v.postDelayed(new Runnable() {
                    @Override public void run() { clickPending = false; }
                }, 1000);
            }
        });

        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickPending) { return; }

                clickPending = true;
                showForgotPasswordDialog();
                v.postDelayed(new Runnable() {
                    @Override public void run() { clickPending = false; }
                }, 1000);
            }
        });

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard Send action logs in directly, without the `clickPending` debounce.
                // Returning true consumes the action; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Utilities.log("done password clicked");
                    attemptLogin();
                    return true;
                }

                return false;
            }
        });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing the fifth character fades the button in, and deleting text later
                // does not hide it. The threshold of 5 is below the 8-character minimum in
                // `validateInput`, so the button can appear while validation would still reject
                // the password.
                if (mPasswordEditText.getText().length() >= 5 && !mPasswordWatched) {
                    showLoginButton();
                    mPasswordWatched = true;
                }
            }
        });

        // Updating edittext label colors when focused or not.
        mTextViewEmail.setTextColor(ThemeColors.getAccentColor());

        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Guards against the focus callback running when the label reference is null.
                if (mTextViewEmail == null) { return; }
                mTextViewEmail.setTextColor(hasFocus ? ThemeColors.getAccentColor() : ThemeColors.getInactiveColor());
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (mTextViewPassword == null) { return; }

                mTextViewPassword.setTextColor(hasFocus ? ThemeColors.getAccentColor() : ThemeColors.getInactiveColor());
            }
        });

        // Must run after the views above are assigned, because it reads the labels and fields.
        updateLoginView();
        AccessibilityUtils.requestAccessibilityFocus(getContext(), view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks `OnEventListener` fails with a `RuntimeException`. This
        // is why `mEventListener` can be used without a null check in `onResume`, which runs
        // between `onAttach` and `onDetach`.
        if (context instanceof OnEventListener) {
            mEventListener = (OnEventListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mEventListener = null;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Balances `registerReceivers` in `onResume`. Broadcasts arriving while paused do not
        // reach this fragment; for example, a late login failure neither clears the password nor
        // is counted here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoginSuccessReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoginFailedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegisterForgotSuccessReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegisterForgotFailedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void updateLoginView() {
        AccessibilityUtils.linkLabel(mTextViewEmail, mEmailEditText);
        AccessibilityUtils.linkLabel(mTextViewPassword, mPasswordEditText);

        // With accessibility enabled, the labels are made visible. Otherwise they are made
        // non-focusable so focus moves straight to the fields.
        if (AccessibilityUtils.isAccessibilityEnabled(getContext())) {
            mTextViewEmail.setVisibility(View.VISIBLE);
            mTextViewPassword.setVisibility(View.VISIBLE);
        }
        else {
            mTextViewEmail.setFocusable(false);
            mTextViewPassword.setFocusable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fires on every resume, not just the first, so the host is told again after returning
        // from the background.
        mEventListener.onEvent("LOGIN");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard for the email field; `SHOW_IMPLICIT` lets the system decline.
        imm.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);

        // Without accessibility, focus goes to the email field. With it, instructions are
        // announced instead, leaving focus where the accessibility service placed it.
        if (!AccessibilityUtils.isAccessibilityEnabled(getContext())) {
            mEmailEditText.setFocusable(true);
            mEmailEditText.requestFocus();


        }
        else {
            AccessibilityUtils.announce("Enter your email address and password below to login to your account.");
        }

        // Registering broadcast receivers
        registerReceivers();
    }

    /**
     * Builds and shows the reset dialog. The Reset button and the keyboard Done or Send action
     * both dismiss it and send the email exactly as typed, with no validation, so an empty string
     * is sent too.
     */
    public final void showForgotPasswordDialog() {
        AlertDialog.Builder dlgAlert;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View layoutView = inflater.inflate(R.layout.fragment_register_home_login_forgotpassword_input_dialog, null);

        dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setView(layoutView);

        TextView textView = (TextView) layoutView.findViewById(R.id.textView);
        AccessibilityUtils.setContentDescription(textView, "Forgot password?; Type the email address of the account you're having trouble logging into. You will receive an email with instructions to reset your forgotten password.");

        final EditText emailEditText = (EditText) layoutView.findViewById(R.id.edittext);
        // Not cancelable, so Back and outside touches do nothing; only the two buttons or the
        // keyboard action close the dialog.
        dlgAlert.setCancelable(false).setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //user typed emailEditText
                String email = emailEditText.getText().toString();
                dialog.dismiss();

                sendPasswordReset(email);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // Created before the editor listener is attached so that listener can dismiss this same
        // dialog instance.
        final AlertDialog dialog = dlgAlert.create();

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    Utilities.log("done emailEditText clicked");
                    String email = emailEditText.getText().toString();
                    dialog.dismiss();
                    LoginFragment.this.sendPasswordReset(email);
                    return true;
                }

                return false;
            }
        });

        // Button colors are set on show because the dialog's positive and negative buttons are
        // only reachable once it has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button mButtonOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button mButtonCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                mButtonOk.setTextColor(ThemeColors.getAccentColor());
                mButtonCancel.setTextColor(ThemeColors.getInactiveColor());
            }
        });

        emailEditText.setFocusable(true);
        emailEditText.requestFocus();

        // Requests a visible keyboard together with the focus given to the email field just above.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Callback to the host activity, which receives event names; "LOGIN" is the only one sent
     * here.
     */
    public interface OnEventListener {
        void onEvent(String event);
    }

    /**
     * Four action strings map one-to-one to receivers: login success and failure, then reset
     * success and failure. A broadcast with any other action reaches none of them.
     */
    public final void registerReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginSuccessReceiver, new IntentFilter("loginwithemailandpassword"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginFailedReceiver, new IntentFilter("loginwithemailandpassword_FAILED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegisterForgotSuccessReceiver, new IntentFilter("resetpassword"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegisterForgotFailedReceiver, new IntentFilter("resetpassword_FAILED"));
    }

    public final void showLoginButton() {
        // Only acts while the button is `GONE`, so repeated calls do not restart the animation.
        // The button starts fully transparent and fades to opaque over 1500 ms.
        if (mLoginButton.getVisibility() == View.GONE) {
            mLoginButton.setAlpha(0f);
            mLoginButton.setVisibility(View.VISIBLE);
            mLoginButton.animate()
                    .alpha(1f)
                    .setDuration(1500);
        }
    }

    /**
     * Checks run in order and only the first failure is shown. Example: a valid email with a
     * 6-character password shows "Password must be between 8 and 20 characters." An empty email
     * with an empty password shows only "Email Address is empty". Lengths 8 and 20 are both
     * accepted.
     */
    public final boolean validateInput() {
        String errorMsg = null;

        if (mEmailEditText.getText().toString().equalsIgnoreCase("")) {
            errorMsg = "Email Address is empty";
        } else if (mPasswordEditText.getText().toString().equalsIgnoreCase("")) {
            errorMsg = "Password is empty";
        } else if (!Utilities.isValidEmail(mEmailEditText.getText().toString())) {
            errorMsg = "Email format is invalid.";
        } else if (mPasswordEditText.getText().toString().length() < 8 || mPasswordEditText.getText().toString().length() > 20) {
            errorMsg = "Password must be between 8 and 20 characters.";
        }

        // return here if error
        if (errorMsg != null) {
            Utilities.showErrorToast(errorMsg);
            return false;
        }

        return true;
    }

    public final void sendPasswordReset(String email) {
        // A new `ServerApi` bound to the current activity is created for each request.
        ServerApi serverApi = new ServerApi(getActivity());
        serverApi.resetPassword(email);
    }

    public final void attemptLogin() {
        // The lockdown check comes before validation, so a locked app shows only the lockdown
        // toast and sends nothing.
        if (AppMediator.getInstance().isLockdownActive()) {
            Utilities.showErrorToast("The app is locked for your security. Please contact support.");
            return;
        }

        if (!validateInput()) {
            return;
        }

        // Clears focus from both fields before the request is sent.
        mEmailEditText.clearFocus();
        mPasswordEditText.clearFocus();

        // The campus ID sent with the login comes from the campus currently held by `AppMediator`.
        int campusId = AppMediator.getInstance().getCampus().campusid;

        ServerApi serverApi = new ServerApi(getActivity());
        serverApi.loginWithEmailAndPassword(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString(), campusId);
    }
}
