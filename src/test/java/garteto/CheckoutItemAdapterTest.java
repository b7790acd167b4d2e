/*
 * Tests CheckoutItemAdapter, and the CartItem pricing it relies on, against one combo meal built
 * in setUp. The meal's single combo option selects a burger whose own cart item has both toppings
 * selected, so the combo's price, calories and option text all come from that nested item. Other
 * tests put the meal in the current location's cart to exercise a row's delete button, and in a
 * ListView to check that a reused row gets the layout of its own kind.
 */
package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckoutItemAdapterTest {
    private MenuItem2 burger;
    private CartItem meal;

    private static OptionValue value(String name, int price, int calories) {
        OptionValue value = new OptionValue();
        // Ids are taken from the name's hash, so the distinct names used here give distinct value
        // ids.
        value.valueid = name.hashCode();
        value.name = name;
        value.price = price;
        value.nutrition_calories = calories;
        return value;
    }

    /** A meal (500) whose combo group holds a burger (300, 400 Cals) with two toppings, one free. */
    @Before
    public void setUp() throws InterruptedException {
        // Starts each test from a newly built AppMediator with its loaders finished.
        AppMediatorTest.restart();
        burger = new MenuItem2();
        burger.itemid = 5;
        burger.name = "Burger";
        MenuItemOption toppings = new MenuItemOption();
        toppings.maximum = 5;
        toppings.list_free = 1;
        toppings.list_price_overage = 50;
        toppings.values.add(value("Bacon", 25, 50));
        toppings.values.add(value("Onion", 0, 20));
        burger.options.add(toppings);

        MenuItem2 mealItem = new MenuItem2();
        mealItem.name = "Meal";
        mealItem.price_base = 500;
        MenuItemOption main = new MenuItemOption();
        main.is_combo = 1;
        OptionValue burgerChoice = value("Burger", 300, 400);
        burgerChoice.combo_itemid = 5;
        main.values.add(burgerChoice);
        mealItem.options.add(main);

        // setupCartItem builds the cart item's options from the menu item. The chosen combo value
        // is then filled in by hand with the burger and the burger's own cart item, as a
        // customized combo would be.
        meal = CartItem.setupCartItem(mealItem, false, null);
        CartOptionValue chosen = meal.options.get(0).values.get(0);
        chosen.isSelected = true;
        chosen.combo_itemid = 5;
        chosen.combo_menu_item = burger;
        chosen.combo_cart_order_item = CartItem.setupCartItem(burger, false, null);
        // Selecting both toppings puts one topping over the free count, which the price test
        // relies on.
        for (CartOptionValue topping : chosen.combo_cart_order_item.options.get(0).values) topping.isSelected = true;
    }

    @Test
    public void comboPriceAndCaloriesAddTheChosenItemsOptions() {
        CartOptionValue chosen = meal.options.get(0).values.get(0);
        // Price: burger 300, plus 50 for the topping beyond the free one, plus Bacon's own 25,
        // gives 375. Calories: 400 plus Bacon's 50 and Onion's 20 gives 470.
        assertEquals(300 + 50 + 25, CartItem.getPriceForCustomizedComboItem(chosen, chosen.combo_cart_order_item));
        assertEquals(400 + 50 + 20, CartItem.getCaloriesForCustomizedComboItem(chosen, chosen.combo_cart_order_item));
        assertEquals("Burger \u2022 Bacon \u2022 Onion", meal.getValuesString());

        // calculatePrice works with a null activity and an empty list; it adds the meal's 500 base
        // to the 375 combo, for 875.
        CheckoutItemAdapter adapter = new CheckoutItemAdapter(null, new ArrayList<CartItem>(), false);
        assertEquals(500 + 375, adapter.calculatePrice(meal));
    }

    @Test
    public void deletingARowRemovesTheItemAndAsksForTheCartAgain() {
        Location2 location = new Location2();
        location.cart = new Cart();
        location.cart.items.add(meal);
        AppMediator.getInstance().setCurrentLocation(location);
        final List<String> heard = new ArrayList<String>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("notification_call_cart_api"));

        // Built with the third argument true, and the row then shows its delete area.
        CheckoutItemAdapter adapter = new CheckoutItemAdapter(activity, location.cart.items, true);
        View row = adapter.getView(0, null, new FrameLayout(activity));
        View delete = row.findViewById(R.id.deleteRelativeLayout);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Runs whatever the click posted to the main thread before the cart, the toast and the
        // broadcast are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppMediator.getInstance().getCurrentLocation().cart.items.isEmpty());
        assertEquals("Meal Removed", ShadowToast.getTextOfLatestToast());
        // One deletion brings exactly one cart refresh request.
        assertEquals(1, heard.size());
    }

    @Test
    public void aRecycledRowKeepsTheLayoutOfItsKind() {
        Location2 location = new Location2();
        // The flag is set on the current location, which the adapter consults when it picks a
        // row's layout.
        location.features.add("FEA_LOC_CHECKOUT_MODIFIERS_SEPARATE_LINES");
        AppMediator.getInstance().setCurrentLocation(location);
        List<CartItem> items = new ArrayList<CartItem>();
        items.add(CartItem.setupCartItem(burger, false, null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        CheckoutItemAdapter adapter = new CheckoutItemAdapter(activity, items, false);
        list.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        // Masking keeps only the vertical part of the gravity; the plain burger row, with no
        // modifiers selected, is centred vertically.
        assertEquals(Gravity.CENTER_VERTICAL, ((LinearLayout) list.getChildAt(0)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);

        // the row with its modifiers on lines of their own gets its own layout, not the recycled one
        items.set(0, meal);
        // Replacing the item in the same list and notifying the adapter makes the ListView rebind
        // position 0 with the earlier row view available for reuse.
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Gravity.TOP, ((LinearLayout) list.getChildAt(0)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
    }
}
