/*
 * Boots the app's launcher screen under Robolectric and prints what a user would see. A StubServer
 * is started on a free port and the app is pointed at it. The launcher activity is looked up from
 * the manifest, built through its full start-up, and the main looper is idled. The visible texts
 * are then printed, and a PNG is written when native graphics are in use. Legacy reruns the same
 * method under the legacy graphics mode. The launcher.screenshot property must be set beforehand,
 * as Launcher does.
 */
package menu.quor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import garteto.ServerRule;

import java.io.File;
import java.util.List;

import server.StubServer;

/** Not a test (name does not match surefire's patterns); run by {@link Launcher}. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchRun {

    /** Same, for platforms without the native graphics binary (no real pixels). */
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class Legacy extends LaunchRun {}

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; server.port() reports the one actually bound.
        StubServer server = StubServer.start(0);
        ServerRule.point(ctx, server);
        System.out.println("Stand-in server on 127.0.0.1:" + server.port());
        Intent main = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        // The first launcher match is used; an empty result means the manifest declares no
        // launcher activity.
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in manifest");
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        System.out.println("Launching " + name);
        // setup() drives the activity through creation to resumed, and try-with-resources closes
        // the controller afterwards.
        try (ActivityController<? extends Activity> c =
                     Robolectric.buildActivity(cls, main.setClassName(ctx, name)).setup()) {
            // Runs posted main-thread work, such as layout and callbacks queued during start-up,
            // so the dump and screenshot see the settled screen.
            shadowOf(Looper.getMainLooper()).idle();
            View root = c.get().getWindow().getDecorView();
            ScreenUtil.dumpVisibleTexts(root, System.out, 0);
            if (ScreenUtil.useNativeGraphics()) {
                // System.getProperty returns null when launcher.screenshot is unset, and new
                // File(null) then throws NullPointerException.
                File png = new File(System.getProperty("launcher.screenshot"));
                ScreenUtil.writePng(root, png);
                System.out.println("Screenshot: " + png.getAbsolutePath());
            }
        }
    }
}
