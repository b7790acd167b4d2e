/*
 * Shows how the points for the current location's cart add up. loadPointItems reads the current
 * location and user from the AppMediator singleton, builds a fixed sequence of ten PointItem rows
 * from the cart's point fields, and copies the rows that are not hidden into visibleItems.
 * onCreate gives visibleItems to a PointsAdapter on the ListView. If the location, user or cart is
 * missing, both lists stay empty and the list shows no rows. The toolbar title, accessibility
 * focus and back animation follow the same pattern as the other checkout screens.
 */
package menu.quor.order.checkout.pointsbreakdown;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import garteto.PointItem;
import garteto.Cart;
import garteto.Location2;
import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.Utilities;
import garteto.ThemeColors;
import garteto.AccessibilityUtils;
import garteto.PointsAdapter;

public class CheckoutPointsActivity extends BaseActivity
{
    public ListView listView;
    public ArrayList<PointItem> pointItems;
    public ArrayList<PointItem> visibleItems;
    public PointsAdapter adapter;
    public TextView titleTextView;

    // accessibility
    public void setupTitle()
    {
        if (!AccessibilityUtils.isAccessibilityEnabled(getApplicationContext())) {
            return;
        }

        AccessibilityUtils.requestAccessibilityFocus(this.titleTextView, this);
    }

    //** DATA

    public final void loadPointItems()
    {
        // reset the lists
        this.visibleItems = new ArrayList<PointItem>();
        // Both lists are reset before the guards, so an early return leaves empty lists rather
        // than null ones for the adapter.
        this.pointItems = new ArrayList<PointItem>();

        // Both a current location and a logged-in user are required before any row is built.
        if (AppMediator.getInstance().getCurrentLocation() == null || AppMediator.getInstance().getUser() == null) {
            return;
        }

        Location2 location = AppMediator.getInstance().getCurrentLocation();
        AppMediator.getInstance().getUser();

        Cart cart = location.cart;

        // The cart belongs to the location, so a location without a cart also yields no rows.
        if (cart == null) {
            return;
        }

        // add all items
        PointItem item;

        // base
        item = new PointItem("Base Points (" + cart.points_base_order_per_dollar + " per $1.00)", cart.points_base_order, false);
        // The label embeds the per-dollar rate: a rate of 10 reads "Base Points (10 per $1.00)".
        this.pointItems.add(item);

        // bonus
        item = new PointItem(location.name + " Bonus", cart.points_bonus_location, false);
        // The label uses the location's own name, e.g. a location named Cafe gives "Cafe Bonus".
        this.pointItems.add(item);

        item = new PointItem("Tender Bonus", cart.points_bonus_tender, false);
        this.pointItems.add(item);

        // The label shows the percentage and the row shows the resulting points, e.g.
        // multiplier_promo 25 reads "Promo Multiplier +25%".
        item = new PointItem("Promo Multiplier +" + cart.multiplier_promo + "%", cart.points_multiplier_promo, false);
        this.pointItems.add(item);

        item = new PointItem("Promo Bonus", cart.points_bonus_promo, false);
        this.pointItems.add(item);

        item = new PointItem("Item Bonus", cart.points_bonus_items, false);
        this.pointItems.add(item);

        item = new PointItem("Modifier Bonus", cart.points_bonus_values, false);
        this.pointItems.add(item);

        item = new PointItem("Reorder Bonus", cart.points_bonus_reorder, false);
        this.pointItems.add(item);

        item = new PointItem("Consecutive Days Bonus", cart.points_bonus_consecutivedays, false);
        this.pointItems.add(item);

        // total
        item = new PointItem("Total Order Points", cart.points_total, true);
        // The total is always added last and is the only row built with true as the third
        // argument; the nine rows before it pass false.
        this.pointItems.add(item);

        // keep only items that are not hidden
        for (int i = 0; i < this.pointItems.size(); i++) {
            // Filtering keeps the order in which the rows were added, so the total stays at the
            // bottom if it is shown.
            PointItem thisItem = this.pointItems.get(i);

            if (!thisItem.hidden) {
                this.visibleItems.add(thisItem);
            }
        }
    }

    //** CALLBACKS

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    //** LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout_points);
        Utilities.applyStatusBarFromSettings(this);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // title
        this.setTitle("");
        this.titleTextView = (TextView) findViewById(R.id.toolbarTextView);
        ThemeColors.styleToolbarTitle(this.titleTextView);

        this.listView = (ListView) findViewById(R.id.list);

        // adapter, etc
        getLayoutInflater();
        this.titleTextView.setText("Points Breakdown".toUpperCase());

        // Must run before the adapter is built, because the adapter receives the visibleItems list
        // created here.
        this.loadPointItems();

        // apply data
        this.adapter = new PointsAdapter(this, this.visibleItems);
        this.listView.setAdapter(this.adapter);

        // The title view is found and its text set before accessibility focus is requested.
        setupTitle();

        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        ThemeColors.applyTheme(root);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
