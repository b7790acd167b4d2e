/*
 * Places one order through the server API, lists the receipts, opens the newest one and emails it.
 * A listener on the order-placing action lets the test wait until the order exists before the list
 * is built. The list then holds two receipts. The receipt screen is opened from the intent the
 * list started, and it shows the order number, a QR bitmap, the location name and the total.
 */
package menu.quor.more.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import garteto.Location2;
import garteto.ServerApi;
import garteto.ServerRule;
import menu.quor.order.checkout.CheckoutFixture;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void pastOrdersListedAndOneOpensWithItsQrCodeAndIsEmailed() {
        // the burger paid with Dining Dollars: $8.00 less the 10% discount, taxed, less $3.00 account credit
        Location2 grill = CheckoutFixture.grillWithBurger(server);
        // The listener is registered before submitting so the first matching intent is not missed.
        List<Intent> placed = server.listen("processorderstaged");
        new ServerApi(null).submitOrder(grill);
        ServerRule.awaitFirst(placed);
        final ReceiptsAllActivity all = Robolectric.buildActivity(ReceiptsAllActivity.class).setup().get();
        // Two receipts: the order just submitted plus one the server already held.
        ServerRule.await(() -> all.adapter.getCount() == 2);
        assertTrue(all.receiptsList.isShown());

        // Row 0 opens order 2, so the newest order comes first.
        shadowOf(all.receiptsList).performItemClick(0);
        Intent next = shadowOf(all).getNextStartedActivity();
        assertEquals(ReceiptsIndividualActivity.class.getName(), next.getComponent().getClassName());

        ReceiptsIndividualActivity one = Robolectric.buildActivity(ReceiptsIndividualActivity.class, next).setup().get();
        assertEquals("#2", one.toolbarTextView.getText().toString());
        assertNotNull(((BitmapDrawable) one.qrCodeImageView.getDrawable()).getBitmap());
        assertEquals("Grill Works", one.receiptRows.get(4).text);
        // 490 cents works out as follows: $8.00 less 10% is 720, tax brings it to 790, and taking
        // off the $3.00 credit leaves 490.
        assertTrue(one.receiptRows.stream().anyMatch(row -> row.text.equals("TOTAL") && row.amount == 490));

        one.emailLayout.performClick();
        ServerRule.await(() -> "This receipt has been emailed to you.".equals(ShadowToast.getTextOfLatestToast()));
        // The mail the server sent is recorded first in its outbox.
        assertTrue(server.server.outbox.get(0).contains("receipt for order 2"));
    }
}
