/*
 * Exercises the rewards screens reached from the home screen's REWARDS tab against the server
 * seed, where the first user holds 1200 points. The @Before step signs in, opens HomeActivity,
 * selects the rewards tab and waits for the loyalty data. The open helper then clicks a tab row by
 * its title, checks which activity was started and builds it from that intent. The row and tap
 * helpers measure and lay out a ListView by hand so its children exist before they are read or
 * clicked. Points, entries and challenges are checked both on screen and in the server's JSON
 * records.
 */
package menu.quor.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import garteto.AppMediator;
import garteto.PointsTransaction;
import garteto.ServerApi;
import garteto.ServerRule;
import menu.quor.home.HomeActivity;

/** The rewards screens against the stand-in server, signed in as the seed's user Sam (1200 points). */
@RunWith(RobolectricTestRunner.class)
public class RewardsScreensTest {
    @Rule
    public ServerRule server = new ServerRule();

    HomeActivity home;

    /** Sam signs in and opens the home screen's REWARDS tab, which fetches the loyalty data. */
    @Before
    public void signIn() {
        ServerRule.signIn();
        // Listening starts before the home screen is built so the loyalty broadcast triggered by
        // selecting the tab is not missed.
        List<Intent> loyalty = server.listen("getloyaltydata");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ServerRule.settle();
        home.rewardsTab.select();
        ServerRule.awaitFirst(loyalty);
        ServerRule.settle();
    }

    /** Taps the REWARDS tab's row and starts the screen it opens. */
    <T extends Activity> T open(Class<T> type, String row) {
        garteto.RewardsFragment tab = home.rewardsFragment;
        // Rows are found by title, so a renamed row makes indexOf return -1 and the click goes to
        // that position.
        int position = tab.rowTitles.indexOf(row);
        tab.listView.performItemClick(null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static TextView row(ListView list, int position) {
        // Robolectric does not lay out list views on its own; without this, getChildAt returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return (TextView) list.getChildAt(position).findViewById(R.id.titleTextView);
    }

    static void tap(ListView list, int position) {
        row(list, position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void redeemingARewardSpendsItsPointsAndACostlierOneIsRefused() {
        RewardsStoreActivity store = open(RewardsStoreActivity.class, "Rewards Store");
        ServerRule.settle();
        // Page 0 of the store pager is the available rewards and page 1 is the redeemed ones.
        ListView available = store.pagerAdapter.fragments.get(0).listView;
        assertEquals("$2 Off", row(available, 0).getText().toString());

        tap(available, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();
        // Redeeming the first reward takes 1200 down to 700, so it costs 500 points, as both the
        // screen and the server record show.
        assertEquals("700", store.pointsTextView.getText().toString());
        assertEquals(700, server.server.db.getAsJsonArray("users").get(0).getAsJsonObject().get("points").getAsInt());
        assertEquals("$2 Off", row(store.pagerAdapter.fragments.get(1).listView, 0).getText().toString());

        // Resetting the dialog record lets the null check below prove the costlier reward opened
        // no confirmation dialog.
        ShadowDialog.reset();
        tap(available, 1);
        // The costlier reward is refused locally with a toast, because 700 points are not enough.
        assertEquals("Sorry, you do not have enough points for this reward.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
    @Test
    public void recreatedTabScreensRedrawTheirPagesWithTheServersLists() {
        // as after a rotation: the pages come back from the saved state while the lists are fetched again
        ActivityController<RewardsStoreActivity> store = Robolectric.buildActivity(RewardsStoreActivity.class).setup();
        ActivityController<ContestsStoreActivity> contests = Robolectric.buildActivity(ContestsStoreActivity.class).setup();
        ActivityController<RewardsChallengesActivity> challenges = Robolectric.buildActivity(RewardsChallengesActivity.class).setup();
        ServerRule.settle();
        server.server.db.getAsJsonArray("rewards").remove(1);
        server.server.db.getAsJsonArray("contests").remove(0);
        server.server.db.getAsJsonArray("challenges").remove(5);
        store.recreate();
        contests.recreate();
        challenges.recreate();
        ServerRule.settle();
        // One reward, no active contest and two active challenges are left once the removed
        // entries are gone.
        assertEquals(1, store.get().pagerAdapter.fragments.get(0).listView.getAdapter().getCount());
        assertEquals(0, contests.get().adapter.fragments.get(0).listView.getAdapter().getCount());
        assertEquals(2, challenges.get().adapter.fragments.get(0).listView.getAdapter().getCount());
    }

    @Test
    public void enteringAContestSpendsItsPointsAndTheServerRefusesAShortBalance() {
        ContestsStoreActivity contests = open(ContestsStoreActivity.class, "Contests");
        ServerRule.settle();
        ListView active = contests.adapter.fragments.get(0).listView;
        assertEquals(1, active.getAdapter().getCount());
        assertEquals("Season Tickets", row(contests.adapter.fragments.get(1).listView, 0).getText().toString());

        tap(active, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();
        // 100 for the entry, 20 back for the contest-entry challenge
        assertEquals("1120", contests.pointsTextView.getText().toString());
        // Page 2 of the contests pager lists the entries made, here one.
        assertEquals("1 Entry", ((TextView) contests.adapter.fragments.get(2).listView.getAdapter()
                .getView(0, null, null).findViewById(R.id.amountTextView)).getText().toString());

        JsonObject sam = server.server.db.getAsJsonArray("users").get(0).getAsJsonObject();
        // The balance is lowered only on the server, so the app still allows the tap and the
        // refusal must come from the server.
        sam.addProperty("points", 50);
        // One second of idle time clears the tap block left from the first tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(active, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.settle();
        assertEquals("You need 100 points for this; you have 50.", ShadowToast.getTextOfLatestToast());
        // The refused entry leaves the server balance at 50.
        assertEquals(50, sam.get("points").getAsInt());
    }

    @Test
    public void challengesSplitIntoActiveAndCompletedAndAnActiveOneStartsItsAction() {
        RewardsChallengesActivity challenges = open(RewardsChallengesActivity.class, "Challenges");
        ServerRule.settle();
        // RATEAPP is hidden for Sam (registration type "E"), "Refer three friends" stands behind "Refer a friend"
        assertEquals("Active (3)", challenges.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Completed (1)", challenges.tabLayout.getTabAt(1).getText().toString());
        ListView active = challenges.adapter.fragments.get(0).listView;
        assertEquals(3, active.getAdapter().getCount());
        assertEquals("Add a profile picture", row(challenges.adapter.fragments.get(1).listView, 0).getText().toString());

        assertEquals("Enter a contest", row(active, 2).getText().toString());
        // Tapping an active challenge starts the screen for its action; entering a contest opens
        // the contests store.
        tap(active, 2);
        assertEquals(ContestsStoreActivity.class.getName(), shadowOf(challenges).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void levelStatusShowsTheLevelAndARowPerWayOfEarning() {
        RewardsLevelStatusActivity status = open(RewardsLevelStatusActivity.class, "Level Status");
        // Current level 1 and next level 2 come from the loyalty data loaded in the @Before step.
        assertEquals("CURRENT (1)", status.currentLevelText.getText().toString());
        assertEquals("NEXT (2)", status.nextLevelText.getText().toString());
        // Five rows are expected, the first headed by the current level and the last for rating an
        // order.
        assertEquals(5, status.levelList.getAdapter().getCount());
        assertEquals("Level 1", row(status.levelList, 0).getText().toString());
        assertEquals("Rate Your Order", row(status.levelList, 4).getText().toString());
    }

    @Test
    public void howItWorksPagesThroughThreePages() {
        // the level status screen's info row (hidden there) is the way in
        RewardsLevelStatusActivity status = open(RewardsLevelStatusActivity.class, "Level Status");
        // The info layout is clicked directly even though it is hidden, because performClick does
        // not check visibility.
        status.infoLayout.performClick();
        RewardsHowActivity how = Robolectric.buildActivity(RewardsHowActivity.class, shadowOf(status).getNextStartedActivity()).setup().get();
        assertEquals(3, how.dotsLayout.getChildCount());
        // Jumping to page 2 without animation updates the dots at once: the third takes the
        // selected drawable and the first the unselected one.
        how.pager.setCurrentItem(2, false);
        assertEquals(R.drawable.pager_selecteditem_dot_bucket3, shadowOf(how.dots[2].getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.pager_nonselecteditem_dot_bucket, shadowOf(how.dots[0].getDrawable()).getCreatedFromResId());
        assertEquals("SPEND POINTS", ((TextView) how.adapter.fragments.get(2).getView().findViewById(R.id.howTitleTextView)).getText().toString());
    }

    @Test
    public void pointsHistoryListsTheServersTransactions() {
        List<Intent> bought = server.listen("purchasereward");
        // A reward is bought through the API first so the server has a redeem transaction to
        // return.
        new ServerApi(null).purchaseReward(1);
        ServerRule.awaitFirst(bought);
        // Clearing the cached transactions means the two rows shown must come from the history
        // screen's own fetch.
        AppMediator.getInstance().setPointsTransactions(new ArrayList<PointsTransaction>());

        RewardsPointsHistoryActivity history = open(RewardsPointsHistoryActivity.class, "Points History");
        ServerRule.settle();
        assertEquals(2, history.pointsList.getAdapter().getCount());
        assertEquals("Redeemed $2 Off", row(history.pointsList, 1).getText().toString());
        // The redeem row shows the 500 points spent as -500.
        assertEquals("-500", ((TextView) history.pointsList.getChildAt(1).findViewById(R.id.amountTextView)).getText().toString());
    }

    @Test
    public void aPunchCardShowsItsBadgesAndLocations() {
        RewardsPunchCardDetailsActivity card = open(RewardsPunchCardDetailsActivity.class, "Burger Club");
        assertEquals("BURGER CLUB", card.titleText.getText().toString());
        // Five badges fit in the first row, so the second row stays hidden.
        assertEquals(5, card.badgeRow1.getChildCount());
        assertEquals(View.GONE, card.badgeRow2.getVisibility());
        assertEquals("\u2022 Grill Works (Commons Hall)",
                ((TextView) card.findViewById(R.id.locations_description_TextView)).getText().toString());
        // The reward notice is hidden, since the punch card has not earned its reward.
        assertEquals(View.GONE, card.findViewById(R.id.hasRewardTextView).getVisibility());
    }
}
