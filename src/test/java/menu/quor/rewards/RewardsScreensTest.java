package menu.quor.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aramark.diningsidekick.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import android.content.Intent;

import garteto.AppMediator;
import garteto.ServerApi;
import garteto.ServerRule;
import garteto.UserProfile;

/** The rewards screens against the stand-in server, signed in as the seed's user Sam (1200 points). */
@RunWith(RobolectricTestRunner.class)
public class RewardsScreensTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void signIn() {
        AppMediator.instance = null;
        AppMediator.getInstance().setUser(new Gson().fromJson("{\"login_token\":\"tok-sam-1\"}", UserProfile.class));
        ServerRule.settle();
        List<Intent> done = server.listen("getloyaltydata", "notification_mediator_locationscafeteria_updated");
        new ServerApi(null).getLoyaltyData();
        new ServerApi(null).getCampusLocations();
        ServerRule.await(() -> done.size() == 2);
    }

    static TextView row(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return (TextView) list.getChildAt(position).findViewById(R.id.rowTitleTextView);
    }

    static void tap(ListView list, int position) {
        row(list, position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void redeemingARewardSpendsItsPointsAndACostlierOneIsRefused() {
        RewardsStoreActivity store = Robolectric.buildActivity(RewardsStoreActivity.class).setup().get();
        ServerRule.settle();
        ListView available = store.pagerAdapter.fragments.get(0).listView;
        assertEquals("$2 Off", row(available, 0).getText().toString());

        tap(available, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();
        assertEquals("700", store.pointsTextView.getText().toString());
        assertEquals(700, server.server.db.getAsJsonArray("users").get(0).getAsJsonObject().get("points").getAsInt());
        assertEquals("$2 Off", row(store.pagerAdapter.fragments.get(1).listView, 0).getText().toString());

        ShadowDialog.reset();
        tap(available, 1);
        assertEquals("Sorry, you do not have enough points for this reward.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
