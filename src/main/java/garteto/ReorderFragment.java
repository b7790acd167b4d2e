/*
 * Rebuilds a cart from a past order. The tab shows AppMediator's orders and requests them again on
 * every resume. A tap, or a menu answer that arrives while an order is pending, runs reorder: it
 * makes the order's location current, fetches its menu first if needed, then rebuilds each order
 * line from the current menu with the options chosen back then. The filled cart is handed to the
 * listener. pendingOrder is the only state carried between a menu request and its answer.
 */
package garteto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

import java.util.List;

/**
 * The REORDER tab: the user's past orders. A tap puts that order's items, with the options chosen
 * then, into its location's cart and hands on to the host, which opens checkout.
 */
public class ReorderFragment extends HomeTabFragment<ReorderFragment.ReorderListener> {

    /** The order waiting for its location's menu before it can go into the cart. */
    public Order pendingOrder;

    /**
     * Listens for the menu broadcast while the tab is resumed; any menu answer resumes the pending
     * order, whichever location it was for.
     */
    public final BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Menu broadcasts that arrive with no pending order, e.g. from other screens, are
            // ignored.
            if (pendingOrder == null) return;
            Order order = pendingOrder;
            // Cleared before reorder runs, because reorder may set it again if the menu is still
            // missing; clearing it afterwards would lose that new request.
            pendingOrder = null;
            reorder(order);
        }
    };

    public ReorderFragment() {
        // Empty-list text and the action getPastOrders broadcasts on success.
        super(ReorderListener.class, "No past orders yet", "notification_mediator_pastorders_updated");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        reorder((Order) parent.getItemAtPosition(position));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(menuReceiver, new IntentFilter("notification_mediator_menu_updated"));
        // No context: the refresh shows no progress HUD and no error toast.
        new ServerApi(null).getPastOrders();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so a menu that arrives while the tab is paused does not start a
        // reorder; pendingOrder stays set.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(menuReceiver);
    }

    @Override
    public void showList() {
        // showList can run before the view exists.
        if (listView == null) return;
        final List<Order> orders = AppMediator.getInstance().getOrders();
        emptyTextView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter reads from the same list it was given, so a later setOrders needs a new
        // showList to appear.
        listView.setAdapter(new ArrayAdapter<Order>(getContext(), R.layout.home_list_row, R.id.titleTextView, orders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Order order = orders.get(position);
                // Rows whose location id is no longer known show the order number as the title
                // instead.
                Location2 location = LocationRepository.getLocation(order.locationid);
                ((TextView) row.findViewById(R.id.titleTextView)).setText(location != null ? location.name : order.getOrderNumberString());
                ((TextView) row.findViewById(R.id.subtitleTextView)).setText(order.getItemsString());
                return row;
            }
        });
    }

    /**
     * The order's location becomes current. Its menu is fetched first when it has none, since the
     * cart items are built from the menu's items.
     */
    public void reorder(Order order) {
        // Orders whose location has gone stop here with a toast, before any app state changes.
        Location2 location = LocationRepository.getLocation(order.locationid);
        if (location == null) {
            Utilities.showErrorToast("This location is no longer available.");
            return;
        }
        AppMediator.getInstance().setCurrentLocation(location);
        // The current location and cafeteria change even when the reorder later stops for lack of
        // a menu or items.
        AppMediator.getInstance().setCurrentCafeteria(LocationRepository.getCafeteria(location.cafeteriaid));

        if (location.menu == null) {
            // The menu is requested with this fragment's activity, so the HUD shows; menuReceiver
            // calls reorder again when the answer is broadcast.
            pendingOrder = order;
            new ServerApi(getActivity()).getMenuWithDefaultPayment(location);
            return;
        }

        if (location.cart == null) location.cart = new Cart();
        // Any items already in the location's cart are replaced.
        location.cart.clearCart();
        for (OrderItem orderItem : order.items) {
            // Lines with a nonzero combo_itemid are skipped; each cart item comes from a line
            // whose combo_itemid is 0.
            if (orderItem.combo_itemid != 0) continue;
            MenuItem2 menuItem = findMenuItem(location.menu, orderItem.itemid);
            // Items gone from the menu or marked deleted are dropped without a message.
            if (menuItem == null) continue;
            CartItem cartItem = CartItem.setupCartItem(menuItem, false, null);
            selectOrderedValues(cartItem, orderItem);
            location.cart.items.add(cartItem);
        }

        // If every line was dropped, the cart stays cleared and the host is not told.
        if (location.cart.items.size() == 0) {
            Utilities.showErrorToast("The items of this order are no longer available.");
            return;
        }
        // The cart records which order it repeats; cartBody sends this as "reorderid".
        location.cart.reorderid = order.orderid;
        location.cart.initializeDefaultCheckoutBoxChoices(location);
        // The host opens checkout; with no listener attached the cart is still filled.
        if (listener != null) listener.onReorderRequested();
    }

    /**
     * Walks sections and items in menu order and returns the first live item with that id; null
     * when none exists or all copies are deleted.
     */
    public static MenuItem2 findMenuItem(Menu2 menu, long itemid) {
        for (MenuSection section : menu.sections) {
            for (MenuItem2 item : section.items) {
                if (item.itemid == itemid && item.is_deleted == 0) return item;
            }
        }
        return null;
    }

    /** Each option the order had gets exactly the values chosen then. */
    public static void selectOrderedValues(CartItem cartItem, OrderItem orderItem) {
        // Options the past order did not record keep the selections setupCartItem gave them.
        for (CartItemOption cartOption : cartItem.options) {
            for (OrderItemOption orderOption : orderItem.options) {
                if (orderOption.optionid != cartOption.optionid) continue;
                for (CartOptionValue cartValue : cartOption.values) {
                    // Every value of a matching option is deselected first, so defaults are
                    // dropped: option values 1, 2, 3 with 3 ordered leaves only 3 selected.
                    cartValue.isSelected = false;
                    for (OptionValue value : orderOption.values) {
                        if (value.valueid == cartValue.valueid) cartValue.isSelected = true;
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host, which HomeTabFragment hands in as listener.
     */
    public interface ReorderListener {
        void onReorderRequested();
    }
}
