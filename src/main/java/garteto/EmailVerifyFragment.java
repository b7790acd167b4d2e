/*
 * Drives the email verification step through ServerApi. Check asks for the user again and resend
 * asks for a new email; replies arrive in onAnswer under their action name. Any reply other than
 * the resend one rereads the user in AppMediator: verified moves on to the promo step, otherwise
 * an error toast is shown. The remaining button leaves for the welcome screen through the host's
 * Listener.
 */
package garteto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

/**
 * Registration step while the email address is not verified: the user follows the emailed link,
 * then checks here (the profile is fetched again); the email can be sent again. Once verified the
 * flow goes on to the promo step.
 */
public class EmailVerifyFragment extends RegisterStepFragment {

    public interface Listener extends TitleListener {
        void showPromoStep();
        void goToWelcome();
    }

    public EmailVerifyFragment() {
        super("Verify Email", "getuser", "registerresendemailverification");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateStep(inflater, container, R.layout.fragment_register_email_verify, R.id.emailCheckButton, R.id.emailResendButton, R.id.emailSignInButton);
        ((TextView) view.findViewById(R.id.emailTextView)).setText(AppMediator.getInstance().getUser().email);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any click that is neither check nor resend, that is the sign-in button, goes to the
        // welcome screen.
        if (v.getId() == R.id.emailCheckButton) {
            new ServerApi(getActivity()).getUser();
        } else if (v.getId() == R.id.emailResendButton) {
            new ServerApi(getActivity()).registerResendEmailVerification();
        } else {
            ((Listener) getActivity()).goToWelcome();
        }
    }

    @Override
    public void onAnswer(String action) {
        // Every other action is taken as the user reply, so verification is judged from the user
        // now held in AppMediator.
        if (action.equals("registerresendemailverification")) {
            Utilities.showSuccessToast("A new verification email is on its way.");
        } else if (AppMediator.getInstance().getUser().isEmailVerified()) {
            ((Listener) getActivity()).showPromoStep();
        } else {
            Utilities.showErrorToast("Your email address is not verified yet.");
        }
    }
}
