/*
 * Tests the campus-selection launcher screen against the local test server that ServerRule
 * provides. freshStart drops the mediator singleton, so each test begins with no stored state in
 * memory. The tests cover three paths: loading and showing the server's campuses, forwarding
 * straight to HomeActivity when a signed-in user is stored, and storing a chosen campus before
 * moving to WelcomeActivity.
 */
package menu.quor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import garteto.AppMediator;
import garteto.ServerRule;
import menu.quor.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class StartSelectCampusActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void freshStart() {
        // Clearing the static instance makes the next getInstance build a new mediator.
        AppMediator.instance = null;
    }

    @Test
    public void launcherWithoutUserShowsTheServersCampuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Confirms from the manifest that this activity is the one a launcher opens.
        String launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(StartSelectCampusActivity.class.getName(), launcher);

        try (ActivityController<StartSelectCampusActivity> c = Robolectric.buildActivity(StartSelectCampusActivity.class).setup()) {
            // The campus list arrives asynchronously from the server, so the test waits until both
            // campuses are listed.
            ServerRule.await(() -> c.get().campusListView.getCount() == 2);
            assertEquals("North Campus", c.get().campusListView.getItemAtPosition(0));
            assertEquals("South College", c.get().campusListView.getItemAtPosition(1));
        }
    }

    @Test
    public void startWithStoredUserGoesOnToHome() {
        // signIn leaves a signed-in user in storage; dropping the mediator next simulates a fresh
        // app start.
        String token = ServerRule.signIn().getLoginToken();
        AppMediator.instance = null;
        // the profile as LoadTask 1 reads it back, before task 0 decrypts its token
        AppMediator.getInstance().loadUserFromStorage();
        assertEquals(token, AppMediator.getInstance().getUser().getLoginToken());

        // Only create() runs: onCreate alone decides to forward to HomeActivity and finish.
        StartSelectCampusActivity activity = Robolectric.buildActivity(StartSelectCampusActivity.class).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The first name is filled by the server, which shows the token sign-in went through.
        assertEquals("Sam", AppMediator.getInstance().getUser().first_name);
    }

    @Test
    public void choosingACampusStoresItAndLeadsToSignIn() {
        try (ActivityController<StartSelectCampusActivity> c = Robolectric.buildActivity(StartSelectCampusActivity.class).setup()) {
            ServerRule.await(() -> c.get().campusListView.getCount() == 2);

            // Position 1 is the second campus; tapping it stores that campus (id 2) and starts
            // WelcomeActivity.
            shadowOf(c.get().campusListView).performItemClick(1);

            assertEquals(2, AppMediator.getInstance().getCampus().campusid);
            assertEquals("South College", AppMediator.getInstance().getCampus().name);
            assertEquals(WelcomeActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
