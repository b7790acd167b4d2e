/*
 * Profile screen for entering a texted code: the button posts the trimmed code through ServerApi,
 * and a local broadcast receiver reports the answer. That receiver is registered only between
 * onResume and onPause. A _FAILED action shows the message extra as an error toast, and the plain
 * action tells the host. The host must implement OnFragmentInteractionListener, which is checked
 * in onAttach and cleared in onDetach.
 */
package garteto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

/**
 * The profile's entry of the code texted to a new phone number: the server checks it and marks
 * the phone verified, then the host is told.
 */
public class PhoneVerificationFragment extends Fragment {

    /**
     * Set in onAttach and null after onDetach; onResume and the receiver use it only while the
     * fragment is attached.
     */
    public OnFragmentInteractionListener listener;
    public EditText codeEditText;

    public final BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions in the filter arrive here, so any action not ending in _FAILED
            // is the success answer.
            if (intent.getAction().endsWith("_FAILED")) {
                Utilities.showErrorToast(intent.getStringExtra("message"));
            } else {
                listener.onPhoneVerified();
            }
        }
    };

    /**
     * Empty public constructor, which the fragment framework needs in order to recreate the
     * fragment.
     */
    public PhoneVerificationFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            // Failing at attach time makes a wrong host show up at once rather than at the first
            // callback.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_phone_verify, container, false);
        ThemeColors.applyTheme(view);
        codeEditText = view.findViewById(R.id.codeEditText);
        Button verifyButton = view.findViewById(R.id.verifyButton);
        ThemeColors.styleButton(verifyButton);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so spaces around the code are not sent.
                new ServerApi(getActivity()).registerEnterPhoneVerificationCode(codeEditText.getText().toString().trim());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.showTitle("VERIFY PHONE");
        // Both the success and the _FAILED actions are needed; leaving one out would leave that
        // answer unseen.
        IntentFilter filter = new IntentFilter("registerenterphoneverificationcode");
        filter.addAction("registerenterphoneverificationcode_FAILED");
        // Registered on each resume and removed on each pause, so an answer that arrives while the
        // fragment is paused is not handled.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(verifyReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(verifyReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so that the fragment doesn't keep a detached activity.
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        void showTitle(String title);
        void onPhoneVerified();
    }
}
