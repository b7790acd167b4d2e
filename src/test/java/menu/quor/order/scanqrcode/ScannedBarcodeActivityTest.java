/*
 * Drives ScannedBarcodeActivity with codes fed through CameraSource and checks the order check-in
 * that a scan triggers. The scan helper sets AppMediator.lastOrder from the signed-in user, builds
 * the activity and fires surfaceCreated on every callback of Robolectric's fake holder so the
 * camera starts. It can optionally pause and resume, and then shows the code. One test submits an
 * order, marks it as needing check-in, and expects a wrong code to be refused and the matching one
 * to clear the flag. The other expects a scan with no last order to only finish the scanner.
 */
package menu.quor.order.scanqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aramark.diningsidekick.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

import garteto.AppMediator;
import garteto.CameraSource;
import garteto.Location2;
import garteto.ServerApi;
import garteto.ServerRule;
import menu.quor.order.checkout.CheckoutFixture;

@RunWith(RobolectricTestRunner.class)
public class ScannedBarcodeActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Opens the scanner for the user's last order (as the home screen does) and shows the camera a
     * code, after a pause and resume that leave the surface standing when pauseFirst is set.
     */
    ScannedBarcodeActivity scan(String code, boolean pauseFirst) {
        // The scanner reads lastOrder, so it must be set before setup; a null last_order leaves it
        // null, which the second test relies on.
        AppMediator.lastOrder = AppMediator.getInstance().getUser().last_order;
        ActivityController<ScannedBarcodeActivity> controller = Robolectric.buildActivity(ScannedBarcodeActivity.class).setup();
        ScannedBarcodeActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric does not create the surface on its own, so each registered callback is
        // invoked by hand with the fake holder.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        if (pauseFirst) {
            // This runs only after the surface exists, so the scan below checks that scanning
            // still works after a pause and resume.
            controller.pause().resume();
        }
        CameraSource.showCode(code);
        return activity;
    }

    @Test
    public void scanningThePickupAreasCodeChecksTheOrderIn() {
        Location2 grill = CheckoutFixture.grillWithBurger(server);
        List<Intent> placed = server.listen("processorderstaged");
        new ServerApi(null).submitOrder(grill);
        ServerRule.awaitFirst(placed);
        JsonObject order = null;
        // The loop leaves order pointing at the last array entry, which is the order just
        // submitted.
        for (JsonElement e : server.server.db.getAsJsonArray("orders")) {
            order = e.getAsJsonObject();
        }
        // The JSON object is the server's own record, so setting the flag here changes what the
        // check-in call sees.
        order.addProperty("requires_checkin", 1);
        // The camera permission is granted before the scanner opens; otherwise it would have no
        // camera to start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        List<Intent> refused = server.listen("checkinorder_FAILED");
        ScannedBarcodeActivity scanner = scan("SHELF-9", false);
        assertEquals("This code does not belong to the pick-up area of your order.", ServerRule.awaitFirst(refused).getStringExtra("message"));
        assertTrue(scanner.isFinishing());
        // A refused code must leave the record's flag at 1.
        assertEquals(1, order.get("requires_checkin").getAsInt());

        List<Intent> checkedIn = server.listen("checkinorder");
        // A new scanner is opened because the first one is already finishing.
        scan("GRILL-101", true);
        ServerRule.awaitFirst(checkedIn);
        assertEquals(0, order.get("requires_checkin").getAsInt());
    }

    @Test
    public void withoutAnOrderAScanOnlyClosesTheScanner() {
        ServerRule.signIn();
        AppMediator.getInstance().getUser().last_order = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannedBarcodeActivity scanner = scan("GRILL-101", false);
        // Idling the main looper runs any posted work before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
    }
}
