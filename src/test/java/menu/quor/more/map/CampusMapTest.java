/*
 * Walks from the home screen's map row to the campus map, then through a marker to a location's
 * menu. It finishes by running the map screen through pause, resume and destroy. The map
 * fragment's view is a ViewGroup whose children are the markers: one per cafeteria, plus one for
 * the device once a location is pushed. Mock locations go through the screen's own location
 * client, so the marker count and the position marker follow each push.
 */
package menu.quor.more.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aramark.diningsidekick.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import garteto.AppMediator;
import garteto.LocationServices;
import garteto.ServerRule;
import menu.quor.home.HomeActivity;
import menu.quor.order.menu.OrderMenuActivity;

@RunWith(RobolectricTestRunner.class)
public class CampusMapTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aMarkerPerCafeteriaAndATapLeadsToALocationsMenu() {
        ServerRule.signIn();
        // Location permission is granted before any screen is built, since later steps push device
        // positions into the map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the home screen's map row opens the map
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.homeFragment.campusMapRelativeLayout.isShown());
        home.homeFragment.campusMapRelativeLayout.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(CampusMapActivity.class.getName(), opened.getComponent().getClassName());
        // The map is built from the exact intent the home screen started, so any extras it set are
        // kept.
        ActivityController<CampusMapActivity> controller = Robolectric.buildActivity(CampusMapActivity.class, opened).setup();
        final CampusMapActivity map = controller.get();
        // Drains the main looper so work posted during setup has run before the markers are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup markers = (ViewGroup) map.mapFragment.getView();
        int cafeterias = AppMediator.getInstance().getCafeterias().size();
        assertEquals(cafeterias, markers.getChildCount());

        Location here = new Location("test");
        here.setLatitude(40.0);
        here.setLongitude(-75.0);
        LocationServices.FusedLocationApi.setMockLocation(map.googleApiClient, here);
        // Pushing a device position adds exactly one child on top of the cafeteria markers.
        assertEquals(cafeterias + 1, markers.getChildCount());

        TextView commons = (TextView) markers.getChildAt(0);
        // The first tap makes the marker show its name and its distance from the mock position,
        // here 140m. The second tap opens a dialog whose first row is chosen below.
        commons.performClick();
        assertEquals("Commons Hall\n140m Away", commons.getText().toString());
        commons.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TableLayout rows = (TableLayout) dialog.findViewById(R.id.tableLayout);
        rows.getChildAt(0).performClick();
        // Choosing the row loads location 101 and its menu before the menu screen starts, so the
        // test waits for that start.
        ServerRule.await(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(OrderMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, AppMediator.getInstance().getCurrentLocation().locationid);
        assertTrue(AppMediator.getInstance().getCurrentLocation().menu != null);

        // back from the menu the position marker moves on; the location client goes with the screen
        controller.pause().resume();
        here.setLatitude(40.001);
        LocationServices.FusedLocationApi.setMockLocation(map.googleApiClient, here);
        // A delta of 0 means the marker must sit exactly on the pushed latitude.
        assertEquals(40.001, map.currentMarker.getPosition().latitude, 0);
        controller.pause().stop().destroy();
        // Tearing the screen down must leave its location client disconnected.
        assertFalse(map.googleApiClient.isConnected());
    }
}
