/*
 * Tests the order menu screen and supplies the static helpers that the other screen tests reuse to
 * sign in, open a location's menu from the home screen and start or destroy screens. openMenu
 * finds the location's row on the home list, taps it, waits for the menu broadcast and starts the
 * menu activity that home started. Screens started with start are held in one static list shared
 * by every class that uses it, and closeScreens destroys them and clears the list. The single test
 * walks the menu's sections and tabs, search, date, time, order type and opening an item.
 */
package menu.quor.order.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.aramark.diningsidekick.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import garteto.AppMediator;
import garteto.Location2;
import garteto.OrderHomeFragment;
import garteto.MenuItem2;
import garteto.MenuSection;
import garteto.MenuTimeSlot;
import garteto.ServerRule;
import garteto.Utilities;
import menu.quor.home.HomeActivity;
import menu.quor.order.details.OrderDetailsActivity;

@RunWith(RobolectricTestRunner.class)
public class OrderMenuActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Signs Sam in and opens a location's menu from its row on the home screen. */
    public static OrderMenuActivity openMenu(ServerRule server, int locationid) {
        // Signs in before home opens, because the home list depends on the signed-in user.
        ServerRule.signIn();
        HomeActivity home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        OrderHomeFragment list = home.homeFragment;
        int row = 0;
        // Skips rows that are not locations and locations with another id; the loop has no bound,
        // so the location must be in the list.
        while (!(list.listAdapter.getItem(row) instanceof Location2) || ((Location2) list.listAdapter.getItem(row)).locationid != locationid) {
            row++;
        }
        List<Intent> menus = server.listen("notification_mediator_menu_updated");
        // ListView positions count header views but adapter rows do not, so the click position is
        // shifted by the header count while the view comes from the adapter row.
        int position = row + list.listView.getHeaderViewsCount();
        list.listView.performItemClick(list.listAdapter.getView(row, null, list.listView), position, position);
        ServerRule.awaitFirst(menus);
        ServerRule.settle();
        // The menu is started from the intent home just fired, as tapping the row would.
        return start(OrderMenuActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Static so that other test classes' screens are tracked too; closeScreens clears it after
     * each test.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts a screen; closeScreens destroys it after the test, as leaving it would. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Runs the work the new screen posted while it opened before the caller reads it.
        ServerRule.settle();
        return screen.get();
    }

    public static void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Cleared so the next test does not destroy these controllers again.
        screens.clear();
    }

    @After
    public void close() {
        closeScreens();
    }

    private static void chooseInDialog(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        // Clicks the laid-out child view at that row, so the row must be on screen.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void menuShowsSectionsAndItemsWithTabsSearchDateAndOrderType() {
        OrderMenuActivity activity = openMenu(server, 101);
        Location2 location = AppMediator.getInstance().getCurrentLocation();

        // the deleted section is left out; hidden and deleted items too
        assertEquals(2, activity.tabLayout.getTabCount());
        assertEquals("Burgers", ((MenuSection) activity.menuAdapter.getItem(0)).name);
        assertEquals("Classic Burger", ((MenuItem2) activity.menuAdapter.getItem(1)).name);
        // Finds the list position of the section with id 2, which is also used below to scroll to
        // it.
        int drinks = activity.findSectionPosition(2);
        assertEquals("Drinks", ((MenuSection) activity.menuAdapter.getItem(drinks)).name);

        // the tabs follow the list: scrolled to the drinks, the second tab is selected
        activity.menuListView.setSelection(drinks + 1);
        ServerRule.await(() -> activity.tabLayout.getSelectedTabPosition() == 1);

        // search keeps the matching items under their section
        activity.searchButtonLayout.performClick();
        activity.searchEditText.setText("lemon");
        // Two entries are the section header and the one matching item.
        ServerRule.await(() -> activity.menuAdapter.getCount() == 2);
        assertEquals("Lemonade", ((MenuItem2) activity.menuAdapter.getItem(1)).name);
        // Back closes the search and brings the full list back.
        activity.onBackPressed();
        ServerRule.await(() -> activity.menuAdapter.getCount() > 2);

        // another date is put on the cart, reaches the app-wide date and asks the server again
        List<Intent> menus = server.listen("notification_mediator_menu_updated");
        activity.dateSelectLayout.performClick();
        chooseInDialog(1);
        ServerRule.awaitFirst(menus);
        // The second date slot is the one picked in the dialog.
        String tomorrow = location.menu_date_slots.get(1).date_local;
        assertEquals(tomorrow, location.cart.getTargetDate());
        // The same date lands on the cart and on the app-wide target date.
        assertEquals(tomorrow, AppMediator.getInstance().targetDate);
        assertEquals(location.menu_date_slots.get(1).date_display, activity.dateText.getText().toString());

        // on another day there is no ASAP: the first time slot is put on the cart and shown
        activity.timeSelectLayout.performClick();
        ListView times = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // A null view with position 0 picks the first time slot.
        times.performItemClick(null, 0, 0);
        ServerRule.settle();
        MenuTimeSlot first = location.menu_time_slots.get(0);
        assertEquals(first.time_local, location.cart.getTargetTime());
        assertEquals(Utilities.formatTimeOfDay(first.time_local), activity.timeText.getText().toString());

        // delivery is chosen from the order type dialog and the menu is asked for again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Earlier menu broadcasts are dropped so awaitFirst waits for the one this change brings.
        menus.clear();
        activity.pickupDeliveryLayout.performClick();
        chooseInDialog(1);
        ServerRule.awaitFirst(menus);
        // The second row of the order type dialog sets the pickup type to 1, shown as DELIVERY.
        assertEquals(1, AppMediator.getInstance().getPickupType());
        assertEquals("DELIVERY", activity.pickupDeliveryText.getText().toString());

        // an item opens its details (a second after the last tap)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.menuListView.performItemClick(activity.menuAdapter.getView(1, null, activity.menuListView), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Opening the item also makes it the current item, which the details screen reads.
        assertEquals("Classic Burger", AppMediator.getInstance().getCurrentItem().name);
    }
}
