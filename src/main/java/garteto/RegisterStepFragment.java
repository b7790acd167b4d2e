/*
 * Base class for one registration step. A subclass passes its title and the broadcast actions it
 * waits for to the constructor, builds its view with inflateStep, and overrides onAnswer. While
 * resumed, the step sets its host's toolbar title and listens for those actions through
 * LocalBroadcastManager; it stops listening on pause, so answers that arrive while the step is
 * hidden are never delivered to it.
 */
package garteto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * What the registration steps of RegisterDetailsActivity share: the toolbar title each sets on its
 * host, its buttons (the first styled as the main one, taps going to onClick), and the server
 * answers it waits for while it shows, which go to onAnswer (ServerApi shows a refusal itself).
 */
public abstract class RegisterStepFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity must implement this: onResume casts getActivity() to it without a check.
     */
    public interface TitleListener {
        void setToolbarTitle(String title);
    }

    public final String title;
    /**
     * Broadcast actions, such as ServerApi call names or their "_FAILED" forms, that the step
     * receives while resumed.
     */
    public final String[] actions;

    /**
     * One receiver per step, reused for every registration, so each onResume/onPause pair adds and
     * removes the same object.
     */
    public final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAnswer(intent);
        }
    };

    public RegisterStepFragment(String title, String... actions) {
        this.title = title;
        this.actions = actions;
    }

    /**
     * Every id in buttonIds must name a Button in the layout; the first id gets the primary style
     * and the rest the secondary style, and all taps go to this fragment's onClick.
     */
    public View inflateStep(LayoutInflater inflater, ViewGroup container, int layout, int... buttonIds) {
        View view = inflater.inflate(layout, container, false);
        for (int i = 0; i < buttonIds.length; i++) {
            Button button = view.findViewById(buttonIds[i]);
            if (i == 0) {
                ThemeColors.styleButton(button);
            } else {
                ThemeColors.styleSecondaryButton(button);
            }
            button.setOnClickListener(this);
        }
        return view;
    }

    /** An answer with its extras; by default only its action counts. */
    public void onAnswer(Intent answer) {
        // Subclasses that need extras, such as a failure's "message", override this overload;
        // others override the String one.
        onAnswer(answer.getAction());
    }

    public void onAnswer(String action) {
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TitleListener) getActivity()).setToolbarTitle(title);
        // Built from the actions fixed at construction; a step with no actions registers a filter
        // that matches nothing.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(answerReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; without it a paused step would still react to
        // answers.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(answerReceiver);
    }
}
