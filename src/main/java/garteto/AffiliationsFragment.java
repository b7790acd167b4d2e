/*
 * A registration step titled "Affiliation". Tapping opens the picker, and a chosen affiliation is
 * sent to the server by its id. When the step gets an answer, the host activity, which must
 * implement Listener, moves on to the programs step.
 */
package garteto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aramark.diningsidekick.R;

/**
 * Registration step shown first when the campus has affiliations: the user picks one
 * (AffiliationsCallbacks), the server stores it, and the flow goes on to the programs step.
 */
public class AffiliationsFragment extends RegisterStepFragment {

    public interface Listener extends TitleListener {
        void showProgramsStep();
    }

    public AffiliationsFragment() {
        super("Affiliation", "registeraffiliation");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateStep(inflater, container, R.layout.fragment_register_affiliations, R.id.affiliationButton);
    }

    @Override
    public void onClick(View v) {
        AffiliationsCallbacks.show(getActivity(), this);
    }

    public void onAffiliationChosen(Affiliation affiliation) {
        // A new ServerApi is made for each choice, and only the id is sent.
        new ServerApi(getActivity()).registerAffiliation(affiliation.affiliationid);
    }

    @Override
    public void onAnswer(String action) {
        ((Listener) getActivity()).showProgramsStep();
    }
}
