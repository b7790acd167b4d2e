/*
 * Provides the shared machinery of the home pager's list tabs. Subclasses supply showList and
 * onItemClick, while this class inflates the list, binds the host activity as listener L and
 * refreshes the list. Refreshes run in onViewCreated, in onResume and on every local broadcast
 * whose action is in refreshActions. The receiver is registered in onResume and removed in
 * onPause, so broadcasts sent while paused are missed and the showList in onResume catches up.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

/**
 * A list tab of the home pager (R.layout.fragment_home_tab_list). The host must implement the
 * tab's listener L. The list is rebuilt by showList() when the view is made, on resume and, while
 * resumed, on each of the tab's broadcasts; a tap on a row goes to onItemClick.
 */
public abstract class HomeTabFragment<L> extends Fragment implements AdapterView.OnItemClickListener {

    public final Class<L> listenerType;
    public final String emptyText;
    /**
     * Local broadcast actions that trigger a refresh; with none, only view creation and resume
     * refresh the list.
     */
    public final String[] refreshActions;
    public L listener;
    public ListView listView;
    public TextView emptyTextView;

    /**
     * One receiver serves all actions, so the single unregister call in onPause removes it from
     * every action.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefreshBroadcast();
        }
    };

    public HomeTabFragment(Class<L> listenerType, String emptyText, String... refreshActions) {
        this.listenerType = listenerType;
        this.emptyText = emptyText;
        this.refreshActions = refreshActions;
    }

    /** Fills the list from AppMediator; nothing before the view exists. */
    public abstract void showList();

    public void onRefreshBroadcast() {
        showList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks the host at attach time, so a wrong host fails at once with the interface's name
        // instead of failing later at first use.
        if (listenerType.isInstance(context)) {
            listener = listenerType.cast(context);
        } else {
            throw new RuntimeException(context.toString() + " must implement " + listenerType.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // listener is set only between onAttach and onDetach; it is null outside that span.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_tab_list, container, false);
        listView = view.findViewById(R.id.list);
        emptyTextView = view.findViewById(R.id.emptyTextView);
        emptyTextView.setText(emptyText);
        listView.setOnItemClickListener(this);
        ThemeColors.applyTheme(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First fill once the views exist; onResume fills the list again shortly after.
        showList();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        for (String action : refreshActions) {
            // Registering the same receiver once per action adds one filter for each action.
            manager.registerReceiver(refreshReceiver, new IntentFilter(action));
        }
        showList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A single call removes the receiver from all the actions it was registered for.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }
}
