/*
 * Drives the checkout screen under Robolectric against the server that ServerRule runs, from
 * pricing the cart through paying and the order-processing screen. Each test builds the cart
 * through CheckoutFixture and starts listening for the broadcast a server call ends with. It then
 * opens the screen, waits for that broadcast and lets the main looper settle before it reads any
 * view. Screens started through open are collected in opened and torn down after every test.
 * Payment goes through pay and confirm, which catch the activity checkout starts, and through
 * waitFor, which moves the clock on while the processing screen polls.
 */
package menu.quor.order.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
import java.util.function.BooleanSupplier;

import garteto.ApiUrls;
import garteto.AppMediator;
import garteto.CheckoutSelectChoice;
import garteto.Location2;
import garteto.ServerApi;
import garteto.ServerRule;
import garteto.TimePickerDialog;
import garteto.Utilities;
import menu.quor.home.HomeActivity;
import menu.quor.order.process.OrderProcessActivity;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The location holding the cart; tests change its flags and cart directly and read the
     * server's answers back from its cart fields.
     */
    Location2 grill;
    /**
     * Kept so a test can pause and resume checkout, as coming back to it from another screen
     * would.
     */
    ActivityController<CheckoutActivity> controller;
    CheckoutActivity checkout;
    /**
     * Every controller started through open, in start order, so closeScreens can destroy each one.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so the screen is already live and its opening
        // request is under way when this returns.
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        opened.add(started);
        return started;
    }

    /** Closes the screens, so that their receivers of the app-wide broadcasts do not outlive the test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> started : opened) {
            // Paused, stopped and destroyed in that order, as leaving the screen would; otherwise
            // the activity lingers into the next test.
            started.pause().stop().destroy();
        }
    }

    /** Opens checkout on the burger cart and waits for the server's totals. */
    void openCheckout() {
        grill = CheckoutFixture.grillWithBurger(server);
        // Listening starts before the screen opens, because the pricing request begins during
        // setup and its answer could arrive before a later listen.
        List<Intent> priced = server.listen("calculatecart");
        controller = open(CheckoutActivity.class, null);
        checkout = controller.get();
        // Blocks until the first calculatecart broadcast; settle then runs the UI work it posted,
        // so the footer holds the server's totals.
        ServerRule.awaitFirst(priced);
        ServerRule.settle();
    }

    String text(int id) {
        // Looks the id up inside footerLayout only, so it reads just the totals footer.
        return ((TextView) checkout.footerLayout.findViewById(id)).getText().toString();
    }

    AlertDialog dialog() {
        // The dialog shown most recently by any screen; the cast fails if that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void pick(AlertDialog dialog, int row) {
        ListView rows = dialog.getListView();
        // Builds the row's view from the adapter and clicks it with position and id both equal to
        // row, as a real tap on a list without headers would.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
    }

    /** Taps Pay, confirms, and opens the processing screen that checkout starts before the server answers. */
    OrderProcessActivity pay() {
        checkout.payButton.performClick();
        Intent next = confirm();
        // Fails here if confirming started anything other than the processing screen.
        assertEquals(OrderProcessActivity.class.getName(), next.getComponent().getClassName());
        // Opened through open so the processing screen is destroyed after the test too.
        return open(OrderProcessActivity.class, next).get();
    }

    /** Taps the dialog's positive button (handed on through the main looper) and returns what it started. */
    Intent confirm() {
        // The click only posts its work to the main looper, so nothing has started yet.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = null;
        // Runs posted tasks one at a time and checks for a started activity after each, stopping
        // at the first one; if the looper goes idle first, this returns null.
        while (next == null && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            next = shadowOf(checkout).getNextStartedActivity();
        }
        return next;
    }

    /** Runs the clock on until done holds (the processing screen polls the order status with delays). */
    static void waitFor(BooleanSupplier done) {
        ServerRule.await(() -> {
            // Each round moves the clock on 500 ms, which runs any delayed poll that is due, and
            // then checks the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    @Test
    public void showsTheServersTotalsAndPricesTheCartAgainAfterATenderChange() {
        openCheckout();
        // $8.00 less the Dining Dollars 10%, 6% tax, $0.25 fee and its tax, less $3.00 account credit
        assertEquals("$8.00", text(R.id.subtotalTextView));
        assertEquals("($0.80)", text(R.id.mpdiscountTextView));
        assertEquals("$0.43", text(R.id.taxTextView));
        assertEquals("($3.00)", text(R.id.creditTextView));
        // 8.00 less 0.80 is 7.20; 6% of that is 0.432, and the fee adds 0.25 plus 0.015 tax,
        // making 7.897 and so 7.90; the $3.00 credit leaves 4.90. The tax row shows the item tax,
        // 0.43.
        assertEquals("Total $4.90", text(R.id.totalTextView));
        assertEquals("Pay $4.90", checkout.payButton.getText().toString());

        checkout.tenderMethodLayout.performClick();
        // The second row of the tender dialog; changing the tender makes checkout price the cart
        // again.
        pick(dialog(), 1);
        // The answer to the new pricing sets cash_eq_total, so waiting on it waits for that
        // answer.
        ServerRule.await(() -> grill.cart.cash_eq_total > 0);
        ServerRule.settle();
        // one meal swipe worth $7.00 pays the $5.75 left without the discount
        assertEquals("Meal Swipe", text(R.id.tenderMethodTextView));
        // Without the discount: 8.00 plus 0.48 tax plus 0.25 fee and 0.015 fee tax is 8.745, so
        // 8.75, less the 3.00 credit gives 5.75.
        assertEquals("$5.75", text(R.id.tenderMethodDetailsTextView));
        assertEquals("Pay 1 Meal Swipe", checkout.payButton.getText().toString());

        // totals that come when the cart is gone leave the screen
        grill.cart = null;
        // sendBroadcastSync delivers to the receivers on this thread before it returns, so the
        // next line already sees the screen finishing.
        LocalBroadcastManager.getInstance(checkout).sendBroadcastSync(new Intent("calculatecart"));
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void aDeliveryOrderWithoutANameOrARequiredDeliveryCommentGoesOnToConfirm() {
        grill = CheckoutFixture.grillWithBurger(server);
        // No descriptive name for delivery.
        grill.delivery_descriptive_name_override = "";
        // a comment only pick-up orders require
        grill.special_comment_required = 1;
        // With the delivery flag off, a missing comment must not hold up a delivery order.
        grill.special_comment_required_delivery = 0;
        grill.cart.pickupspotid = 1;
        // The order type is set app-wide before the screen opens, so checkout shows DELIVERY from
        // the start.
        AppMediator.getInstance().setPickupType(ApiUrls.PickupType.pi_delivery.ordinal());
        List<Intent> priced = server.listen("calculatecart");
        checkout = open(CheckoutActivity.class, null).get();
        ServerRule.awaitFirst(priced);
        ServerRule.settle();

        assertEquals("DELIVERY", checkout.pickupDeliveryText.getText().toString());
        checkout.payButton.performClick();
        // A positive button labelled Pay shows that the confirmation dialog came up, not a prompt
        // for a missing name or comment.
        assertEquals("Pay", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void withoutTheServersTotalsItEstimatesAndCreditCoveringTheOrderLeavesNothingToPay() {
        grill = CheckoutFixture.grillWithBurger(server);
        // A balance that covers the whole order, so the credit below takes the full $8.00.
        AppMediator.getInstance().getUser().balance = 2000;
        // commit writes synchronously, so the screen reads this base URL when it opens; pricing
        // then fails, which is why the test waits for calculatecart_FAILED.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiUrls.PREF_BASE_URL, "http://127.0.0.1:9").commit();
        List<Intent> failed = server.listen("calculatecart_FAILED");
        checkout = open(CheckoutActivity.class, null).get();
        ServerRule.awaitFirst(failed);
        ServerRule.settle();

        assertEquals("$8.00", text(R.id.subtotalTextView));
        // Without the server's totals the screen estimates: the credit is capped at the $8.00
        // subtotal, the total is left blank, and Pay becomes a retry.
        assertEquals("($8.00)", text(R.id.creditTextView));
        assertEquals("", text(R.id.totalTextView));
        assertEquals("TRY AGAIN", checkout.payButton.getText().toString());
    }

    @Test
    public void aPromoCodeIsAppliedAndAWrongOneRefused() {
        openCheckout();
        // Listening starts before the tap, because the refusal comes back as soon as the dialog is
        // confirmed.
        List<Intent> refused = server.listen("validatepromocodeonetime_FAILED");
        checkout.promoLayout.performClick();
        ((EditText) dialog().findViewById(R.id.edittext)).setText("NOPE1");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // awaitFirst hands back the broadcast itself, so the refusal's message extra can be
        // checked.
        assertEquals("This promo code is not valid.", ServerRule.awaitFirst(refused).getStringExtra("message"));
        ServerRule.settle();
        // A refused code leaves the promo row with its default label.
        assertEquals("Apply Promo", text(R.id.applyPromoTextView));

        // A second passes before the next tap, as in the other tests between taps on the same
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        checkout.promoLayout.performClick();
        ((EditText) dialog().findViewById(R.id.edittext)).setText("WELCOME5");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's answer to a valid code sets promo_credit_total, so this waits for that
        // answer.
        ServerRule.await(() -> grill.cart.promo_credit_total > 0);
        ServerRule.settle();
        assertEquals("WELCOME5", grill.cart.promo_code);
        assertEquals("WELCOME5 - $5 off your order", text(R.id.applyPromoTextView));
        assertEquals("Credit & Promo Applied", text(R.id.creditTitleTextView));
        // The $5 promo is more than the $4.90 that was left to pay, so the button asks for
        // confirmation instead of showing an amount.
        assertEquals("Confirm", checkout.payButton.getText().toString());
    }

    @Test
    public void payingForAPickupTimePlacesTheOrderShowsItsNumberAndPointsAndDoneGoesHomeWithAnEmptyCart() {
        openCheckout();
        // Stays empty when no time is chosen, which the asap check below relies on.
        String chosen = "";
        // the last pick-up time of the day (late at night the day has none left, and the order is as soon as possible)
        if (!grill.menu_time_slots.isEmpty()) {
            // Choosing a time makes checkout price the cart again.
            List<Intent> priced = server.listen("calculatecart");
            checkout.pickupHalfCircleLayout.performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            ListView rows = picker.findViewById(R.id.list);
            // Rows and picker.times share an index, so the last row's time is read from times at
            // the same position.
            int last = rows.getAdapter().getCount() - 1;
            rows.performItemClick(rows.getAdapter().getView(last, null, rows), last, last);
            chosen = picker.times.get(last);
            ServerRule.awaitFirst(priced);
            ServerRule.settle();
            assertEquals(Utilities.formatTimeOfDay(chosen), checkout.pickupMinutesText.getText().toString());
            // A second passes so the Pay tap that follows is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // a choice box answered, as the choice box dialog leaves it in the cart
        CheckoutSelectChoice utensils = new CheckoutSelectChoice();
        utensils.name = "Utensils";
        grill.cart.checkout_select_choices.add(utensils);
        OrderProcessActivity process = pay();
        // orderPlaced is set once the processing screen's polling sees the order succeed.
        waitFor(() -> process.orderPlaced);

        JsonArray orders = server.server.db.getAsJsonArray("orders");
        // The order just placed is the newest entry in the server's orders list.
        JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
        assertEquals("#" + order.get("orderid").getAsInt(), process.orderNumberText.getText().toString());
        assertEquals("You earned 100 Points", process.pointsText.getText().toString());
        assertEquals("ORDER RECEIVED", process.receivedText.getText().toString());
        // Without a chosen time the order is placed as soon as possible, so asap is 1; with a time
        // it is 0.
        assertEquals(chosen.isEmpty() ? 1 : 0, order.get("asap").getAsInt());
        assertEquals("Utensils", order.get("special_comment_choices").getAsString());

        process.doneButton.performClick();
        Intent home = shadowOf(process).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Done leaves the current location's cart empty.
        assertTrue(AppMediator.getInstance().getCurrentLocation().cart.items.isEmpty());
    }

    @Test
    public void aRefusedPaymentGoesBackToCheckoutWithTheCartKept() {
        openCheckout();
        // Lowers the signed-in user's balance on tender 11, the tender the fixture selects, below
        // the order's cost; the failure message reports the $1.00 left.
        server.server.db.getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonObject("mealplan_balances").addProperty("11", 100);
        OrderProcessActivity process = pay();
        waitFor(() -> process.orderFailed);
        assertEquals("ORDER FAILED", process.receivedText.getText().toString());
        assertEquals("Insufficient funds on Dining Dollars: $1.00 left.", process.notifiedText.getText().toString());

        process.doneButton.performClick();
        assertTrue(process.isFinishing());
        List<Intent> priced = server.listen("calculatecart");
        // Pausing and resuming checkout runs its resume work again, which prices the cart again,
        // so the listen comes first.
        controller.pause().resume();
        ServerRule.awaitFirst(priced);
        assertFalse(AppMediator.getInstance().pendingSync);
        // The failed order left the burger in the cart.
        assertEquals(1, grill.cart.items.size());
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void anEarlierPaymentStillProcessingOpensItsStatusInsteadOfPricingTheCart() {
        grill = CheckoutFixture.grillWithBurger(server);
        List<Intent> placed = server.listen("processorderstaged");
        // The order is submitted straight through ServerApi, not through the screen, so it is
        // still in progress when checkout opens.
        new ServerApi(null).submitOrder(grill);
        // The staged order's id comes back as an extra on the broadcast.
        int orderid = ServerRule.awaitFirst(placed).getIntExtra("order_status_orderid", 0);

        List<Intent> refused = server.listen("calculatecart_FAILED");
        checkout = open(CheckoutActivity.class, null).get();
        // Pricing is refused with reason INPROGRESS while the earlier order is still being
        // processed.
        assertEquals("INPROGRESS", ServerRule.awaitFirst(refused).getStringExtra("reason"));
        ServerRule.settle();
        assertEquals("TRY AGAIN", checkout.payButton.getText().toString());

        // The refusal leaves a dialog up; its positive button starts the processing screen for the
        // earlier order, whose id is in the INPROGRESS extra.
        Intent next = confirm();
        assertEquals(orderid, next.getIntExtra("INPROGRESS", 0));
        OrderProcessActivity process = open(OrderProcessActivity.class, next).get();
        waitFor(() -> process.orderPlaced);
        assertEquals("#" + orderid, process.orderNumberText.getText().toString());
    }
}
