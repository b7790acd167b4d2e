/*
 * Checks that the points breakdown screen lists the point rows the server priced for the cart. The
 * cart is built with CheckoutFixture and priced before the screen opens, because the screen reads
 * the priced cart when it is created.
 */
package menu.quor.order.checkout.pointsbreakdown;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import garteto.Location2;
import garteto.PointItem;
import garteto.ServerRule;
import menu.quor.order.checkout.CheckoutFixture;

@RunWith(RobolectricTestRunner.class)
public class CheckoutPointsActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void listsThePointRowsTheServerPricedWithoutTheEmptyOnes() {
        Location2 grill = CheckoutFixture.grillWithBurger(server);
        // Pricing has to finish first, since the point rows come from the server's answer.
        CheckoutFixture.price(server, grill);

        // Opened without an intent; the screen takes its rows from the current location's cart.
        CheckoutPointsActivity activity = Robolectric.buildActivity(CheckoutPointsActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PointItem item = (PointItem) list.getAdapter().getItem(i);
            // Each row is read from the adapter's item as its label and points.
            rows.add(item.label + " " + item.points);
        }
        // $8.00 at 10 points a dollar, the location's and the tender's bonus, the burger's bonus
        assertEquals(Arrays.asList("Base Points (10 per $1.00) 80", "Grill Works Bonus 5", "Tender Bonus 5",
                "Item Bonus 10", "Total Order Points 100"), rows);
        // Index 4 is the total row; its own view must show the same 100.
        TextView total = list.getAdapter().getView(4, null, list).findViewById(R.id.pointsTextView);
        assertEquals("100", total.getText().toString());
    }
}
