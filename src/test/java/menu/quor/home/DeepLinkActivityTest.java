/*
 * Tests DeepLinkActivity. With a stored user, a menu link carrying location id 101 opens
 * HomeActivity, passes the id on and sets the current location. Any other link opens HomeActivity
 * without an id. Without a user, the activity sends the user to campus selection. Each test starts
 * from a new mediator.
 */
package menu.quor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garteto.AppMediator;
import garteto.ServerRule;
import menu.quor.StartSelectCampusActivity;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The location id travels as text in the last path segment; below it comes back as the string
     * extra "101" and the numeric location 101.
     */
    final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dining://open/menu/locationid=101"));

    @Before
    public void freshStart() {
        AppMediator.instance = null;
    }

    @Test
    public void linkOpensHomeAtTheLocation() {
        // Signing in first stores the user the link handler needs.
        ServerRule.signIn();

        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The id is passed on as a String extra, while the mediator's current location holds it as
        // a number.
        assertEquals("101", next.getStringExtra("locationid"));
        assertEquals(101, AppMediator.getInstance().getCurrentLocation().locationid);

        // Any other link opens home as it is.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("dining://open/inbox"));
        DeepLinkActivity otherActivity = Robolectric.buildActivity(DeepLinkActivity.class, other).setup().get();
        Intent home = shadowOf(otherActivity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // A link with no location carries no extra, and the link activity always finishes after
        // forwarding.
        assertNull(home.getStringExtra("locationid"));
        assertTrue(otherActivity.isFinishing());
    }

    @Test
    public void linkWithoutUserOpensCampusSelection() {
        // With no signed-in user, the same link leads to campus selection instead of home.
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        assertEquals(StartSelectCampusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
