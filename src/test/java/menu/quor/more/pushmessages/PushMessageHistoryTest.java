/*
 * Checks the push message history against the server's reminders in both the empty and the filled
 * state. The stored reminders are set aside and replaced by an empty array, so the first load
 * shows the empty view. Putting them back and pausing and resuming the screen makes it reload.
 * After that it shows one row in the list and hides the empty view.
 */
package menu.quor.more.pushmessages;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import garteto.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class PushMessageHistoryTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theHistoryShowsTheServersMessages() {
        ServerRule.signIn();
        // Keeps the original array so it can be put back after the empty case.
        JsonArray reminders = server.server.db.getAsJsonArray("reminders");
        server.server.db.add("reminders", new JsonArray());
        ActivityController<PushMessageHistoryActivity> controller = Robolectric.buildActivity(PushMessageHistoryActivity.class).setup();
        final PushMessageHistoryActivity history = controller.get();
        ServerRule.await(() -> history.emptyView.getVisibility() == View.VISIBLE);

        server.server.db.add("reminders", reminders);
        // The test expects this pause and resume to fetch again. Without it the screen would still
        // hold the empty result.
        controller.pause().resume();
        ServerRule.await(() -> history.adapter.getCount() == 1);
        assertEquals(View.VISIBLE, history.messageList.getVisibility());
        // Builds row 0 with no recycled view so its title and details text can be read.
        View row = history.adapter.getView(0, null, history.messageList);
        assertEquals("Your order is ready", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Grill Works order 1 is ready for pick up.", ((TextView) row.findViewById(R.id.detailsTextView)).getText().toString());
        assertEquals(View.GONE, history.emptyView.getVisibility());
    }
}
