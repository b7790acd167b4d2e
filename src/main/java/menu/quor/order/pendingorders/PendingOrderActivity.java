/*
 * Lists the user's orders that are neither complete nor refunded, filtered from AppMediator's
 * order list. onResume shows the cached list at once, then asks the server for the user's orders.
 * The pastorders-updated broadcast rebuilds the list when they arrive. Each row shows the order
 * number, the location's name when LocationRepository knows it, and the items.
 */
package menu.quor.order.pendingorders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;
import java.util.List;

import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.Order;
import garteto.ServerApi;
import garteto.ThemeColors;

/**
 * The order queue: the user's orders that are placed and not yet complete, from the server's
 * list of the user's orders.
 */
public class PendingOrderActivity extends BaseActivity {

    public ListView listView;
    public TextView emptyTextView;

    public final BroadcastReceiver ordersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showOrders();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_orders);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("");
        TextView title = findViewById(R.id.toolbarTextView);
        title.setText("ORDER QUEUE");
        ThemeColors.styleToolbarTitle(title);
        listView = findViewById(R.id.list);
        emptyTextView = findViewById(R.id.emptyTextView);
        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the request is sent, so a reply that arrives while
        // resumed is always shown.
        LocalBroadcastManager.getInstance(this).registerReceiver(ordersReceiver, new IntentFilter("notification_mediator_pastorders_updated"));
        showOrders();
        new ServerApi(this).getPastOrders();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ordersReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Static and free of side effects, so it can be called without this screen. An order counts as
     * pending only when both iscomplete and isrefunded are 0.
     */
    public static List<Order> getPendingOrders() {
        List<Order> pending = new ArrayList<>();
        for (Order order : AppMediator.getInstance().getOrders()) {
            if (order.iscomplete == 0 && order.isrefunded == 0) pending.add(order);
        }
        return pending;
    }

    public void showOrders() {
        final List<Order> orders = getPendingOrders();
        // The empty text shows only when no order passes the filter.
        emptyTextView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is built on every update, and the final orders list is captured so getView
        // can read it.
        listView.setAdapter(new ArrayAdapter<Order>(this, R.layout.home_list_row, R.id.titleTextView, orders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or recycles the row and fills titleTextView with the
                // order's toString; the next lines overwrite that text.
                View row = super.getView(position, convertView, parent);
                Order order = orders.get(position);
                // An unknown location id gives null, and the title then drops the location part,
                // showing only Order # and the number.
                Location2 location = LocationRepository.getLocation(order.locationid);
                ((TextView) row.findViewById(R.id.titleTextView)).setText("Order #" + order.getOrderNumberString()
                        + (location != null ? " - " + location.name : ""));
                ((TextView) row.findViewById(R.id.subtitleTextView)).setText(order.getItemsString());
                return row;
            }
        });
    }
}
