/*
 * Rates the signed-in user's last order twice. Low service stars ask for feedback, and high stars
 * offer rating the app. Each test sets the current order on the mediator before building the
 * screen, since the title and the posted rating refer to it. After the rate button, the screen
 * puts a done fragment in its container and retitles itself. The server's stored order and user
 * then show what was sent.
 */
package menu.quor.more.rateorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import garteto.AppMediator;
import garteto.ServerRule;
import garteto.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class RateOrderTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void lowStarsAskForFeedbackAndTheRatingEndsOnTheThankYouStep() {
        UserProfile sam = ServerRule.signIn();
        // The screen reads its order from the mediator, so the order must be set before setup.
        AppMediator.getInstance().setCurrentOrder(sam.last_order);
        final RateOrderActivity activity = Robolectric.buildActivity(RateOrderActivity.class).setup().get();
        assertEquals("RATE ORDER #1", activity.titleView.getText().toString());

        // Two service stars open a feedback dialog. Picking its first choice attaches that reason
        // to the rating.
        activity.findViewById(R.id.serviceImageView2).performClick();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        ListView choices = feedback.getListView();
        // Clicking the list child at position 0 delivers the choice to the dialog's item listener.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        activity.findViewById(R.id.foodImageView5).performClick();
        // Each star view sets its own value: service image 2 gives 2, and food image 5 gives 5.
        assertEquals(2, activity.getServiceRating());
        assertEquals(5, activity.getFoodRating());

        activity.findViewById(R.id.rateButton).performClick();
        // Waits on the title, because the switch to the thank-you step follows the server's reply.
        ServerRule.await(() -> "THANK YOU".equals(activity.titleView.getText().toString()));
        RateOrderDoneFragment done = (RateOrderDoneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("DONE", done.doneButton.getText().toString());

        JsonObject order = server.server.db.getAsJsonArray("orders").get(0).getAsJsonObject();
        // The server's stored order holds both the service stars and the chosen feedback text.
        assertEquals(2, order.get("rating_service").getAsInt());
        assertEquals("Order wasn't ready on time", order.get("rating_service_feedback").getAsString());
        done.doneButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void highStarsOfferRatingTheApp() {
        UserProfile sam = ServerRule.signIn();
        AppMediator.getInstance().setCurrentOrder(sam.last_order);
        ActivityController<RateOrderActivity> controller = Robolectric.buildActivity(RateOrderActivity.class).setup();
        // turned before and after rating, the screen takes star taps and keeps the top rating's offer
        controller.recreate();
        final RateOrderActivity turned = controller.get();
        turned.findViewById(R.id.serviceImageView5).performClick();
        turned.findViewById(R.id.foodImageView4).performClick();
        turned.findViewById(R.id.rateButton).performClick();
        ServerRule.await(() -> "THANK YOU".equals(turned.titleView.getText().toString()));
        // This second recreate comes after the thank-you step. The done fragment restored in the
        // container must still show GREAT and the rate-app row.
        controller.recreate();
        final RateOrderActivity activity = controller.get();
        RateOrderDoneFragment done = (RateOrderDoneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("GREAT", done.doneButton.getText().toString());
        assertEquals(View.VISIBLE, done.rateAppLayout.getVisibility());

        done.rateAppLayout.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The store page's address is built from the app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        final JsonObject user = server.server.db.getAsJsonArray("users").get(0).getAsJsonObject();
        // Rating the app sets rated_app on the first stored user, and the screen finishes.
        ServerRule.await(() -> user.get("rated_app").getAsInt() == 1);
        assertTrue(activity.isFinishing());
    }
}
