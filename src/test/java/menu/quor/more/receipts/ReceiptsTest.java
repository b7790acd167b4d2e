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

import garteto.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void pastOrdersListedAndOneOpensWithItsQrCodeAndIsEmailed() {
        ServerRule.signIn();
        final ReceiptsAllActivity all = Robolectric.buildActivity(ReceiptsAllActivity.class).setup().get();
        ServerRule.await(() -> all.adapter.getCount() == 1);
        assertTrue(all.receiptsList.isShown());

        shadowOf(all.receiptsList).performItemClick(0);
        Intent next = shadowOf(all).getNextStartedActivity();
        assertEquals(ReceiptsIndividualActivity.class.getName(), next.getComponent().getClassName());

        ReceiptsIndividualActivity one = Robolectric.buildActivity(ReceiptsIndividualActivity.class, next).setup().get();
        assertEquals("#1", one.toolbarTextView.getText().toString());
        assertNotNull(((BitmapDrawable) one.qrCodeImageView.getDrawable()).getBitmap());
        assertEquals("Grill Works", one.receiptRows.get(5).text);

        one.emailLayout.performClick();
        ServerRule.await(() -> "This receipt has been emailed to you.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.server.outbox.get(0).contains("receipt for order 1"));
    }
}
