/*
 * Shows the user's points transaction history. onCreate wraps each PointsTransaction cached in
 * AppMediator in a PointsTransactionItem and binds the result to a PointsTransactionAdapter. On
 * every resume the activity registers two local broadcast receivers and asks ServerApi for
 * transactions. The success receiver rebuilds the list from AppMediator and passes it to the
 * adapter, and the failure receiver shows the broadcast's message. onPause unregisters both
 * receivers, so broadcasts change the screen only while it is in the foreground.
 */
package menu.quor.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import garteto.AccessibilityUtils;
import garteto.Analytics2;
import garteto.AppMediator;
import garteto.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.PointsTransaction;
import garteto.PointsTransactionAdapter;
import garteto.PointsTransactionItem;
import garteto.ScreenTracker;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.Utilities;

public class RewardsPointsHistoryActivity extends BaseActivity {
    public TextView titleText;
    public ListView pointsList;
    public PointsTransactionAdapter historyAdapter;

    /**
     * Replaced by a new list on each load, so the adapter has to be handed the new reference.
     */
    public ArrayList<PointsTransactionItem> transactions;

    public void focusTitleForAccessibility() {
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext()))
            return;
        AccessibilityUtils.requestAccessibilityFocus(titleText, this);
    }

    /**
     * Builds a new list from AppMediator's cached transactions, one item per transaction in the
     * same order. The cached list must be non-null, because its size is read on every pass.
     */
    public final void loadTransactions() {

            transactions = new ArrayList<>();

            for (int i = 0; i < AppMediator.getInstance().getPointsTransactions().size(); i++) {
                PointsTransaction transaction = AppMediator.getInstance().getPointsTransactions().get(i);
                transactions.add(new PointsTransactionItem(transaction));
            }
    }

    /**
     * Runs on the success broadcast. Because loadTransactions allocates a new list, setItems is
     * needed before notifying; otherwise the adapter would keep drawing the old list.
     */
    public final BroadcastReceiver transactionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utilities.log("received callback from mGetPointsTransactionsReceiver rewards activity");

            reloadTransactions(RewardsPointsHistoryActivity.this);

            historyAdapter.setItems(transactions);
            historyAdapter.notifyDataSetChanged();

        }
    };
    /**
     * Runs on the failure broadcast. A toast appears only when the intent carries a non-empty
     * message, and nothing happens otherwise.
     */
    public final BroadcastReceiver failedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utilities.log("received callback from mPointsTransactionsFailedReceiver rewards activity");
            String message = intent.getStringExtra("message");

            if (message != null && !message.equalsIgnoreCase(""))
                Utilities.showErrorToast(message);

        }
    };

    /**
     * Static wrapper that reloads the given activity's transactions.
     */
    public static void reloadTransactions(RewardsPointsHistoryActivity activity) {
        activity.loadTransactions();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_pointshistory);
        Utilities.applyStatusBarFromSettings(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("");
        titleText = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(titleText);
        pointsList = (ListView) findViewById(R.id.list);
        // Doubling the scroll friction makes flings on the history list stop sooner.
        pointsList.setFriction(ViewConfiguration.getScrollFriction() * 2);

        getLayoutInflater();


        String title = "Points History".toUpperCase();
        titleText.setText(title);


        loadTransactions();

        // Starts from whatever transactions are already cached; fresh data arrives later through
        // the success receiver.
        historyAdapter = new PointsTransactionAdapter(this, transactions);
        pointsList.setAdapter(historyAdapter);
        ThemeColors.applyTheme((ViewGroup) this.findViewById(android.R.id.content));

        focusTitleForAccessibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any failure to unregister is ignored.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver((transactionsReceiver));
            LocalBroadcastManager.getInstance(this).unregisterReceiver((failedReceiver));
        } catch (Exception ex) {
        }

        ScreenTracker.complete(Analytics2.POINTS_HISTORY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps each receiver from being registered twice; failures are logged
        // and then registration continues.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(transactionsReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(failedReceiver);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.log("exception unregistering in rewards points trans history activity");
        }
        // Listens for the success and failure actions used to report the transactions request.
        LocalBroadcastManager.getInstance(this).registerReceiver(transactionsReceiver, new IntentFilter("getpointstransactions"));

        LocalBroadcastManager.getInstance(this).registerReceiver(failedReceiver, new IntentFilter("getpointstransactions_FAILED"));

        ServerApi api;
        // pass the activity only when no transactions have been loaded yet
        if (AppMediator.getInstance().getPointsTransactions() == null || AppMediator.getInstance().getPointsTransactions().size() == 0)
            api = new ServerApi(this);
        else
            api = new ServerApi(null);
        // The request is sent on every resume, so the list refreshes each time the screen returns.
        api.getPointsTransactions();

        // Pairs with the complete call in onPause.
        ScreenTracker.start(Analytics2.POINTS_HISTORY);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);


    }
}
