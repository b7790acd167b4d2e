/*
 * Drives the item details screen under Robolectric: building an item from its option pages, a
 * combo through a nested details screen, and editing or removing an item already in the cart.
 * Screens are started through OrderMenuActivityTest.start, so they share its list and are
 * destroyed by closeScreens after each test. Most tests reach the item from the menu by tapping a
 * row and starting the activity the menu started. Options are chosen by finding the page whose
 * option number matches and clicking a row in its list, and the cart is read from the current
 * location.
 */
package menu.quor.order.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import garteto.AppMediator;
import garteto.Cart;
import garteto.CartItem;
import garteto.MenuItem2;
import garteto.ServerRule;
import menu.quor.order.menu.OrderMenuActivity;
import menu.quor.order.menu.OrderMenuActivityTest;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Goes through the menu test's start, so this screen joins the list that closeScreens
     * destroys.
     */
    private static OrderDetailsActivity start(Intent intent) {
        return OrderMenuActivityTest.start(OrderDetailsActivity.class, intent);
    }

    @After
    public void closeScreens() {
        OrderMenuActivityTest.closeScreens();
    }

    /** Taps a menu row and opens the item screen it starts. */
    private static OrderDetailsActivity tapItem(OrderMenuActivity menu, int position) {
        // The row's position is also used as the click position, so the menu list is taken to have
        // no header rows.
        menu.menuListView.performItemClick(menu.menuAdapter.getView(position, null, menu.menuListView), position, position);
        // Starts whatever activity the menu tap started, with the same intent.
        return start(shadowOf(menu).getNextStartedActivity());
    }

    /** Taps a value on the page of the cart item's option group. */
    private static void tapValue(OrderDetailsActivity details, int option, int position) {
        // Looks through every page the pager holds; if no page has that option number, nothing is
        // clicked.
        for (Fragment f : details.pagerAdapter.fragments) {
            if (f instanceof OptionDetailsFragment && ((OptionDetailsFragment) f).optionNumber == option) {
                OptionDetailsFragment page = (OptionDetailsFragment) f;
                page.listView.performItemClick(page.adapter.getView(position, null, page.listView), position, position);
            }
        }
    }

    private static String text(android.widget.TextView view) {
        // A hidden view reads as an empty string, so asserting "" checks that the view is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static Cart cart() {
        return AppMediator.getInstance().getCurrentLocation().cart;
    }

    /** Classic Burger with tomato and bacon added to the lettuce and medium it starts with. */
    private static OrderDetailsActivity addBurger(OrderMenuActivity menu) {
        // Row 1 is the burger. The first next moves to the toppings page, the two taps add the
        // values at rows 1 and 2, the second next goes on to doneness and the third adds the item.
        OrderDetailsActivity details = tapItem(menu, 1);
        details.nextButton.performClick();
        tapValue(details, 0, 1);
        tapValue(details, 0, 2);
        details.nextButton.performClick();
        details.nextButton.performClick();
        return details;
    }

    @Test
    public void itemOptionsKeepTheirRulesShowPriceAndCaloriesAndGoIntoTheCart() {
        OrderMenuActivity menu = OrderMenuActivityTest.openMenu(server, 101);
        OrderDetailsActivity details = tapItem(menu, 1);

        // the hidden option group has no page: overview, toppings, doneness
        assertEquals(3, details.pagerAdapter.getCount());
        // Price and calories are shown in the screen's header before any option is touched.
        assertEquals("$8.00", text(details.priceView));
        assertEquals("655 Cals", text(details.calorieView));
        // the nutrition row: the item's own calories
        assertEquals("650 Cals", text(((OrderDetailsFragment) details.pagerAdapter.fragments.get(0)).caloriesValueText));

        details.nextButton.performClick();
        // The overview page is page 0, so one next lands on page 1, the toppings.
        assertEquals(1, details.currentPage);
        tapValue(details, 0, 1);
        tapValue(details, 0, 2);
        // three toppings, two free: bacon 1.50 and one 0.50 overage on top of 8.00
        assertEquals("$10.00", text(details.priceView));
        assertEquals("750 Cals", text(details.calorieView));
        tapValue(details, 0, 3);
        // A fourth topping is refused with a toast and the price stays the same.
        assertEquals("Cannot select more than 3.", ShadowToast.getTextOfLatestToast());
        assertEquals("$10.00", text(details.priceView));

        // the required doneness stays chosen when tapped again
        details.nextButton.performClick();
        assertEquals("ADD TO ORDER", details.nextButton.getText().toString());
        // Tapping the doneness that is already chosen does not clear it, because the group is
        // required.
        tapValue(details, 1, 0);
        assertTrue(details.getCartItem().options.get(1).values.get(0).isSelected);

        details.nextButton.performClick();
        assertEquals("Classic Burger Added To Cart", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cart().items.size());
        // Values are listed in option order, joined by a bullet.
        assertEquals("Lettuce \u2022 Tomato \u2022 Bacon \u2022 Medium", cart().items.get(0).getValuesString());
        // Adding closes the details screen.
        assertTrue(details.isFinishing());
    }

    @Test
    public void comboItemIsBuiltThroughItsNestedDetails() {
        OrderMenuActivity menu = OrderMenuActivityTest.openMenu(server, 101);
        OrderDetailsActivity combo = tapItem(menu, 2);
        combo.nextButton.performClick();

        // the fries open their own details for the seasoning
        tapValue(combo, 0, 0);
        OrderDetailsActivity fries = start(shadowOf(combo).getNextStartedActivity());
        assertTrue(fries.isComboMode());
        fries.nextButton.performClick();
        tapValue(fries, 0, 1);
        assertEquals("$0.25", text(fries.priceView));
        // A combo part's screen ends with CONTINUE instead of adding to the cart.
        assertEquals("CONTINUE", fries.nextButton.getText().toString());
        fries.nextButton.performClick();
        // Lets the result of the nested screen reach the combo screen before its price is read.
        ServerRule.settle();
        assertTrue(fries.isFinishing());

        // The combo's price now includes the seasoning chosen on the nested screen.
        assertEquals("$11.25", text(combo.priceView));
        combo.nextButton.performClick();
        CartItem added = cart().items.get(0);
        assertEquals("Fries \u2022 Salt \u2022 Cajun", added.getValuesString());

        // screens left behind no longer take the refresh
        OrderMenuActivityTest.closeScreens();
        // sendBroadcast returns false when no receiver matches, so this proves the destroyed
        // screens unregistered.
        assertFalse(LocalBroadcastManager.getInstance(menu).sendBroadcast(new Intent("notification_refresh_order_details")));
    }

    @Test
    public void anItemOpensWithoutACurrentLocationOrAnOptionsList() {
        OrderMenuActivity menu = OrderMenuActivityTest.openMenu(server, 101);
        MenuItem2 burger = (MenuItem2) menu.menuAdapter.getItem(1);
        AppMediator.getInstance().setCurrentItem(burger);
        // With no current location the screen still opens, and the calories view is hidden.
        AppMediator.getInstance().setCurrentLocation(null);
        OrderDetailsActivity details = start(new Intent(menu, OrderDetailsActivity.class));
        assertEquals("$8.00", text(details.priceView));
        assertEquals("", text(details.calorieView));

        // An item whose options list is null also opens, shows its price and does not finish.
        burger.options = null;
        details = start(new Intent(menu, OrderDetailsActivity.class));
        assertEquals("$8.00", text(details.priceView));
        assertFalse(details.isFinishing());
    }

    @Test
    public void cartItemIsEditedAndRemoved() {
        OrderMenuActivity menu = OrderMenuActivityTest.openMenu(server, 101);
        addBurger(menu);
        CartItem original = cart().items.get(0);

        // opened from the cart as checkout opens it
        AppMediator.getInstance().setCurrentCartItem(original);
        AppMediator.getInstance().setCurrentItem(original.menu_item);
        // modifyingItem makes the screen edit the current cart item; the back button then reads
        // REMOVE.
        Intent edit = new Intent(menu, OrderDetailsActivity.class).putExtra("modifyingItem", true);
        OrderDetailsActivity details = start(edit);
        assertEquals("REMOVE", details.prevButton.getText().toString());
        details.nextButton.performClick();
        // Row 0 was chosen from the start, so tapping it takes it off the burger.
        tapValue(details, 0, 0);
        details.nextButton.performClick();
        assertEquals("UPDATE", details.nextButton.getText().toString());
        details.nextButton.performClick();
        assertEquals("Classic Burger Updated", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cart().items.size());
        // The edit puts a new cart item in place of the old one instead of changing the old one,
        // and the count stays at 1.
        assertNotSame(original, cart().items.get(0));
        assertEquals("Tomato \u2022 Bacon \u2022 Medium", cart().items.get(0).getValuesString());

        // The replacement becomes the current cart item so the second screen edits it.
        AppMediator.getInstance().setCurrentCartItem(cart().items.get(0));
        details = start(edit);
        details.prevButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();
        assertEquals("Classic Burger Removed", ShadowToast.getTextOfLatestToast());
        // Confirming leaves the cart without items.
        assertFalse(cart().items.size() > 0);
    }
}
