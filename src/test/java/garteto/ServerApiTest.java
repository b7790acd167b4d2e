/*
 * Exercises ServerApi against the local server that ServerRule starts for each test: sign-in with
 * the stored token, server-side cart pricing, and refusal of a cart that breaks an option rule.
 * Tests sign in, open a location as current and wait for its menu, then build cart lines by hand
 * with option and line before calling the API. Results arrive as local broadcasts, so each test
 * starts listening before it makes the call and then waits for the first match.
 */
package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    @Rule
    public ServerRule server = new ServerRule();

    AppMediator mediator;

    @Before
    public void freshApp() {
        // Dropping the singleton and settling lets the new mediator's start-up work finish before
        // the test begins.
        AppMediator.instance = null;
        mediator = AppMediator.getInstance();
        ServerRule.settle();
    }

    void signIn() {
        ServerRule.signIn();
        // ServerRule.signIn replaces the singleton, so the field is refreshed to point at the new
        // instance.
        mediator = AppMediator.getInstance();
    }

    Location2 location(int id) {
        for (Location2 location : mediator.getLocations()) {
            if (location.locationid == id) return location;
        }
        // A missing id fails the test with the id in the message rather than with a null.
        throw new AssertionError("no location " + id);
    }

    /** Opens the location as the current one and waits for its menu. */
    Location2 currentWithMenu(int id) {
        Location2 location = location(id);
        mediator.setCurrentLocation(location);
        // Listening starts before the request, so a fast answer cannot be missed.
        List<Intent> done = server.listen("notification_mediator_menu_updated");
        new ServerApi(null).getMenuWithDefaultPayment(location);
        ServerRule.awaitFirst(done);
        return location;
    }

    /**
     * Builds a cart option with every given value selected; with no value ids the option is left
     * empty.
     */
    static CartItemOption option(long optionid, long... valueids) {
        CartItemOption option = new CartItemOption();
        option.optionid = optionid;
        for (long valueid : valueids) {
            CartOptionValue value = new CartOptionValue();
            value.valueid = valueid;
            value.isSelected = true;
            option.values.add(value);
        }
        return option;
    }

    static CartItem line(long itemid, CartItemOption... options) {
        CartItem item = new CartItem();
        item.itemid = itemid;
        for (CartItemOption option : options) item.options.add(option);
        return item;
    }

    /** A burger with three toppings (two free, then 50 each; bacon 150) and a combo with fries. */
    Location2 grillWithCart() {
        signIn();
        Location2 grill = currentWithMenu(101);
        mediator.setTenderSelection(11, 101);
        // The burger line holds three values of option 501 and one of 503. The second line's
        // option 504 selects value 5041 as a combo, whose own item 1003 carries two values of
        // option 505.
        grill.cart.items.add(line(1001, option(501, 5011, 5012, 5013), option(503, 5031)));
        CartItemOption side = option(504, 5041);
        side.values.get(0).combo_itemid = 1003;
        side.values.get(0).combo_cart_order_item = line(1003, option(505, 5051, 5052));
        grill.cart.items.add(line(1002, side));
        return grill;
    }

    @Test
    public void theStoredTokenSignsInAgainAndARevokedOneSignsOut() {
        signIn();
        List<Intent> again = server.listen("loginwithtoken");
        // A new mediator signs in again with the stored token on its own, which the loginwithtoken
        // broadcast shows.
        AppMediator.instance = null;
        mediator = AppMediator.getInstance();
        ServerRule.awaitFirst(again);
        assertEquals("sam@north.example", mediator.getUser().email);

        new ServerApi(null).logout();
        ServerRule.settle();
        List<Intent> invalid = server.listen("notification_invalid_token");
        // After logout the stored token no longer works, so signing in with it brings the
        // invalid-token broadcast.
        new ServerApi(null).loginWithToken(true);
        ServerRule.awaitFirst(invalid);
    }

    @Test
    public void theServerPricesTheCartFromItsMenu() {
        Location2 grill = grillWithCart();
        grill.cart.promo_code = "WELCOME5";
        List<Intent> done = server.listen("calculatecart");
        new ServerApi(null).calculateCart(grill);
        ServerRule.awaitFirst(done);
        Cart cart = grill.cart;
        // Subtotal 2125 comes from the two lines. The grand total subtracts the meal plan
        // discount, the promo and the credit, and adds 85 tax plus 25 and 2: 2125 - 212 - 500 + 85
        // + 25 + 2 - 300 = 1225.
        assertEquals(1000 + 1125, cart.subtotal);
        assertEquals(212, cart.mealplan_discount);
        assertEquals(500, cart.promo_credit_total);
        assertEquals(85, cart.subtotal_tax);
        assertEquals(300, cart.credit_total);
        assertEquals(2125 - 212 - 500 + 85 + 25 + 2 - 300, cart.grand_total);
        assertEquals(210 + 5 + 5 + 10, cart.points_total);
        assertTrue(cart.pickup_time_min > 0 && cart.pickup_time_max >= cart.pickup_time_min);
        assertEquals(2, cart.items.size());
    }

    @Test
    public void aCartBreakingAnOptionRuleIsRefused() {
        Location2 grill = grillWithCart();
        // Removing the burger's second option (503) leaves its Doneness choice empty, and the
        // server names that choice in its failure message.
        grill.cart.items.get(0).options.remove(1);
        List<Intent> failed = server.listen("calculatecart_FAILED");
        new ServerApi(null).calculateCart(grill);
        assertEquals("Classic Burger: choose at least 1 for Doneness.", ServerRule.awaitFirst(failed).getStringExtra("message"));
    }
}
