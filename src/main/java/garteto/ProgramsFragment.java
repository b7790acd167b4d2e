/*
 * Builds the list from AppMediator's programs of study, showing their names in the same order, so
 * a tapped position indexes back into that list. A tap stores the program and posts its id through
 * ServerApi, and onAnswer then moves on to the phone step. The step has no buttons, so onClick
 * does nothing.
 */
package garteto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration step for the program of study: the programs are listed, the one tapped is stored
 * with AppMediator and on the server, and the flow goes on to the phone step.
 */
public class ProgramsFragment extends RegisterStepFragment implements AdapterView.OnItemClickListener {

    public interface Listener extends TitleListener {
        void showPhoneStep();
    }

    public ProgramsFragment() {
        super("Program of Study", "registerstudyprogram");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No button ids are passed, because this step moves on by a list tap instead.
        View view = inflateStep(inflater, container, R.layout.fragment_register_programs);
        List<String> names = new ArrayList<String>();
        // One name per program, in list order; onItemClick relies on this to map a position back
        // to its program.
        for (StudyProgram program : AppMediator.getInstance().getProgramsOfStudy()) {
            names.add(program.name);
        }
        ListView listView = view.findViewById(R.id.programsListView);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        StudyProgram program = AppMediator.getInstance().getProgramsOfStudy().get(position);
        // Stored locally before the request is sent, so it is set even if no server answer
        // arrives.
        AppMediator.getInstance().setCurrentStudyProgram(program);
        new ServerApi(getActivity()).registerStudyProgram(program.programid);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onAnswer(String action) {
        ((Listener) getActivity()).showPhoneStep();
    }
}
