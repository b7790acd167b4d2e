/*
 * Shows the question and answer of one FAQ entry. newInstance stores the entry id in the argument
 * bundle under "faq_faqid". onCreateView reads that id back, looks the entry up through
 * LocationRepository and fills the two text views, or logs when no entry comes back. The host
 * activity must implement FaqFragmentListener: onAttach stores it and onDetach clears it.
 */
package menu.quor.more.support;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import garteto.LocationRepository;
import garteto.Utilities;
import garteto.ThemeColors;
import garteto.Faq;

public class FaqFragment extends Fragment
{
    public TextView questionTextView;
    public TextView answerTextView;

    /**
     * Entry found in onCreateView; stays null when the lookup returns nothing, and then the text
     * views are not filled.
     */
    public Faq faq;

    // global
    public long faqId = 0;
    /**
     * Host activity cast in onAttach; null after onDetach.
     */
    public FaqFragmentListener listener;

    // new instance
    public static FaqFragment newInstance(long faqId)
    {
        // The id travels in the arguments bundle rather than a field, because the framework
        // recreates fragments with the empty constructor and restores the same bundle.
        FaqFragment frag = new FaqFragment();

        Bundle args = new Bundle();
        args.putLong("faq_faqid", faqId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Empty public constructor the framework needs to re-instantiate the fragment.
     */
    public FaqFragment()
    {
    }

    //** LIFECYCLE

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the reference means the fragment no longer points at the activity once
        // detached.
        this.listener = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement the listener makes attachment fail at once with a
        // RuntimeException.
        if (context instanceof FaqFragmentListener) {
            this.listener = (FaqFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            // A missing bundle is only logged here; nothing in this method stops creation.
            Utilities.log("faq fragment - arguments null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_support_faq, container, false);

        this.questionTextView = (TextView) rootView.findViewById(R.id.questionTextView);
        this.answerTextView = (TextView) rootView.findViewById(R.id.answerTextView);

        // The key must match the one newInstance writes; getLong gives 0 when the key is absent.
        this.faqId = getArguments().getLong("faq_faqid");

        this.faq = LocationRepository.getFaqById(this.faqId);

        if (this.faq != null) {
            // fill the values
            this.questionTextView.setText(this.faq.question);
            this.answerTextView.setText(this.faq.answer);
        } else {
            // With no entry, both text views keep whatever text the layout defines.
            Utilities.log("faq is null in faq frag");
        }

        // Styling runs over the whole inflated tree after the text is set and before the view is
        // returned.
        ThemeColors.applyTheme(rootView);

        return rootView;
    }

    //** CALLBACK

    public interface FaqFragmentListener
    {
    }
}
