/*
 * Checks that the pending-orders screen lists only orders that are not yet complete. The test
 * copies the first seeded order into a new incomplete one, signs in, opens PendingOrderActivity,
 * waits for the past-orders broadcast and then reads the list's single row.
 */
package menu.quor.order.pendingorders;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import garteto.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class PendingOrderActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theQueueListsTheOrdersNotYetComplete() {
        // one order placed just now, beside Sam's completed one
        JsonObject placed = server.server.db.getAsJsonArray("orders").get(0).getAsJsonObject().deepCopy();
        // The deep copy carries over the seeded order's other fields, so only the id, the
        // completion flag and the time differ, and the expected title is built from this id.
        placed.addProperty("orderid", 77);
        placed.addProperty("iscomplete", 0);
        placed.addProperty("placed_at", System.currentTimeMillis());
        server.server.db.getAsJsonArray("orders").add(placed);
        ServerRule.signIn();

        // Listening starts before the activity is built, so a broadcast sent during setup is still
        // caught.
        List<Intent> listed = server.listen("notification_mediator_pastorders_updated");
        try (ActivityController<PendingOrderActivity> c = Robolectric.buildActivity(PendingOrderActivity.class).setup()) {
            ServerRule.awaitFirst(listed);
            // Rows are read only after the broadcast has arrived and settle has run.
            ServerRule.settle();

            ListView list = c.get().findViewById(R.id.list);
            // One row is expected: the seeded order is complete and left out, and only the copy
            // with iscomplete 0 is listed.
            assertEquals(1, list.getAdapter().getCount());
            TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView);
            assertEquals("Order #77 - Grill Works", title.getText().toString());
        }
    }
}
