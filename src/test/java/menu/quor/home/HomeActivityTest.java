/*
 * Tests the signed-in home screen against the test server. Every test signs in first. startHome
 * then simulates a relaunch with the user stored, and waits for the token sign-in and the loads it
 * starts. openHome instead continues in the same mediator as the email sign-in. Tests that need
 * different data change the server's JSON store before home opens, so the first fetch already
 * carries the change. The rows, nextStarted, classOf and tapLocation helpers read the home
 * fragment and queued activity starts. closeHome tears the activity down and settles, so pending
 * server work does not spill into the next test.
 */
package menu.quor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import garteto.AppMediator;
import garteto.Cafeteria;
import garteto.CartItem;
import garteto.InboxMessage;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.LocationServices;
import garteto.Order;
import garteto.OrderHomeFragment;
import garteto.ServerApi;
import garteto.RewardsFragment;
import garteto.ServerRule;
import menu.quor.StartSelectCampusActivity;
import menu.quor.home.customwebview.CustomWebViewActivity;
import menu.quor.home.inboxfragment.HomeInboxMessageActivity;
import menu.quor.more.PromoActivity;
import menu.quor.more.ReferralActivity;
import menu.quor.more.paymentmethods.PaymentMethodsActivity;
import menu.quor.more.receipts.ReceiptsAllActivity;
import menu.quor.more.support.SupportHomeActivity;
import menu.quor.order.checkout.CheckoutActivity;
import menu.quor.order.checkout.CheckoutFixture;
import menu.quor.order.menu.OrderMenuActivity;
import menu.quor.profile.ProfileActivity;
import menu.quor.rewards.RewardsPunchCardDetailsActivity;
import menu.quor.rewards.RewardsStoreActivity;

/** The home screen, signed in as Sam of North Campus against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    HomeActivity home;
    ActivityController<HomeActivity> controller;

    @Before
    public void signIn() {
        ServerRule.signIn();
    }

    /** The app starts again with Sam stored: home opens while the token sign-in runs. */
    void startHome() {
        // The listener is registered before getInstance, so a broadcast sent as soon as the new
        // mediator starts its token sign-in cannot be missed.
        AppMediator.instance = null;
        List<Intent> signedIn = server.listen("loginwithtoken");
        AppMediator.getInstance();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // the token sign-in, then what it asks for (locations, inbox)
        ServerRule.awaitFirst(signedIn);
        ServerRule.settle();
    }

    /** Home opens straight on from the sign-in with email and password. */
    void openHome() {
        // The mediator from the email sign-in is kept, so there is no token sign-in to wait for.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        ServerRule.settle();
    }

    @After
    public void closeHome() {
        // The null check covers a test that never opened home.
        if (controller != null) controller.pause().stop().destroy();
        ServerRule.settle();
    }

    /**
     * orderItems mixes Cafeteria and Location2 rows; any other row type would make the cast throw
     * ClassCastException.
     */
    List<String> rows() {
        List<String> names = new ArrayList<>();
        for (Object item : home.homeFragment.orderItems) {
            names.add(item instanceof Cafeteria ? ((Cafeteria) item).getName() : ((Location2) item).name);
        }
        return names;
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so successive calls see successive
     * starts. It gives null when nothing was started or the intent names no component.
     */
    Class<?> nextStarted() {
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? null : classOf(intent);
    }

    /**
     * ClassNotFoundException becomes an AssertionError, so callers fail the test without declaring
     * a checked exception.
     */
    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only Location2 rows are matched, so a cafeteria with the same name is never clicked.
     * Settling lets the tap's server calls finish, and an absent name fails the test.
     */
    void tapLocation(String name) {
        ListView list = home.homeFragment.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Location2 && ((Location2) item).name.equals(name)) {
                list.performItemClick(list, i, i);
                ServerRule.settle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void homeShowsTheGreetingAndTheServersCafeteriasAndLocations() throws Exception {
        startHome();

        assertTrue(home.homeFragment.greetingTextView.getText().toString().endsWith(", Sam!"));
        assertEquals(4, home.tabLayout.getTabCount());
        // North campus only; the hidden Staff Kitchen stays out
        assertEquals(List.of("Commons Hall", "Grill Works", "Night Owl Cafe"), rows());

        // paused, home stops listening for the token sign-in; resumed, it listens again
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(home));
        controller.pause();
        assertFalse(registered.containsKey(home.mLoginReceiver));
        controller.resume();
        assertTrue(registered.containsKey(home.mLoginReceiver));
    }

    @Test
    public void aDevicePositionPutsTheNearestCafeteriaFirst() {
        // a second North cafeteria across campus
        JsonObject library = server.server.db.getAsJsonArray("cafeterias").get(0).getAsJsonObject().deepCopy();
        library.addProperty("cafeteriaid", 11);
        library.addProperty("name", "Library Cafe");
        library.addProperty("latitude", 40.02);
        library.addProperty("longitude", -75.02);
        // The copy's first location is taken out, renumbered to 111 under cafeteria 11, and made
        // the copy's only location.
        JsonObject grill = library.getAsJsonArray("locations").remove(0).getAsJsonObject();
        grill.addProperty("locationid", 111);
        grill.addProperty("cafeteriaid", 11);
        grill.addProperty("name", "Library Grill");
        library.add("locations", new com.google.gson.JsonArray());
        library.getAsJsonArray("locations").add(grill);
        server.server.db.getAsJsonArray("cafeterias").add(library);
        startHome();
        // With no device position, rows keep the server's order.
        assertEquals("Commons Hall", rows().get(0));

        // The position is 0.001 degrees off the library cafeteria in both latitude and longitude,
        // so it is the nearest one.
        Location fix = new Location("test");
        fix.setLatitude(40.021);
        fix.setLongitude(-75.019);
        LocationServices.FusedLocationApi.setMockLocation(null, fix);
        ServerRule.settle();

        // The nearest cafeteria moves to the top together with its location, and the rest keep
        // their earlier order.
        assertEquals(List.of("Library Cafe", "Library Grill", "Commons Hall", "Grill Works", "Night Owl Cafe"), rows());
    }

    @Test
    public void pullToRefreshAsksTheServerAgain() throws Exception {
        startHome();
        // Location index 1 of the first cafeteria is the one listed as Night Owl Cafe. Renaming it
        // only in the server store shows whether the refresh fetched again.
        JsonObject cafe = server.server.db.getAsJsonArray("cafeterias").get(0).getAsJsonObject()
                .getAsJsonArray("locations").get(1).getAsJsonObject();
        cafe.addProperty("name", "Night Owl Bistro");

        List<Intent> located = server.listen("notification_mediator_locationscafeteria_updated");
        // The refresh listener is private, so it is read by reflection and called as a pull
        // gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.homeFragment.swipeRefreshLayout)).onRefresh();
        ServerRule.awaitFirst(located);
        ServerRule.settle();

        assertTrue(rows().contains("Night Owl Bistro"));
        // The spinner must be turned off once the refreshed data has arrived.
        assertFalse(home.homeFragment.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void anOpenLocationOpensItsMenuAndAClosedOneSaysSo() {
        openHome();

        tapLocation("Grill Works");
        assertEquals(OrderMenuActivity.class, nextStarted());
        // Opening an open location also loads its menu into the current location.
        assertNotNull(AppMediator.getInstance().getCurrentLocation().menu);

        // Lets delayed main-thread work from the first tap run before the second tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapLocation("Night Owl Cafe");
        assertEquals("Closed Today.", ShadowToast.getTextOfLatestToast());
        // A closed location only shows the toast and starts no screen.
        assertNull(nextStarted());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        startHome();
        int[] ids = {R.id.nav_profile, R.id.nav_payment, R.id.nav_receipts, R.id.nav_promo, R.id.nav_invite, R.id.nav_support};
        Class<?>[] screens = {ProfileActivity.class, PaymentMethodsActivity.class, ReceiptsAllActivity.class,
                PromoActivity.class, ReferralActivity.class, SupportHomeActivity.class};
        // Item and screen arrays line up by index, and each nextStarted call takes one start off
        // the queue.
        for (int i = 0; i < ids.length; i++) {
            home.onNavigationItemSelected(home.navigationView.getMenu().findItem(ids[i]));
            assertEquals(screens[i], nextStarted());
        }
    }

    @Test
    public void signingOutClearsTheDataAndReturnsToCampusSelection() {
        startHome();
        String token = AppMediator.getInstance().getUser().getLoginToken();

        // Sign-out asks for confirmation first; the test presses the dialog's positive button.
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_logout));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();

        assertEquals(StartSelectCampusActivity.class, nextStarted());
        assertTrue(home.isFinishing());
        assertNull(AppMediator.getInstance().getUser());
        JsonObject sam = server.server.db.getAsJsonArray("users").get(0).getAsJsonObject();
        // The user had a non-empty token, so the empty value stored on the server shows that
        // sign-out cleared it there.
        assertFalse(token.isEmpty());
        assertEquals("", sam.get("login_token").getAsString());
    }

    @Test
    public void theRewardsTabShowsThePointsAndOpensEachRewardsScreen() {
        startHome();
        // The listener is added before the tab is selected, so the loyalty reply's broadcast is
        // captured.
        List<Intent> loyalty = server.listen("getloyaltydata");
        home.tabLayout.getTabAt(2).select();
        ServerRule.awaitFirst(loyalty);
        ServerRule.settle();

        RewardsFragment tab = home.rewardsFragment;
        assertEquals("REWARDS", home.toolbarTitleText.getText().toString());
        // The points text is built from the seeded user's loyalty data on the server.
        assertEquals("1200 Points", tab.pointsTextView.getText().toString());
        assertEquals(List.of("Challenges", "Burger Club", "Rewards Store", "Contests", "Level Status", "Points History"), tab.rowTitles);

        // Row 1 is the punch card and sets the mediator's current punch card; row 2 opens the
        // store.
        tab.listView.performItemClick(tab.listView, 1, 1);
        assertEquals(RewardsPunchCardDetailsActivity.class, nextStarted());
        assertEquals("Burger Club", AppMediator.getInstance().currentPunchCard.name);
        tab.listView.performItemClick(tab.listView, 2, 2);
        assertEquals(RewardsStoreActivity.class, nextStarted());
    }

    @Test
    public void theReorderTabPutsAPastOrderIntoTheCartAndOpensCheckout() {
        startHome();
        ListView list = home.reorderFragment.listView;
        assertTrue(list.getAdapter().getCount() > 0);
        Order order = (Order) list.getAdapter().getItem(0);

        // ListView.performItemClick calls the listener even with a null view.
        list.performItemClick(null, 0, 0);
        ServerRule.settle();

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CheckoutActivity.class, classOf(intent));
        assertTrue(intent.getBooleanExtra("from_reorder", false));
        Location2 location = AppMediator.getInstance().getCurrentLocation();
        // Reordering makes the order's location the current one and links its cart to the order
        // through reorderid, copying the order's items in.
        assertEquals(order.locationid, location.locationid);
        assertEquals(order.orderid, location.cart.reorderid);
        CartItem first = location.cart.items.get(0);
        assertEquals(order.items.get(0).itemid, first.itemid);
    }

    @Test
    public void theInboxTabListsTheMessagesAndOpensOne() {
        startHome();
        ListView list = home.inboxFragment.listView;
        List<InboxMessage> messages = AppMediator.getInstance().getMessages();
        assertEquals(messages.size(), list.getAdapter().getCount());
        // getView with no recycled row inflates a fresh row, so its title reflects the adapter's
        // data.
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView);
        assertEquals(messages.get(0).title, title.getText().toString());
        // The tab's badge shows the message count.
        assertEquals(String.valueOf(messages.size()), home.inboxIndicatorText.getText().toString());

        list.performItemClick(list, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeInboxMessageActivity.class, classOf(intent));
        // The message is identified by its inboxid, passed as a long extra.
        assertEquals(messages.get(0).inboxid, intent.getLongExtra("inboxid", 0));
    }

    @Test
    public void aRequiredNewerVersionShowsTheUpdateDialog() {
        JsonObject bundle = server.server.db.getAsJsonObject("bundle");
        // Both version fields are set before startHome, so the first bundle the app fetches
        // already carries them.
        bundle.addProperty("android_version_minimum", "2.0.0");
        bundle.addProperty("android_version_current", "2.0.0");
        startHome();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // AppCompat dialogs put their title in a view with this id.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("NEW VERSION REQUIRED", title.getText().toString());
    }

    @Test
    public void aCustomLinkOpensTheInAppBrowser() {
        startHome();
        // The link item's visibility and title come from server data.
        MenuItem link = home.navigationView.getMenu().findItem(R.id.nav_customlink1);
        assertTrue(link.isVisible());
        assertEquals("Nutrition Guide", link.getTitle().toString());

        home.onNavigationItemSelected(link);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class, classOf(intent));
        assertEquals("Nutrition Guide", intent.getStringExtra("title"));
        // The in-app browser receives the title and the target URL as string extras.
        assertTrue(intent.getStringExtra("url").endsWith("/pages/nutrition"));
    }

    @Test
    public void aCurrentOrderShowsTheStatusHeaderAndMovesOnWithTheServer() {
        // an order placed just now; the server moves it one status on a minute
        server.server.db.addProperty("status_step_seconds", 60);
        // The listener is set up before the order is submitted, so the processing broadcast is not
        // missed.
        List<Intent> submitted = server.listen("processorderstaged");
        new ServerApi(null).submitOrder(CheckoutFixture.grillWithBurger(server));
        ServerRule.awaitFirst(submitted);
        // Index 1 is the order just placed; index 0 is the store's existing past order, which is
        // why the receipt reads Order #2.
        JsonObject placed = server.server.db.getAsJsonArray("orders").get(1).getAsJsonObject();
        // The user is fetched again so that it reports the new current order before home opens.
        new ServerApi(null).getUser();
        ServerRule.settle();
        openHome();

        assertTrue(AppMediator.getInstance().getUser().hasCurrentOrder());
        // With a current order, home shows the order status in place of the campus header.
        assertFalse(home.homeFragment.campusHeaderShown);
        assertEquals("Order #2 Receipt", home.homeFragment.receiptTitleTextView.getText().toString());
        assertEquals(OrderHomeFragment.StageTag.selected, home.homeFragment.receivedTextView.getTag());
        assertTrue(home.homeFragment.timeTextView.getText().toString().endsWith(" mins"));
        // not picked up yet: the location's pick-up instructions show
        assertTrue(home.homeFragment.pickupInstructionsTextView.isShown());

        // a minute later on the server; the home screen asks again on its own
        placed.addProperty("placed_at", System.currentTimeMillis() - 61000);
        List<Intent> updated = server.listen("notification_mediator_user_updated");
        // Advancing the looper by the update interval lets home's own periodic order check run.
        ShadowLooper.idleMainLooper(LocationRepository.ORDER_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        ServerRule.awaitFirst(updated);
        ServerRule.settle();

        assertEquals(OrderHomeFragment.StageTag.selected, home.homeFragment.preparingTextView.getTag());
    }

    @Test
    public void aLocationWithoutCountdownOrStageTextLeavesTheStatusLabelEmpty() {
        JsonObject grill = server.server.db.getAsJsonArray("cafeterias").get(0).getAsJsonObject()
                .getAsJsonArray("locations").get(0).getAsJsonObject();
        // The countdown is turned off for the first location, and its takeout status text is
        // removed both in the store and in the local copy the order is built from.
        grill.getAsJsonArray("features").add("FEA_LOC_STATUS_DISABLE_COUNTDOWN");
        grill.remove("status_takeout_text_1");
        server.server.db.addProperty("status_step_seconds", 60);
        Location2 at = CheckoutFixture.grillWithBurger(server);
        at.status_takeout_text_1 = null;
        List<Intent> submitted = server.listen("processorderstaged");
        new ServerApi(null).submitOrder(at);
        ServerRule.awaitFirst(submitted);
        new ServerApi(null).getUser();
        ServerRule.settle();
        openHome();

        assertEquals(OrderHomeFragment.StageTag.selected, home.homeFragment.receivedTextView.getTag());
        // With neither a countdown nor stage text, the time label stays empty.
        assertEquals("", home.homeFragment.timeTextView.getText().toString());
    }
}
