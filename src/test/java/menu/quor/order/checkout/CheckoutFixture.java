/*
 * Prepares the state the checkout tests start from: a signed-in user, location 101 as the current
 * location, its menu loaded from the server, one menu item in the cart and tender 11 selected for
 * the location. grillWithBurger must run first; price then asks the server to total that cart and
 * waits for the answer.
 */
package menu.quor.order.checkout;

import android.content.Intent;

import java.util.List;

import garteto.AppMediator;
import garteto.CartItem;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.ServerApi;
import garteto.ServerRule;

/** Sam signed in at Grill Works with a classic burger in the cart, as the menu and item screens leave it. */
public class CheckoutFixture {

    /**
     * Runs in order: the location and its cafeteria become current, the menu is fetched and
     * awaited, and only then is item 1001 looked up in it, because the menu must be loaded before
     * the lookup.
     */
    public static Location2 grillWithBurger(ServerRule server) {
        ServerRule.signIn();
        AppMediator mediator = AppMediator.getInstance();
        Location2 grill = LocationRepository.getLocation(101);
        mediator.setCurrentLocation(grill);
        mediator.setCurrentCafeteria(LocationRepository.getCafeteria(grill.cafeteriaid));
        // Listening starts before the request so the menu broadcast cannot arrive unheard.
        List<Intent> menu = server.listen("notification_mediator_menu_updated");
        new ServerApi(null).getMenuWithDefaultPayment(grill);
        ServerRule.awaitFirst(menu);
        // The cart entry is built from the fetched menu's item, the way the item screen builds it.
        grill.cart.items.add(CartItem.setupCartItem(grill.menu.getItemFromID(1001), false, null));
        mediator.setTenderSelection(11, grill.locationid);
        return grill;
    }

    /** Asks the server to price the cart and waits for its totals. */
    public static void price(ServerRule server, Location2 location) {
        // Listens before the request, so an answer that comes fast is still caught.
        List<Intent> priced = server.listen("calculatecart");
        new ServerApi(null).calculateCart(location);
        ServerRule.awaitFirst(priced);
    }
}
