/*
 * Covers adding a meal plan card and then using it as a payment method. Before sign-in, the
 * server's first user is set to have no card and default method 1. The list therefore starts with
 * one entry and shows the add button. After the add screen finishes, resuming the list shows two
 * entries and hides the button. Tapping the first row then makes it the default both locally and
 * on the server.
 */
package menu.quor.more.paymentmethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import garteto.AppMediator;
import garteto.ServerRule;
import menu.quor.more.paymentmethodsadd.AddMealplanDirectAuthActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aMealPlanIsAddedAndBecomesAPaymentMethod() {
        // signed out, the meal plan screen still opens and closes
        AppMediator.getInstance().clearAllData();
        ActivityController<AddMealplanDirectAuthActivity> signedOut = Robolectric.buildActivity(AddMealplanDirectAuthActivity.class).setup();
        signedOut.get().onBackPressed();
        assertTrue(signedOut.get().isFinishing());
        signedOut.pause().stop().destroy();

        JsonObject sam = server.server.db.getAsJsonArray("users").get(0).getAsJsonObject();
        // These fields are changed in the server's stored user before sign-in so the signed-in
        // profile picks them up.
        sam.addProperty("has_mealplancard", 0);
        sam.addProperty("payment_method_default", 1);
        ServerRule.signIn();
        ActivityController<PaymentMethodsActivity> controller = Robolectric.buildActivity(PaymentMethodsActivity.class).setup();
        final PaymentMethodsActivity methods = controller.get();
        assertEquals(1, methods.adapter.getCount());
        assertEquals(View.VISIBLE, methods.addMealplanButton.getVisibility());

        methods.addMealplanButton.performClick();
        Intent next = shadowOf(methods).getNextStartedActivity();
        assertEquals(AddMealplanDirectAuthActivity.class.getName(), next.getComponent().getClassName());
        // Pausing the list mirrors it going behind the add screen. The later resume is what must
        // refresh it.
        controller.pause();
        final AddMealplanDirectAuthActivity add = Robolectric.buildActivity(AddMealplanDirectAuthActivity.class, next).setup().get();
        add.usernameField.setText("N0042");
        add.passwordField.setText("plan42");
        add.addCardButton.performClick();
        // The add screen closes itself once the card is accepted, and the toast confirms it.
        ServerRule.await(add::isFinishing);
        assertEquals("Dining Dollars Added Successfully", ShadowToast.getTextOfLatestToast());

        controller.resume();
        assertEquals(2, methods.adapter.getCount());
        assertEquals(View.GONE, methods.addMealplanButton.getVisibility());
        // Tapping row 0 makes method 0 the default. The wait polls the mediator's user until the
        // reply is applied, and the server's copy is checked afterwards.
        shadowOf(methods.list).performItemClick(0);
        ServerRule.await(() -> AppMediator.getInstance().getUser().payment_method_default == 0);
        assertEquals(0, sam.get("payment_method_default").getAsInt());
        // Builds row 0 again without a recycled view, so its label reflects the new default.
        View row = methods.adapter.getView(0, null, methods.list);
        assertEquals("Default", ((TextView) row.findViewById(R.id.amountTextView)).getText().toString());
    }
}
