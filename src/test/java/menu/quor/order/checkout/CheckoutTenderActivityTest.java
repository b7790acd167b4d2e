/*
 * Checks that the tender chooser lists the tender names passed in its tenderTypes extra, one row
 * each, in the order given, under its title.
 */
package menu.quor.order.checkout;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTenderActivityTest {

    @Test
    public void listsEachTenderTypeOfTheExtraInOrder() {
        // The names go in as a string list extra; the list's order is the order the rows should
        // keep.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutTenderActivity.class)
                .putStringArrayListExtra("tenderTypes", new ArrayList<>(Arrays.asList("Campus", "Credit Card")));
        CheckoutTenderActivity activity = Robolectric.buildActivity(CheckoutTenderActivity.class, intent).setup().get();

        assertEquals("SELECT TENDER TYPE", ((TextView) activity.findViewById(R.id.toolbarTextView)).getText().toString());
        ListView list = activity.findViewById(R.id.list);
        // One row for each name in the extra.
        assertEquals(2, list.getAdapter().getCount());
        // The second row's view, built straight from the adapter, shows the second name.
        TextView second = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Credit Card", second.getText().toString());
    }
}
