/*
 * The send button posts the typed number through ServerApi, and the sign-in button returns to
 * welcome with no request. onAnswer, called back through RegisterStepFragment, moves on to the
 * code step. The host activity must implement Listener for the casts.
 */
package garteto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aramark.diningsidekick.R;

/**
 * Registration step for the mobile number: the server texts a code to it and the flow goes on to
 * the code entry. Back is blocked here, so the user leaves through "Sign in with another account".
 */
public class PhoneFragment extends RegisterStepFragment {

    public interface Listener extends TitleListener {
        void showPhoneVerifyStep();
        void goToWelcome();
    }

    public EditText mPhoneEditText;

    public PhoneFragment() {
        super("Mobile Number", "registerenterphone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateStep(inflater, container, R.layout.fragment_register_phone, R.id.phoneSendButton, R.id.phoneSignInButton);
        mPhoneEditText = view.findViewById(R.id.phoneEditText);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The sign-in check comes first and returns, so that button never sends a request.
        if (v.getId() == R.id.phoneSignInButton) {
            ((Listener) getActivity()).goToWelcome();
            return;
        }
        // Any other button sends the number as typed, untrimmed.
        new ServerApi(getActivity()).registerEnterPhone(mPhoneEditText.getText().toString());
    }

    @Override
    public void onAnswer(String action) {
        ((Listener) getActivity()).showPhoneVerifyStep();
    }
}
