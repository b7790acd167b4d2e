/*
 * The apply button sends the code through ServerApi once its length passes the check, and skip
 * moves on without any request. onAnswer shows the server's promo_message and moves on to the
 * permissions step. The host activity must implement Listener for the casts.
 */
package garteto;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aramark.diningsidekick.R;

/**
 * Registration step for a promo or referral code, as PromoActivity takes one: the server applies
 * it, or the user skips; either way the flow goes on to the permissions step.
 */
public class PromoFragment extends RegisterStepFragment {

    public interface Listener extends TitleListener {
        void showPermissionsStep();
    }

    public EditText mPromoEditText;

    public PromoFragment() {
        super("Promo Code", "applypromoregistration");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateStep(inflater, container, R.layout.fragment_register_promo, R.id.promoApplyButton, R.id.promoSkipButton);
        mPromoEditText = view.findViewById(R.id.promoEditText);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.promoSkipButton) {
            ((Listener) getActivity()).showPermissionsStep();
        } else if (mPromoEditText.length() < 4 || mPromoEditText.length() > 15) {
            Utilities.showErrorToast("Promo code must be at least 4 characters");
        } else {
            // Sent as typed; spaces count toward the length checked above.
            new ServerApi(getActivity()).applyPromoRegistration(mPromoEditText.getText().toString());
        }
    }

    @Override
    public void onAnswer(Intent answer) {
        Utilities.showShortSuccessToast(answer.getStringExtra("promo_message"));
        ((Listener) getActivity()).showPermissionsStep();
    }
}
