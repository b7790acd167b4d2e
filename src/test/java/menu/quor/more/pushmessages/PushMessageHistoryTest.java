package menu.quor.more.pushmessages;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garteto.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class PushMessageHistoryTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theHistoryShowsTheServersMessages() {
        ServerRule.signIn();
        final PushMessageHistoryActivity history = Robolectric.buildActivity(PushMessageHistoryActivity.class).setup().get();
        ServerRule.await(() -> history.adapter.getCount() == 1);
        View row = history.adapter.getView(0, null, history.messageList);
        assertEquals("Your order is ready", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Grill Works order 1 is ready for pick up.", ((TextView) row.findViewById(R.id.detailsTextView)).getText().toString());
        assertEquals(View.GONE, history.emptyView.getVisibility());
    }
}
