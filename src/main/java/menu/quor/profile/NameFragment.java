/*
 * Lets the user edit their first and last name and send both to the server. onCreateView binds the
 * fields and labels, styles them, makes each label change color when its field gains or loses
 * focus, and links the update button and the keyboard's done or send action on the last-name field
 * to saveName. onResume fills the fields from AppMediator's current user, if there is one. It then
 * either focuses the first-name field for typing or, when a screen reader is on, announces the
 * screen. saveName runs validateName first and sends nothing when a check fails.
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
import garteto.ThemeColors;
import garteto.ServerApi;
import garteto.Utilities;

/**
 * A simple {@link Fragment} subclass.
 */
public class NameFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. onResume calls showTitle on it.
     */
    public NameListener listener;
    public EditText firstNameField;
    public EditText lastNameField;
    public TextView firstNameLabel;
    public TextView lastNameLabel;
    public Button updateButton;
    /**
     * Guards only the update button. The keyboard action on lastNameField calls saveName without
     * checking it, so repeated done presses each send a request.
     */
    public boolean updatePending = false;

    public NameFragment()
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
        View view =  inflater.inflate(R.layout.fragment_profile_name, container, false);

        ThemeColors.applyTheme(view);

        // For the views
        firstNameField = view.findViewById(R.id.firstNameEditText);
        lastNameField = view.findViewById(R.id.lastNameEditText);
        updateButton = view.findViewById(R.id.updateButton);
        firstNameLabel = view.findViewById(R.id.textViewFirstName);
        lastNameLabel = view.findViewById(R.id.textViewLastName);

        // Runs after all five findViewById calls, because the listeners it installs use both the
        // fields and the labels.
        setupFocusListeners();

        ThemeColors.styleButton(updateButton);

        EditTextStyler.styleEditText(firstNameField);
        EditTextStyler.styleEditText(lastNameField);

        // Both underlines get the highlight color once here, whatever the focus state. Only the
        // labels change color on focus.
        EditTextStyler.setUnderlineColor(firstNameField, ThemeColors.getHighlightColor());
        EditTextStyler.setUnderlineColor(lastNameField, ThemeColors.getHighlightColor());

        Utilities.setTextSizeDefault(firstNameLabel);
        Utilities.setTextSizeDefault(lastNameLabel);

        // Button onclicks
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(updatePending)
                    return;

                updatePending = true;
                saveName();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePending = false;
                    }
                }, 1000);
            }
        });

        // What happens when last name field enters
        lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_ACTION_SEND)) {
                    Utilities.log("done last name clicked");
                    // Returning true consumes the action. Any other action id returns false and is
                    // left to the default handling.
                    saveName();
                    return true;
                }
                return false;
            }
        });

        linkFieldLabels();

        AccessibilityUtils.applyAccessibility(getContext(), view);

        return view;
    }

    public void linkFieldLabels(){
        AccessibilityUtils.linkLabel(firstNameLabel, firstNameField);
        AccessibilityUtils.linkLabel(lastNameLabel, lastNameField);

        boolean screenreader = AccessibilityUtils.isAccessibilityEnabled(getContext());
    }

    /**
     * A label takes the highlight color while its field has focus and the inactive color
     * otherwise. The method ends by moving focus to the first-name field.
     */
    public final void setupFocusListeners(){
        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    firstNameLabel.setTextColor(ThemeColors.getHighlightColor());
                }
                else{
                    firstNameLabel.setTextColor(ThemeColors.getInactiveColor());
                }
            }
        });

        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    lastNameLabel.setTextColor(ThemeColors.getHighlightColor());
                }
                else{
                    lastNameLabel.setTextColor(ThemeColors.getInactiveColor());
                }
            }
        });

        firstNameField.clearFocus();
        firstNameField.setFocusable(true);
        lastNameField.setFocusable(true);
        firstNameField.requestFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NameListener) {
            listener = (NameListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.showTitle("FULL NAME");
        // With no user loaded the fields keep their current text. Otherwise every resume
        // overwrites any unsaved edits with the stored names.
        if(AppMediator.getInstance().getUser() != null){
            firstNameField.setText(AppMediator.getInstance().getUser().first_name);
            lastNameField.setText(AppMediator.getInstance().getUser().last_name);
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // SHOW_IMPLICIT asks for the keyboard only as a hint, so the system may decline to show
        // it.
        imm.showSoftInput(firstNameField, InputMethodManager.SHOW_IMPLICIT);

        boolean screenreader = AccessibilityUtils.isAccessibilityEnabled(getContext());
        // Without a screen reader, focus goes to the first-name field. With one, focus is left
        // alone and the screen is announced instead.
        if (!screenreader) {
            this.firstNameField.setFocusable(true);
            this.firstNameField.requestFocus();
        } else
            AccessibilityUtils.announce("Edit your name");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    public final void saveName(){
        // On failure validateName has already shown the toast. No request is made and focus stays
        // where it is.
        if(!validateName())
            return;

        String first_name, last_name;
        first_name = firstNameField.getText().toString();
        last_name = lastNameField.getText().toString();

        // Clearing focus fires the focus listeners, which return both labels to the inactive
        // color.
        firstNameField.clearFocus();
        lastNameField.clearFocus();

        ServerApi server = new ServerApi(getActivity());
        server.updateName(first_name, last_name);
    }

    /**
     * Checks run in order and the first failure wins. For "A" and "" the message is "Last Name is
     * empty", because both empty checks run before the length checks. Text is not trimmed, so a
     * single space passes the empty check but fails the two-character minimum.
     */
    public final boolean validateName(){
        String message = null;
        if(firstNameField.getText().toString().equalsIgnoreCase(""))
            message = "First Name is empty";
        else if(lastNameField.getText().toString().equalsIgnoreCase(""))
            message = "Last Name is empty";
        else if(firstNameField.getText().toString().length() < 2)
            message = "Enter your entire first name";
        else if(lastNameField.getText().toString().length() < 2)
            message = "Enter your entire last name";

        if(message != null){
            Utilities.showErrorToast(message);
            return false;
        }

        return true;
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface NameListener {
        public void showTitle(String title);
    }
}
