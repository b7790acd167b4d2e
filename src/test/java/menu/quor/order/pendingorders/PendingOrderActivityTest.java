package menu.quor.order.pendingorders;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import garteto.Location2;
import garteto.ServerApi;
import garteto.ServerRule;
import menu.quor.order.checkout.CheckoutFixture;

@RunWith(RobolectricTestRunner.class)
public class PendingOrderActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void listsTheOrdersNotYetCompleteAndLeavesOutTheFinishedOne() {
        Location2 grill = CheckoutFixture.grillWithBurger(server);
        List<Intent> placed = server.listen("processorderstaged");
        new ServerApi(null).submitOrder(grill);
        int orderid = ServerRule.awaitFirst(placed).getIntExtra("order_status_orderid", 0);

        List<Intent> loaded = server.listen("notification_mediator_pastorders_updated");
        ActivityController<PendingOrderActivity> controller = Robolectric.buildActivity(PendingOrderActivity.class).setup();
        PendingOrderActivity queue = controller.get();
        ServerRule.awaitFirst(loaded);
        ServerRule.settle();

        ListView list = queue.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView);
        assertEquals("Order #" + orderid + " - Grill Works", row.getText().toString());
        controller.pause().stop().destroy();
    }
}
