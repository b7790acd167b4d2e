package menu.quor.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import garteto.AppMediator;
import garteto.PointsTransaction;
import garteto.ServerApi;
import garteto.ServerRule;

/** The rewards screens against the stand-in server, signed in as the seed's user Sam (1200 points). */
@RunWith(RobolectricTestRunner.class)
public class RewardsScreensTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void signIn() {
        AppMediator.instance = null;
        AppMediator.getInstance();
        ServerRule.settle();
        List<Intent> done = server.listen("loginwithemailandpassword", "getloyaltydata");
        new ServerApi(null).loginWithEmailAndPassword("sam@north.example", "Passw0rd!", 1);
        ServerRule.awaitFirst(done);
        new ServerApi(null).getLoyaltyData();
        ServerRule.await(() -> done.size() == 2);
        ServerRule.settle();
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
    @Test
    public void enteringAContestSpendsItsPointsAndTheServerRefusesAShortBalance() {
        ContestsStoreActivity contests = Robolectric.buildActivity(ContestsStoreActivity.class).setup().get();
        ServerRule.settle();
        ListView active = contests.adapter.fragments.get(0).listView;
        assertEquals(1, active.getAdapter().getCount());
        assertEquals("Season Tickets", row(contests.adapter.fragments.get(1).listView, 0).getText().toString());

        tap(active, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();
        // 100 for the entry, 20 back for the contest-entry challenge
        assertEquals("1120", contests.pointsTextView.getText().toString());
        assertEquals("1 Entry", ((TextView) contests.adapter.fragments.get(2).listView.getAdapter()
                .getView(0, null, null).findViewById(R.id.rowValueTextView)).getText().toString());

        JsonObject sam = server.server.db.getAsJsonArray("users").get(0).getAsJsonObject();
        sam.addProperty("points", 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(active, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();
        assertEquals("You need 100 points for this; you have 50.", ShadowToast.getTextOfLatestToast());
        assertEquals(50, sam.get("points").getAsInt());
    }

    @Test
    public void levelStatusShowsTheLevelAndARowPerWayOfEarning() {
        RewardsLevelStatusActivity status = Robolectric.buildActivity(RewardsLevelStatusActivity.class).setup().get();
        assertEquals("CURRENT (1)", status.currentLevelText.getText().toString());
        assertEquals("NEXT (2)", status.nextLevelText.getText().toString());
        assertEquals(5, status.levelList.getAdapter().getCount());
        assertEquals("Level 1", row(status.levelList, 0).getText().toString());
        assertEquals("Rate Your Order", row(status.levelList, 4).getText().toString());
    }

    @Test
    public void howItWorksPagesThroughThreePages() {
        RewardsHowActivity how = Robolectric.buildActivity(RewardsHowActivity.class).setup().get();
        assertEquals(3, how.dotsLayout.getChildCount());
        how.pager.setCurrentItem(2, false);
        assertEquals(R.drawable.pager_selecteditem_dot_bucket3, shadowOf(how.dots[2].getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.pager_nonselecteditem_dot_bucket, shadowOf(how.dots[0].getDrawable()).getCreatedFromResId());
        assertEquals("SPEND POINTS", ((TextView) how.adapter.fragments.get(2).getView().findViewById(R.id.howTitleTextView)).getText().toString());
    }

    @Test
    public void pointsHistoryListsTheServersTransactions() {
        List<Intent> bought = server.listen("purchasereward");
        new ServerApi(null).purchaseReward(1);
        ServerRule.awaitFirst(bought);
        AppMediator.getInstance().setPointsTransactions(new ArrayList<PointsTransaction>());

        RewardsPointsHistoryActivity history = Robolectric.buildActivity(RewardsPointsHistoryActivity.class).setup().get();
        ServerRule.settle();
        assertEquals(2, history.pointsList.getAdapter().getCount());
        assertEquals("Redeemed $2 Off", row(history.pointsList, 1).getText().toString());
        assertEquals("-500", ((TextView) history.pointsList.getChildAt(1).findViewById(R.id.rowValueTextView)).getText().toString());
    }

    @Test
    public void aPunchCardShowsItsBadgesAndLocations() {
        AppMediator.getInstance().currentPunchCard = AppMediator.getInstance().getPunchCards().get(0);
        RewardsPunchCardDetailsActivity card = Robolectric.buildActivity(RewardsPunchCardDetailsActivity.class).setup().get();
        assertEquals("BURGER CLUB", card.titleText.getText().toString());
        assertEquals(5, card.badgeRow1.getChildCount());
        assertEquals(View.GONE, card.badgeRow2.getVisibility());
        assertEquals("\u2022 Grill Works (Commons Hall)",
                ((TextView) card.findViewById(R.id.locations_description_TextView)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.hasRewardTextView).getVisibility());
    }
}
