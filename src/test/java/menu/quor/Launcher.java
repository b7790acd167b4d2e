/*
 * Runs LaunchRun through JUnitCore, choosing its native or Legacy graphics variant. It prints
 * failure traces and exits with 0 on success or 1 otherwise, so calling scripts can tell whether
 * the launch worked.
 */
package menu.quor;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * "Start the program": boots Robolectric through JUnitCore, launches the manifest's launcher
 * activity, prints the visible texts and writes a screenshot (args[0], default target/screenshots/launch.png).
 */
public final class Launcher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // LaunchRun reads this property to decide where the PNG goes.
        System.setProperty("launcher.screenshot", args.length > 0 ? args[0] : "target/screenshots/launch.png");
        Class<?> run = ScreenUtil.useNativeGraphics() ? LaunchRun.class : LaunchRun.Legacy.class;
        Result result = new JUnitCore().run(run);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
