/*
 * Registration version of code entry: the verify button posts the trimmed code, and the
 * change-number button returns to the phone step. onAnswer shows a success toast and moves on to
 * the promo step. The host activity must implement Listener for the casts.
 */
package garteto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aramark.diningsidekick.R;

/**
 * Registration step for the code texted to the mobile number: the server checks it and marks the
 * phone verified, and the flow goes on to the promo step; the number can be entered again.
 */
public class PhoneVerifyFragment extends RegisterStepFragment {

    public interface Listener extends TitleListener {
        void showPromoStep();
        void showPhoneStep();
    }

    public EditText mCodeEditText;

    public PhoneVerifyFragment() {
        super("Verify Phone", "registerenterphoneverificationcode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateStep(inflater, container, R.layout.fragment_register_phone_verify, R.id.verifyButton, R.id.changePhoneButton);
        mCodeEditText = view.findViewById(R.id.codeEditText);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any click other than change-phone is treated as verify.
        if (v.getId() == R.id.changePhoneButton) {
            ((Listener) getActivity()).showPhoneStep();
        } else {
            // Trimmed, so spaces around the code are not sent.
            new ServerApi(getActivity()).registerEnterPhoneVerificationCode(mCodeEditText.getText().toString().trim());
        }
    }

    @Override
    public void onAnswer(String action) {
        Utilities.showShortSuccessToast("Phone Number Verified");
        ((Listener) getActivity()).showPromoStep();
    }
}
