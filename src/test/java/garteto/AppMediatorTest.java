/*
 * Checks AppMediator's persistence and its sign-in lockdown under Robolectric. Each test fills a
 * fresh mediator through its setters, then drops the singleton and builds another one to prove
 * that what was saved is read back, or cleared. restart is the shared step: it clears the static
 * instance so that getInstance builds a new mediator, then drives the main looper until the
 * AsyncTask pool has stayed idle, so the loaders' results are in place before anything is
 * asserted.
 */
package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AppMediatorTest {

    /** A fresh AppMediator, as at an app start, with its three loaders finished. */
    static AppMediator restart() throws InterruptedException {
        AppMediator.instance = null;
        AppMediator mediator = AppMediator.getInstance();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool must look idle on three checks in a row, because a task just handed over may
        // not yet count as active. The 500 rounds of about 10 ms cap the wait at roughly five
        // seconds; after that the mediator is returned as it stands.
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(10);
        }
        return mediator;
    }

    /**
     * Sets one value in every persisted area: the user, the campus, the locations with the current
     * one and its one-item cart, a menu for location 11, and the orders with the current one. Each
     * of these can then be checked after a restart.
     */
    private static void fill(AppMediator mediator) {
        UserProfile user = new UserProfile();
        user.first_name = "Ada";
        user.login_token = "token-123";
        mediator.setUser(user);
        Campus campus = new Campus();
        campus.campusid = 7;
        campus.name = "North";
        mediator.setCampus(campus);
        Location2 location = new Location2();
        location.locationid = 11;
        location.cafeteriaid = 3;
        location.cart = new Cart();
        location.cart.items.add(new CartItem());
        List<Location2> locations = new ArrayList<Location2>();
        locations.add(location);
        mediator.setLocations(locations);
        mediator.setCurrentLocation(location);
        Menu2 menu = new Menu2();
        menu.locationid = 11;
        mediator.saveMenu(menu, 11);
        Order order = new Order();
        order.orderid = 99;
        List<Order> orders = new ArrayList<Order>();
        orders.add(order);
        mediator.setOrders(orders);
        mediator.setCurrentOrder(order);
    }

    @Before
    public void setUp() throws InterruptedException {
        restart();
    }

    @Test
    public void savedStateComesBackInANewMediator() throws InterruptedException {
        fill(AppMediator.getInstance());

        AppMediator mediator = restart();
        assertEquals("Ada", mediator.getUser().first_name);
        assertEquals("token-123", mediator.getUser().getLoginToken());
        assertEquals(7, mediator.getCampus().campusid);
        assertEquals(11, mediator.getLocations().get(0).locationid);
        assertEquals(11, LocationRepository.getLocation(11).locationid);
        assertEquals(1, mediator.getCurrentLocation().cart.items.size());
        assertEquals(99, mediator.getOrders().get(0).orderid);
        assertEquals(99, mediator.getCurrentOrder().orderid);

        // the token sign-in's list keeps the menu read back for its location
        Cafeteria cafeteria = new Cafeteria();
        Location2 fresh = new Location2();
        fresh.locationid = 11;
        cafeteria.locations.add(fresh);
        // Location 11 arrives with no menu, and the assertion shows that the menu saved for that
        // id is attached to the stored list.
        ServerApi.storeLocations(Collections.singletonList(cafeteria));
        assertEquals(11, mediator.getLocations().get(0).menu.locationid);
    }

    @Test
    public void clearAllDataLeavesNothingBehind() throws InterruptedException {
        fill(AppMediator.getInstance());
        AppMediator.getInstance().clearAllData();

        AppMediator mediator = restart();
        assertNull(mediator.getUser());
        // After clearing, the campus comes back as an object with id 0 rather than null, while the
        // user, the current location and the current order are null.
        assertEquals(0, mediator.getCampus().campusid);
        assertTrue(mediator.getLocations().isEmpty());
        assertNull(mediator.getCurrentLocation());
        assertTrue(mediator.getOrders().isEmpty());
        assertNull(mediator.getCurrentOrder());
    }

    @Test
    public void clearingTheCurrentLocationIsNotUndoneByTheFile() throws InterruptedException {
        fill(AppMediator.getInstance());
        AppMediator.getInstance().setCurrentLocation(null);

        assertNull(AppMediator.getInstance().getCurrentLocation());
        // Checks both in memory and after a restart, which shows that a null current location is
        // itself persisted.
        assertNull(restart().getCurrentLocation());
    }

    @Test
    public void repeatedFailedSignInsLockTheAppForAnHour() {
        AppMediator mediator = AppMediator.getInstance();
        // Ten failures stay under the limit; the eleventh turns the lockdown on and shows a toast
        // that mentions the lock.
        for (int i = 0; i < 10; i++) mediator.recordFailedAttempt();
        assertFalse(mediator.isLockdownActive());

        mediator.recordFailedAttempt();
        assertTrue(mediator.isLockdownActive());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("locked"));

        // The lock timestamp is written 61 minutes in the past, in UTC and in the mediator's
        // yyyy-MM-dd HH:mm:ss form. That lies past the hour-long window, so the lock counts as
        // expired.
        mediator.saveLockdownTimestamp(DateTime.now(DateTimeZone.UTC).minusMinutes(61).toString("yyyy-MM-dd HH:mm:ss"));
        assertFalse(mediator.isLockdownActive());
        mediator.lockApp();
        // Resetting after lockApp leaves the app unlocked, which shows that the reset also clears
        // a lock that was set directly.
        mediator.resetLockdownState();
        assertFalse(mediator.isLockdownActive());
    }
}
