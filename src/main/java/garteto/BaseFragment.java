package garteto;

import androidx.fragment.app.ListFragment;

/** The app's list screens (legal pages, inbox subscriptions): an androidx ListFragment. */
public class BaseFragment extends ListFragment {
}
