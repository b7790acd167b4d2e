/*
 * Shows the inbox categories held by AppMediator as a list of toggles and sends the chosen
 * subscription flags to the server. onCreateView starts a fetch of the categories. onResume
 * registers the two local-broadcast receivers that handle the fetch result. On success the list is
 * rebuilt from AppMediator's alerts and given to the adapter; on failure only a toast appears.
 * Tapping a row flips the unsubscribed flag on the shared InboxCategory at that position. The
 * update button sends the whole alert list, and further presses are ignored for one second after
 * each one.
 */
package menu.quor.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import garteto.AppMediator;
import garteto.BaseFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.InboxCategory;
import garteto.SubscriptionItem;
import garteto.SubscriptionsAdapter;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.Utilities;

public class InboxSubscriptionsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and cleared in onDetach. onResume calls showTitle on it, so it must not be
     * null while the fragment is resumed.
     */
    public InboxSubscriptionsListener listener;
    /**
     * Replaced by a new list on each loadSubscriptions call. The adapter receives it through its
     * constructor or setItems.
     */
    public List<SubscriptionItem> subscriptions;
    public SubscriptionsAdapter adapter;
    public Button updateButton;
    /**
     * Debounce flag for the update button. A press sets it, and a runnable posted for 1000 ms
     * clears it, so any press within that second is dropped.
     */
    public boolean updatePending = false;

    public final BroadcastReceiver failureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on "getinboxcategories_FAILED". The list keeps whatever items it already
            // shows.
            Utilities.showErrorToast("Could not get subscriptions");
        }
    };

    public final BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // loadSubscriptions replaces the list field rather than filling the adapter's list, so
            // setItems must hand the new list over before the adapter is notified.
            loadSubscriptions();
            adapter.setItems(subscriptions);
            adapter.notifyDataSetChanged();
        }
    };

    public InboxSubscriptionsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

    }

    @Override
    public void onPause() {super.onPause();}

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_profile_manage_inbox_subscriptions, container, false);

        ThemeColors.applyTheme(view);

        updateButton = view.findViewById(R.id.updateButton);
        ThemeColors.styleButton(updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(updatePending)
                    return;
                updatePending = true;
                saveSubscriptions();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePending = false;
                    }
                }, 1000);
            }
        });

        ServerApi web = new ServerApi(getActivity());
        // The result comes back only through the broadcasts that onResume registers the receivers for.
        web.fetchInboxCategories();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers are only unregistered here and not in onPause, so broadcasts still reach
        // them while the fragment is paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.successReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.failureReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // listener is non-null here because onAttach throws for any context without the interface.
        listener.showTitle("INBOX SUBSCRIPTIONS");
        // Unregistering first keeps a repeated onResume from registering each receiver twice. Errors
        // from receivers that were not registered are ignored.
        try{
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(successReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(failureReceiver);
        } catch (Exception ignore){}
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(successReceiver, new IntentFilter("getinboxcategories"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(failureReceiver, new IntentFilter("getinboxcategories_FAILED"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InboxSubscriptionsListener) {
            this.listener = (InboxSubscriptionsListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Builds one item per category in the same order as getAlerts. onItemClick depends on
     * this order to map a row to a category. No categories gives an empty list.
     */
    public final void loadSubscriptions(){
        subscriptions = new ArrayList<>();

        for(int i = 0; i < AppMediator.getInstance().getAlerts().size(); i++){
            InboxCategory item = AppMediator.getInstance().getAlerts().get(i);
            SubscriptionItem subscription = new SubscriptionItem(item);
            subscriptions.add(subscription);
        }
    }

    public final void saveSubscriptions(){
        ServerApi server = new ServerApi(getActivity());
        // onItemClick changes the flags on these same InboxCategory objects, so the list sent here
        // carries every toggle made since the last fetch.
        server.updateInboxSubscriptions(AppMediator.getInstance().getAlerts());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the adapter is built, because the constructor receives the subscriptions
        // list.
        loadSubscriptions();
        this.adapter = new SubscriptionsAdapter(getActivity(), subscriptions);
        setListAdapter(this.adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the alerts list directly. A flag of 0 becomes 1, and 1 or any
        // other value becomes 0.
        InboxCategory item = AppMediator.getInstance().getAlerts().get(position);

        if (item.unsubscribed == 0) {
            item.unsubscribed = 1;
        } else {
            item.unsubscribed = 0;
        }

        // Nothing reaches the server here. The changed flags go out only when the update button
        // calls saveSubscriptions.
        adapter.notifyDataSetChanged();
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface InboxSubscriptionsListener {
        public void showTitle(String title);
    }
}
