/*
 * Signs in against the test server and opens the message screen on the inbox's second message. It
 * then checks what the screen shows and what the server recorded. The pager holds the whole
 * message list, so its page index must match the message's position in that list. Showing that
 * page marks the message opened both in the shared message object and in the server's stored user.
 */
package menu.quor.home.inboxfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import garteto.AppMediator;
import garteto.InboxMessage;
import garteto.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class HomeInboxMessageActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aMessageIsShownAndMarkedOpenedOnTheServerAsItsPageIsSelected() {
        ServerRule.signIn();
        List<InboxMessage> messages = AppMediator.getInstance().getMessages();
        // The second message is used so the pager has to move off page 0. A pager left on its
        // default page could not satisfy the index check.
        InboxMessage second = messages.get(1);

        // as the inbox tab opens a message
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeInboxMessageActivity.class)
                .putExtra("inboxid", second.inboxid).putExtra("fromHome", true);
        try (ActivityController<HomeInboxMessageActivity> c = Robolectric.buildActivity(HomeInboxMessageActivity.class, intent).setup()) {
            HomeInboxMessageActivity screen = c.get();
            // Runs before the checks because the opened flag and the server's record are read
            // straight afterwards.
            ServerRule.settle();

            assertEquals(1, screen.viewPager.getCurrentItem());
            assertEquals(second.title.toUpperCase(), screen.titleTextView.getText().toString());
            assertEquals(messages.size(), screen.pagerAdapter.getCount());
            // The flag is read from the very object the mediator's list returned. The screen
            // therefore updates that shared message instance in place.
            assertEquals(1, second.is_opened);
            JsonObject sam = server.server.db.getAsJsonArray("users").get(0).getAsJsonObject();
            // The id must appear in the first stored user's opened array, compared as serialised
            // text.
            assertTrue(sam.getAsJsonArray("opened").toString().contains(String.valueOf(second.inboxid)));
        }
    }
}
